/*
 * Holds everything needed to draw one map marker and turns it into an XOneMarker. Instances are
 * filled through chained setters that return this, or copied from an existing Marker.
 * setMarkerIcon loads the icon and may overlay a text label built from MarkerLabelData. toMarker
 * then copies location, anchor, icon, texts and id onto a new marker, and writes the final id back
 * here so the data and the marker share it; the data object is only stored and returned.
 */
package com.pelvera.android.openstreetmap.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.pelvera.android.openstreetmap.R;
import com.pelvera.android.openstreetmap.other.CustomMarkerDrawable;
import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.XOneMarker;

public class OpenStreetMarkerData {
    private String sOpenStreetMarkerId;
    private String sAddress;
    private IGeoPoint geoPoint;
    private String sDescription;
    private Drawable markerDrawable;
    /**
     * Anchor fractions of the icon placed on the location: 0.5 and 1.0 put the horizontal centre
     * of the icon's bottom edge on the point, so a pin's tip marks it.
     */
    private float nAnchorWidth = 0.5f;
    private float nAnchorHeight = 1.0f;
    private IXoneObject dataObject;

    public OpenStreetMarkerData()
    {

    }

    /**
     * Copies id and position from a marker, and its snippet fills both address and description.
     * The title is not read, so a description that toMarker put in the title is not recovered.
     */
    public OpenStreetMarkerData(final Marker marker)
    {
        this.sOpenStreetMarkerId = marker.getId();
        this.geoPoint = marker.getPosition();
        this.sAddress = marker.getSnippet();
        this.sDescription = marker.getSnippet();
    }

    public OpenStreetMarkerData setDataObject(final IXoneObject dataObject)
    {
        this.dataObject = dataObject;
        return this;
    }

    public OpenStreetMarkerData setOpenStreetMarkerId(final String sOpenStreetMarkerId)
    {
        this.sOpenStreetMarkerId = sOpenStreetMarkerId;
        return this;
    }

    public OpenStreetMarkerData setLocation(final IGeoPoint geoPoint)
    {
        this.geoPoint = geoPoint;
        return this;
    }

    public OpenStreetMarkerData setAddress(final String sAddress)
    {
        this.sAddress = sAddress;
        return this;
    }


    public OpenStreetMarkerData setDescription(final String sDescription)
    {
        this.sDescription = sDescription;
        return this;
    }

    public Drawable getMarkerIcon() {
        return markerDrawable;
    }

    public float getAnchorWidth() {
        return nAnchorWidth;
    }

    public float getAnchorHeight() {
        return nAnchorHeight;
    }

    public IXoneObject getDataObject()
    {
        return dataObject;
    }

    public String getOpenStreetMarkerId()
    {
        return sOpenStreetMarkerId;
    }

    public IGeoPoint getLocation()
    {
        return geoPoint;
    }

    public String getAddress()
    {
        return sAddress;
    }

    public String getDescription()
    {
        return sDescription;
    }

    /**
     * Sets the icon from an image file path and then applies the label. A null context or an empty
     * path leaves the object unchanged. If the file is absent or cannot be decoded, the built-in
     * ic_spotlight_poi drawable is used only when no icon was set before; otherwise the earlier
     * icon is kept, and the label is drawn over whichever drawable results.
     */
    public OpenStreetMarkerData setMarkerIcon(final Context currentContext, final String sMarkerIconPath, final MarkerLabelData labelData)
    {
        if(currentContext == null) {
            return this;
        }
        if (TextUtils.isEmpty(sMarkerIconPath)) {
            return this;
        }
        Resources resources = currentContext.getResources();
        File markerIcon = new File(sMarkerIconPath);
        if (markerIcon.exists() && markerIcon.isFile()) {
            this.markerDrawable = Drawable.createFromPath(markerIcon.getAbsolutePath());
        }
        if (markerDrawable == null) {
            this.markerDrawable = resources.getDrawable(R.drawable.ic_spotlight_poi);
        }
        if (labelData != null) {
            this.markerDrawable = addLabel(this.markerDrawable, labelData);
        }
        return this;
    }

    public OpenStreetMarkerData setAnchorWidth(final float nAnchorWidth) {
        this.nAnchorWidth = nAnchorWidth;
        return this;
    }

    public OpenStreetMarkerData setAnchorHeight(final float nAnchorHeight) {
        this.nAnchorHeight = nAnchorHeight;
        return this;
    }

    /**
     * Returns the drawable unchanged when there is no text or it cannot be turned into a bitmap.
     * Otherwise it wraps the bitmap and the text, with the label's font, colors and size, in a new
     * CustomMarkerDrawable.
     */
    private static Drawable addLabel(final Drawable drawable, final MarkerLabelData data) {
        String sText = data.getText();
        if (TextUtils.isEmpty(sText)) {
            return drawable;
        }
        Bitmap bitmap = PicturesUtils.toBitmap(drawable);
        if (bitmap == null) {
            return drawable;
        }

        Typeface font = data.getTypeface();
        int fontColor = data.getFontColor();
        float fontSize = data.getFontSize();
        int backgroundColor = data.getBackgroundColor();
        int borderColor = data.getBorderColor();
        return new CustomMarkerDrawable(bitmap, sText, font, fontColor, fontSize, backgroundColor, borderColor);
    }

    public XOneMarker toMarker(final XOneOpenStreetMapView xOneMap) {
        XOneMarker marker;
        MapView openStreetMap = xOneMap.getOpenStreetMap();
        marker = new XOneMarker(openStreetMap);
        // The cast requires the location to be a GeoPoint or null; any other IGeoPoint
        // implementation throws ClassCastException.
        marker.setPosition((GeoPoint) getLocation());
        marker.setAnchor(getAnchorWidth(), getAnchorHeight());
        marker.setIcon(getMarkerIcon());
        marker.setTitle(getDescription());
        marker.setSnippet(getAddress());
        // Marker clicks are delivered to the map view passed in.
        marker.setOnMarkerClickListener(xOneMap);
        // Keeps the id already set on this data when it has one; otherwise a random 10-letter id is generated.
        // The id is written back to this data so it can be matched to its marker later.
        String sMarkerId = getOpenStreetMarkerId();
        if (TextUtils.isEmpty(sMarkerId)) {
            sMarkerId = Utils.getRandomAlphabeticString(10);
        }
        marker.setId(sMarkerId);
        setOpenStreetMarkerId(sMarkerId);
        return marker;
    }
}
