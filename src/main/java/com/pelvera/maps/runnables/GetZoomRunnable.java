/*
 * Reads the map view's zoom when run and stores it as the runnable's result. The view is held
 * weakly, so if it has been collected, no result is set and the caller gets whatever the base
 * class holds by default.
 */
package com.pelvera.maps.runnables;

import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import java.lang.ref.WeakReference;

public class GetZoomRunnable extends RunnableWithException<Double> {

    private final WeakReference<XoneMapsViewEmbed> weakReferenceMapView;

    public GetZoomRunnable(XoneMapsViewEmbed mapView){
        weakReferenceMapView = new WeakReference<>(mapView);
    }

    @Override
    public void run() {
        XoneMapsViewEmbed mapView = weakReferenceMapView.get();

        if (mapView == null)
            return;

        setResult(mapView.getZoom());
    }
}
