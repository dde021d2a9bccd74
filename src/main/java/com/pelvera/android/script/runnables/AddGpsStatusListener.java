/*
 * Registers the given GpsStatus.Listener with the given LocationManager when run; construction
 * only stores both references, so nothing is registered until run is called, and the result type
 * is Void.
 */
package com.pelvera.android.script.runnables;

import android.location.GpsStatus;
import android.location.LocationManager;

import com.pelvera.android.threading.RunnableWithException;

public class AddGpsStatusListener extends RunnableWithException<Void> {

    private final LocationManager locationManager;
    private final GpsStatus.Listener listener;

    public AddGpsStatusListener (LocationManager locationManager, GpsStatus.Listener listener) {
        this.locationManager = locationManager;
        this.listener = listener;
    }

    @Override
    public void run() {
        locationManager.addGpsStatusListener(listener);
    }
}
