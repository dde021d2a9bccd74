package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneCollection;

@ScriptAllowed
public final class EventOnDismissItemClick extends EventParamObject {
    /**
     * Not set by the constructor; the caller assigns these afterwards.
     */
    @ScriptAllowed
    public int position;

    /**
     * "up", "down", "left" or "right".
     */
    @ScriptAllowed
    public String direction;

    /**
     * Collection of the dismissed item.
     */
    @ScriptAllowed
    public IXoneCollection dataCollection;

    public EventOnDismissItemClick( @NonNull final IXoneApp xoneApp,
                                    @NonNull final IXoneObject xoneObject,
                                    @NonNull final String strTarget ) {
        super( xoneApp, xoneObject, strTarget );
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onDismissItemClick event object." + "\nPosition: " + position + "\nDirection: " + direction
                + super.toString();
    }
}
