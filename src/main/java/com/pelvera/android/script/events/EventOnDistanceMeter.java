package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnDistanceMeter extends EventParamObject {
    /**
     * Distance in metres. Not set by the constructor; the caller assigns it.
     */
    @ScriptAllowed
    public double distance;

    public EventOnDistanceMeter( @NonNull final IXoneApp xoneApp,
                                 @NonNull final IXoneObject xoneObject,
                                 @NonNull final String strTarget ) {
        super( xoneApp, xoneObject, strTarget );
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onDistanceMeter event object." + "\nDistance: " + distance
                + super.toString();
    }
}
