package com.pelvera.maps.runnables;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvera.maps.data.MarkerOptionsWrapper;

/**
 * Adds a marker on the UI thread and hands it back through getResult. The marker is tagged with
 * its options and script tag, as markers added directly on the UI thread are.
 */
public class AddMarkerRunnable extends RunnableWithResult<Marker> {

    private final GoogleMap gMap;
    private final MarkerOptions options;
    private final Object scriptTag;

    public AddMarkerRunnable(GoogleMap gMap, MarkerOptions options, Object scriptTag) {
        this.gMap = gMap;
        this.options = options;
        this.scriptTag = scriptTag;
    }

    @Override
    public void run() {
        bFinished = false;
        try {
            Marker marker = gMap.addMarker(options);

            if (marker != null) {
                marker.setTag(new MarkerOptionsWrapper(options, scriptTag));
            }

            result = marker;
        } finally {
            bFinished = true;
        }
    }
}
