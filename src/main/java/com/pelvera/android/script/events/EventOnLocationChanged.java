package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnLocationChanged extends EventParamObject {
    /**
     * Not set by the constructor; the caller assigns latitude and longitude afterwards.
     */
    @ScriptAllowed
    public double latitude;

    @ScriptAllowed
    public double longitude;

    public EventOnLocationChanged( @NonNull final IXoneApp xoneApp,
                                   @NonNull final IXoneObject xoneObject,
                                   @NonNull final String strTarget ) {
        super( xoneApp, xoneObject, strTarget );
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onLocationChanged event object." + "\nLatitude: " + latitude + "\nLongitude: " + longitude
                + super.toString();
    }
}
