package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnMapReady extends EventParamObject {

    public EventOnMapReady( @NonNull final IXoneApp xoneApp,
                            @NonNull final IXoneObject xoneObject,
                            @NonNull final String strTarget ) {
        super( xoneApp, xoneObject, strTarget );
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onMapReady event object."
                + super.toString();
    }
}
