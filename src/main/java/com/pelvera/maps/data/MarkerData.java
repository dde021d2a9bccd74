/*
 * Mutable holder for one map marker: its location, address, description text and styling, marker
 * and route icon files, the map Marker once created, and the data object it mirrors. It has no
 * logic of its own. Other code fills it through the setters and reads it back, and each field
 * stays null or zero until it is set.
 */
package com.pelvera.maps.data;

import android.graphics.Typeface;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;

public class MarkerData {
    /**
     * Stored apart from marker; setting one does not change the other.
     */
    private String sGoogleMarkerId;
    private LatLng location;
    private String sAddress;
    private String sDescription;
    private File fMarkerIcon;
    private File fRouteIcon;
    /**
     * Plain ints that default to 0 until set; no colour or size conversion happens here.
     */
    private int nDescriptionForecolor;
    private int nDescriptionFontsize;
    private Typeface descriptionFont;
    private Marker marker;
    /**
     * The live-data observer compares incoming objects against this one with equals to decide
     * whether an update applies.
     */
    private IXoneObject dataObject;

    public void setDataObject(IXoneObject dataObject){
        this.dataObject = dataObject;
    }

    public void setGoogleMarkerId(String sGoogleMarkerId){
        this.sGoogleMarkerId = sGoogleMarkerId;
    }

    /**
     * Replaced whole rather than edited, since LatLng is immutable; the observer builds a new one
     * when only latitude or longitude changes.
     */
    public void setLocation(LatLng location){
        this.location = location;
    }

    public void setAddress(String sAddress){
        this.sAddress = sAddress;
    }

    public void setDescription(String sDescription){
        this.sDescription = sDescription;
    }

    public void setMarkerIcon(File fMarkerIcon){
        this.fMarkerIcon = fMarkerIcon;
    }

    public void setRouteIcon(File fRouteIcon){
        this.fRouteIcon = fRouteIcon;
    }

    public void setDescriptionForecolor(int nDescriptionForecolor){
        this.nDescriptionForecolor = nDescriptionForecolor;
    }

    public void setDescriptionFontsize(int nDescriptionFontsize){
        this.nDescriptionFontsize = nDescriptionFontsize;
    }

    public void setDescriptionFont(Typeface descriptionFont){
        this.descriptionFont = descriptionFont;
    }

    public void setMarker(Marker marker){
        this.marker = marker;
    }

    public IXoneObject getDataObject(){
        return dataObject;
    }

    public String getGoogleMarkerId(){
        return sGoogleMarkerId;
    }

    public LatLng getLocation(){
        return location;
    }

    public String getAddress(){
        return sAddress;
    }

    public String getDescription(){
        return sDescription;
    }

    public File getMarkerIcon(){
        return fMarkerIcon;
    }

    public File getRouteIcon(){
        return fRouteIcon;
    }

    public int getDescriptionForecolor(){
        return nDescriptionForecolor;
    }

    public int getDescriptionFontsize(){
        return nDescriptionFontsize;
    }

    public Typeface getDescriptionFont(){
        return descriptionFont;
    }

    public Marker getMarker(){
        return marker;
    }
}
