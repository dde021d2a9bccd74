/*
 * Script-visible event object for a detected AR image; it adds no data of its own to
 * EventParamObject and only prefixes the inherited text form with its event name.
 */
package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnArImageDetected extends EventParamObject {

    public EventOnArImageDetected( @NonNull final IXoneApp xoneApp,
                                   @NonNull final IXoneObject xoneObject,
                                   @NonNull final String strTarget ) {
        super( xoneApp, xoneObject, strTarget );
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onArImageDetected event object" + super.toString();
    }
}
