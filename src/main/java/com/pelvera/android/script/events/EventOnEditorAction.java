package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnEditorAction extends EventParamObject {
    /**
     * Text of the control when the editor action happened.
     */
    @ScriptAllowed
    public String text;

    public EventOnEditorAction( @NonNull final IXoneApp xoneApp,
                                @NonNull final IXoneObject xoneObject,
                                @NonNull final String strTarget,
                                @NonNull final String text ) {
        super( xoneApp, xoneObject, strTarget );
        this.text = text;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onEditorAction event object." + "\nText: " + text
                + super.toString();
    }
}
