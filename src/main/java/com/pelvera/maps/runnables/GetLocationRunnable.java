/*
 * Reads a marker's position when run and stores it as the runnable's result for the caller to
 * collect.
 */
package com.pelvera.maps.runnables;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pelvera.android.threading.RunnableWithException;

public class GetLocationRunnable extends RunnableWithException<LatLng> {
    private final Marker marker;

    public GetLocationRunnable(Marker marker){
        this.marker = marker;
    }

    @Override
    public void run(){
        setResult(marker.getPosition());
    }
}
