/*
 * Receives the result of a last-known-location request and adds the location to the GPS service's
 * list, but only if the service still exists and the task succeeded with a location.
 */
package com.pelvera.maps.callbacks;

import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pelvera.maps.services.XoneGPSServiceV2;

import java.lang.ref.WeakReference;

public class OnLastLocationObtainedCallback implements OnCompleteListener<Location> {

    /**
     * Held weakly so a pending task does not keep the service alive; once the service is collected
     * the result is dropped.
     */
    private final WeakReference<XoneGPSServiceV2> weakReferenceGpsService;

    public OnLastLocationObtainedCallback(XoneGPSServiceV2 gpsService){
        weakReferenceGpsService = new WeakReference<>(gpsService);
    }

    @Override
    public void onComplete(@NonNull Task<Location> task) {
        XoneGPSServiceV2 gpsService = weakReferenceGpsService.get();

        if (gpsService == null){
            return;
        }

        // A failed task or a null result ends here without touching the service.
        Location location = task.isSuccessful() ? task.getResult() : null;

        if (location == null){
            return;
        }

        gpsService.addLocationToList(location);
    }
}
