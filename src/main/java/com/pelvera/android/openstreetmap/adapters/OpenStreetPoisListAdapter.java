/*
 * Backs a list of map points of interest. Each row view is a new OpenStreetPoisListButton built
 * from the parent map view and that row's marker data. Items are added and cleared through add and
 * reset, can be looked up by marker id, and their locations can be copied for use elsewhere.
 */
package com.pelvera.android.openstreetmap.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvera.android.openstreetmap.data.OpenStreetMarkerData;
import com.pelvera.android.openstreetmap.views.OpenStreetPoisListButton;
import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;

public class OpenStreetPoisListAdapter extends BaseAdapter{

    private final ArrayList<OpenStreetMarkerData> lstMarkerData;
    private final XOneOpenStreetMapView vParentMap;

    public OpenStreetPoisListAdapter(XOneOpenStreetMapView vParentMap){

        if (vParentMap == null) {
            // Every row view is built with this map, so a null map is rejected when the adapter is
            // created.
            throw new NullPointerException("vParentMap == null");
        }

        this.vParentMap = vParentMap;

        lstMarkerData = new ArrayList<OpenStreetMarkerData>();
    }

    @Override
    public int getCount() {
        return lstMarkerData.size();
    }

    @Override
    public Object getItem(int i) {
        return lstMarkerData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every item reports the id 0.
        return 0;
    }

    @Override
    public View getView(final int i, final View view, final ViewGroup viewGroup) {
        // The recycled view argument is ignored, and each call builds a new button.
        return new OpenStreetPoisListButton(vParentMap, lstMarkerData.get(i));
    }

    public ArrayList<IGeoPoint> getPoisLocationCopy(){
        // The result is a fresh list in adapter order, so changing it does not affect the
        // adapter's data.
        ArrayList<IGeoPoint> poisLocation = new ArrayList<IGeoPoint>(lstMarkerData.size());
        for(OpenStreetMarkerData markerData : lstMarkerData){
            poisLocation.add(markerData.getLocation());
        }
        return poisLocation;
    }

    public void add(OpenStreetMarkerData item) {
        lstMarkerData.add(item);
    }

    public void reset() {
        lstMarkerData.clear();
    }

    public OpenStreetMarkerData findMarkerDataById(String sId) {

        for(OpenStreetMarkerData poisData : lstMarkerData){
            // The first marker whose id compares equal to sId is returned, and null is returned
            // when none match.
            if (poisData.getOpenStreetMarkerId().compareTo(sId) == 0){
                return poisData;
            }
        }


        return null;
    }
}
