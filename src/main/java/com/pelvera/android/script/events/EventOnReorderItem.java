package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnReorderItem extends EventParamObject {
    /**
     * Not set by the constructor; the caller assigns both positions afterwards.
     */
    @ScriptAllowed
    public int previousPosition;

    @ScriptAllowed
    public int currentPosition;

    public EventOnReorderItem( @NonNull final IXoneApp xoneApp,
                               @NonNull final IXoneObject xoneObject,
                               @NonNull final String strTarget ) {
        super( xoneApp, xoneObject, strTarget );
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onReorderItem event object." + "\nPreviousPosition: " + previousPosition + "\nCurrentPosition: " + currentPosition
                + super.toString();
    }
}
