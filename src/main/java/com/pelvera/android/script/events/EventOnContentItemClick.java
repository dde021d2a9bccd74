/*
 * Script-visible event object for a click on a content item; it adds the clicked position to the
 * EventParamObject data.
 */
package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnContentItemClick extends EventParamObject {
    /**
     * Not set by the constructor; it stays 0 until the caller assigns the clicked index.
     */
    @ScriptAllowed
    public int position;

    public EventOnContentItemClick( @NonNull final IXoneApp xoneApp,
                                    @NonNull final IXoneObject xoneObject,
                                    @NonNull final String strTarget ) {
        super( xoneApp, xoneObject, strTarget );

    }


    @Override
    @ScriptAllowed
    public String toString() {
        return "onContentItemClick event object.\nPosition: " + String.valueOf( position ) +
                super.toString();
    }
}
