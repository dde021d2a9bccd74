package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnLineClicked extends EventParamObject {
    @ScriptAllowed
    public double latitude;

    @ScriptAllowed
    public double longitude;

    /**
     * Key of the clicked line.
     */
    @ScriptAllowed
    public String tag;

    public EventOnLineClicked( @NonNull final IXoneApp xoneApp,
                               @NonNull final IXoneObject xoneObject,
                               @NonNull final String strTarget,
                               final double latitude,
                               final double longitude,
                               @NonNull final String tag ) {
        super( xoneApp, xoneObject, strTarget );
        this.latitude = latitude;
        this.longitude = longitude;
        this.tag = tag;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onLineClicked event object." + "\nLatitude: " + latitude + "\nLongitude: " + longitude + "\nTag: " + tag
                + super.toString();
    }
}
