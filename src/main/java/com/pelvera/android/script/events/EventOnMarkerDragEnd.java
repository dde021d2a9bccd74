package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnMarkerDragEnd extends EventParamObject {
    @ScriptAllowed
    public double latitude;

    @ScriptAllowed
    public double longitude;

    /**
     * Script tag the marker was added with; may be null.
     */
    @ScriptAllowed
    public Object tag;

    /**
     * Script wrapper of the dragged marker. Not set by the constructor; the caller assigns it.
     */
    @ScriptAllowed
    public Object marker;

    public EventOnMarkerDragEnd( @NonNull final IXoneApp xoneApp,
                                 @NonNull final IXoneObject xoneObject,
                                 @NonNull final String strTarget,
                                 final double latitude,
                                 final double longitude,
                                 final Object tag ) {
        super( xoneApp, xoneObject, strTarget );
        this.latitude = latitude;
        this.longitude = longitude;
        this.tag = tag;
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onMarkerDragEnd event object." + "\nLatitude: " + latitude + "\nLongitude: " + longitude + "\nTag: " + tag
                + super.toString();
    }
}
