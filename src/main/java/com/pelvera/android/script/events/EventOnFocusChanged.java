package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnFocusChanged extends EventParamObject {
    /**
     * True when the control gained the focus, false when it lost it.
     */
    @ScriptAllowed
    public boolean hasFocus;

    public EventOnFocusChanged( @NonNull final IXoneApp xoneApp,
                                @NonNull final IXoneObject xoneObject,
                                @NonNull final String strTarget,
                                final boolean hasFocus ) {
        super( xoneApp, xoneObject, strTarget );
        this.hasFocus = hasFocus;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onFocusChanged event object." + "\nHasFocus: " + hasFocus
                + super.toString();
    }
}
