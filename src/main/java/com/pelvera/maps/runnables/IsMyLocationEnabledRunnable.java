/*
 * Reports whether the map's my-location layer is on, storing the flag as the runnable's result.
 */
package com.pelvera.maps.runnables;

import com.google.android.gms.maps.GoogleMap;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import java.lang.ref.WeakReference;

public class IsMyLocationEnabledRunnable extends RunnableWithException<Boolean> {

    private final WeakReference<XoneMapsViewEmbed> weakReferenceMap;

    public IsMyLocationEnabledRunnable(XoneMapsViewEmbed mapView){
        weakReferenceMap = new WeakReference<>(mapView);
    }

    @Override
    public void run(){
        // Either a collected view or a map that is not yet available leaves the result unset
        // rather than false.
        XoneMapsViewEmbed mapView = getMapView();

        if (mapView == null)
            return;

        GoogleMap googleMap = mapView.getGoogleMap();

        if (googleMap == null)
            return;

        setResult(googleMap.isMyLocationEnabled());
    }

    private XoneMapsViewEmbed getMapView(){
        return weakReferenceMap.get();
    }
}
