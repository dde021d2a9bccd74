package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnConsoleMessage extends EventParamObject {
    /**
     * Not set by the constructor; the caller assigns these from the WebView console message.
     */
    @ScriptAllowed
    public String message;

    @ScriptAllowed
    public int lineNumber;

    @ScriptAllowed
    public String sourceId;

    @ScriptAllowed
    public String messageLevel;

    public EventOnConsoleMessage( @NonNull final IXoneApp xoneApp,
                                  @NonNull final IXoneObject xoneObject,
                                  @NonNull final String strTarget ) {
        super( xoneApp, xoneObject, strTarget );
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onConsoleMessage event object." + "\nMessage: " + message + "\nLineNumber: " + lineNumber + "\nSourceId: " + sourceId + "\nMessageLevel: " + messageLevel
                + super.toString();
    }
}
