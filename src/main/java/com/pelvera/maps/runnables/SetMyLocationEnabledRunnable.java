/*
 * Turns the map's my-location layer on or off when run; it does nothing if the map view has been
 * collected or its GoogleMap is not available.
 */
package com.pelvera.maps.runnables;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import java.lang.ref.WeakReference;

public class SetMyLocationEnabledRunnable implements Runnable {

    private final WeakReference<XoneMapsViewEmbed> weakReferenceMap;
    private final boolean bEnabled;

    public SetMyLocationEnabledRunnable(XoneMapsViewEmbed mapView, boolean bEnabled){
        weakReferenceMap = new WeakReference<>(mapView);
        this.bEnabled = bEnabled;
    }

    @Override
    public void run(){
        GoogleMap googleMap = getGoogleMap();

        if (googleMap == null)
            return;

        googleMap.setMyLocationEnabled(bEnabled);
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
