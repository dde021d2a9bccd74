/*
 * Asks the GPS service to show the location source settings screen when run, and does nothing if
 * the service has been collected. The service is held weakly so a pending runnable does not keep
 * it alive.
 */
package com.pelvera.maps.runnables;

import com.pelvera.maps.services.XoneGPSService;

import java.lang.ref.WeakReference;

public class ShowLocationSourceSettingsActivity implements Runnable {

    private final WeakReference<XoneGPSService> weakReferenceGpsService;

    public ShowLocationSourceSettingsActivity(XoneGPSService gpsService){
        weakReferenceGpsService = new WeakReference<>(gpsService);
    }

    @Override
    public void run() {
        XoneGPSService gpsService = weakReferenceGpsService.get();

        if (gpsService == null){
            return;
        }

        gpsService.showLocationSourceSettingsActivity();
    }
}
