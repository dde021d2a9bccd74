package com.pelvera.maps.interfaces;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

/**
 * Receives what the fused location provider reports, through LocationCallbackWrapper.
 */
public interface LocationCallbackInterface {
    void onLocationResult(LocationResult locationResult);

    void onLocationAvailability(LocationAvailability locationAvailability);
}
