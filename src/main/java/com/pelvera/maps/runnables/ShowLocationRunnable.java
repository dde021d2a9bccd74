/*
 * Animates the map camera to a fixed location and zoom level when run. The map view is held
 * weakly, and the call is skipped if the view or its GoogleMap is gone.
 */
package com.pelvera.maps.runnables;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import java.lang.ref.WeakReference;

public class ShowLocationRunnable implements Runnable {

    private final WeakReference<XoneMapsViewEmbed> weakReferenceMap;
    private final LatLng location;
    /**
     * Passed straight to the camera update without range checks.
     */
    private final float nZoomLevel;

    public ShowLocationRunnable(XoneMapsViewEmbed mapView, LatLng location, float nZoomLevel){
        weakReferenceMap = new WeakReference<>(mapView);
        this.location = location;
        this.nZoomLevel = nZoomLevel;
    }

    @Override
    public void run(){
        GoogleMap googleMap = getGoogleMap();

        if (googleMap == null)
            return;

        // newLatLngZoom moves the centre and the zoom together in one animation; for example, a
        // location with zoom 15 gives a single move that both centres and zooms.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, nZoomLevel));
    }

    @Nullable
    private GoogleMap getGoogleMap(){
        XoneMapsViewEmbed mapView = weakReferenceMap.get();
        GoogleMap googleMap;

        if (mapView == null)
            return null;

        googleMap = mapView.getGoogleMap();

        return googleMap;
    }
}
