package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnCameraOpened extends EventParamObject {

    public EventOnCameraOpened( @NonNull final IXoneApp xoneApp,
                                @NonNull final IXoneObject xoneObject,
                                @NonNull final String strTarget ) {
        super( xoneApp, xoneObject, strTarget );
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onCameraOpened event object."
                + super.toString();
    }
}
