package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnCodeScanned extends EventParamObject {
    /**
     * Text of the code read.
     */
    @ScriptAllowed
    public String code;

    /**
     * Barcode format name, as given by the scanner.
     */
    @ScriptAllowed
    public String format;

    public EventOnCodeScanned( @NonNull final IXoneApp xoneApp,
                               @NonNull final IXoneObject xoneObject,
                               @NonNull final String strTarget,
                               @NonNull final String code,
                               @NonNull final String format ) {
        super( xoneApp, xoneObject, strTarget );
        this.code = code;
        this.format = format;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onCodeScanned event object." + "\nCode: " + code + "\nFormat: " + format
                + super.toString();
    }
}
