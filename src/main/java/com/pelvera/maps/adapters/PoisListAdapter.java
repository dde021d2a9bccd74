/*
 * Backs a list view whose first row is a map-type button and whose other rows are one
 * PoisListButton per stored MarkerData. Because of that fixed first row, list positions run one
 * ahead of the internal list: getCount adds one, and getItem and getView subtract one. Each click
 * on the button moves the parent map to its next map type and then closes the parent view's
 * drawers.
 */
package com.pelvera.maps.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pelvera.maps.R;
import com.pelvera.maps.data.MarkerData;
import com.pelvera.maps.ui.PoisListButton;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import java.util.ArrayList;

public class PoisListAdapter extends BaseAdapter {

    /**
     * Points of interest in insertion order; add fills the list and reset empties it.
     */
    private final ArrayList<MarkerData> lstMarkerData;
    private final XoneMapsViewEmbed parentMap;
    /**
     * Created on first request and then reused for every row 0.
     */
    private Button btMapViewmode = null;

    public PoisListAdapter(XoneMapsViewEmbed parentMap) {

        if (parentMap == null)
            throw new NullPointerException("parentMap == null");

        this.parentMap = parentMap;
        this.lstMarkerData = new ArrayList<>();
    }

    /**
     * Always at least 1, so an empty list still shows the map-type button.
     */
    @Override
    public int getCount() {

        return lstMarkerData.size() + 1;
    }

    /**
     * Position 0 belongs to the button, so getItem(0) asks for index -1 and throws
     * IndexOutOfBoundsException. Data rows start at 1; for example, getItem(3) returns the stored
     * item at index 2.
     */
    @Override
    public MarkerData getItem(int i) {

        return lstMarkerData.get(i - 1);
    }

    @Override
    public long getItemId(int i) {

        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    /**
     * Rows are not recycled: the view argument is ignored and a new PoisListButton is built for
     * each data row.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if (i == 0)
            return getMapViewModeButton();

        return new PoisListButton(parentMap, lstMarkerData.get(i - 1));
    }

    /**
     * Builds a new list of the stored locations in the same order, so callers can change it
     * without touching the adapter's items.
     */
    public ArrayList<LatLng> getPoisLocationCopy() {

        ArrayList<LatLng> lstLatLng = new ArrayList<>(lstMarkerData.size());

        for (MarkerData markerData : lstMarkerData)
            lstLatLng.add(markerData.getLocation());

        return lstLatLng;
    }

    public void add(MarkerData markerData) {

        lstMarkerData.add(markerData);
    }

    public void reset() {

        lstMarkerData.clear();
    }

    /**
     * Linear search on the marker id that MapsListAdapter stores when it draws a marker; returns
     * the first match or null. Every stored item needs a non-null id here, because compareTo is
     * called on it.
     */
    public MarkerData findMarkerDataById(String sMarkerId) {

        for (MarkerData markerData : lstMarkerData) {

            if (markerData.getGoogleMarkerId().compareTo(sMarkerId) == 0)
                return markerData;
        }

        return null;
    }

    private Button getMapViewModeButton() {

        if (btMapViewmode != null)
            return btMapViewmode;

        btMapViewmode = new Button(parentMap.getContext());
        btMapViewmode.setBackgroundResource(R.drawable.map_style_bg);
        btMapViewmode.setTextColor(Color.parseColor("#777777"));
        btMapViewmode.setText(R.string.map_modes);
        btMapViewmode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                GoogleMap googleMap = parentMap.getGoogleMap();

                if (googleMap == null)
                    return;

                int mapType = googleMap.getMapType();

                // Cycles normal, satellite, terrain, hybrid and back to normal, and a map with no
                // type starts at normal. Any other type value is left unchanged, though the
                // drawers still close.
                switch (mapType) {

                    case GoogleMap.MAP_TYPE_NONE:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                    case GoogleMap.MAP_TYPE_NORMAL:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        break;
                    case GoogleMap.MAP_TYPE_SATELLITE:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        break;
                    case GoogleMap.MAP_TYPE_TERRAIN:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        break;
                    case GoogleMap.MAP_TYPE_HYBRID:
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        break;
                }

                parentMap.closeDrawers();
            }
        });

        AbsListView.LayoutParams pars = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        btMapViewmode.setLayoutParams(pars);

        return btMapViewmode;
    }
}
