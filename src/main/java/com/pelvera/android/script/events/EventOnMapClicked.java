package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnMapClicked extends EventParamObject {
    @ScriptAllowed
    public double latitude;

    @ScriptAllowed
    public double longitude;

    public EventOnMapClicked( @NonNull final IXoneApp xoneApp,
                              @NonNull final IXoneObject xoneObject,
                              @NonNull final String strTarget,
                              final double latitude,
                              final double longitude ) {
        super( xoneApp, xoneObject, strTarget );
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onMapClicked event object." + "\nLatitude: " + latitude + "\nLongitude: " + longitude
                + super.toString();
    }
}
