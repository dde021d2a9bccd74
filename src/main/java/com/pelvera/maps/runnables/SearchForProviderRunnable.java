/*
 * One attempt in a polling loop for the GPS provider, driven by the service's shared search
 * counter. Each run increments the counter. While it is 60 or less, the run either asks the
 * service to search again when GPS is off, or starts GPS location updates to the service when GPS
 * is on. Past 60, the counter resets to 0 and nothing else happens.
 */
package com.pelvera.maps.runnables;

import android.location.LocationManager;

import com.pelvera.maps.services.XoneGPSService;

import java.lang.ref.WeakReference;

public class SearchForProviderRunnable implements Runnable{

    private final WeakReference<XoneGPSService> weakReferenceGpsService;

    public SearchForProviderRunnable(XoneGPSService gpsService){
        weakReferenceGpsService = new WeakReference<>(gpsService);
    }

    @Override
    public void run() {
        XoneGPSService gpsService = weakReferenceGpsService.get();

        if (gpsService == null){
            return;
        }

        gpsService.nSearchCounter++;

        if (gpsService.nSearchCounter <= 60){
            if (!gpsService.getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER)){
                gpsService.searchForProvider();
            } else {
                // A minimum distance of 0 means updates are limited only by the service's minimum
                // time.
                gpsService.getLocationManager().requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, gpsService.getMinTimeBetweenUpdates(), 0, gpsService);
            }
        } else {
            gpsService.nSearchCounter = 0;
        }
    }
}
