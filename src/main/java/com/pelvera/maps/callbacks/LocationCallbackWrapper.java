package com.pelvera.maps.callbacks;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.pelvera.maps.interfaces.LocationCallbackInterface;

import java.lang.ref.WeakReference;

/**
 * Hands the fused provider's results to a LocationCallbackInterface (the GPS service). The target
 * is held weakly so a registration that outlives the service does not keep it alive; once it is
 * gone the results are dropped.
 */
public class LocationCallbackWrapper extends LocationCallback {

    private final WeakReference<LocationCallbackInterface> weakReferenceCallback;

    public LocationCallbackWrapper(LocationCallbackInterface callback) {
        weakReferenceCallback = new WeakReference<>(callback);
    }

    @Override
    public void onLocationResult(@NonNull LocationResult locationResult) {
        LocationCallbackInterface callback = weakReferenceCallback.get();

        if (callback == null) {
            return;
        }

        callback.onLocationResult(locationResult);
    }

    @Override
    public void onLocationAvailability(@NonNull LocationAvailability locationAvailability) {
        LocationCallbackInterface callback = weakReferenceCallback.get();

        if (callback == null) {
            return;
        }

        callback.onLocationAvailability(locationAvailability);
    }
}
