/*
 * Script-visible event object sent when a map starts moving; it adds the latitude and longitude to
 * the EventParamObject data.
 */
package com.pelvera.android.script.events;

import androidx.annotation.NonNull;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnMapMoveStarted extends EventParamObject {

    /**
     * Not set by the constructor; it stays 0 until the caller assigns the map position.
     */
    @ScriptAllowed
    public double latitude;

    @ScriptAllowed
    public double longitude;

    public EventOnMapMoveStarted( @NonNull final IXoneApp xoneApp,
                                  @NonNull final IXoneObject xoneObject,
                                  @NonNull final String strTarget ) {
        super( xoneApp, xoneObject, strTarget );

    }


    @Override
    @ScriptAllowed
    public String toString() {
        return "onMapMoveStarted event object.\nLatitude: " + latitude + "\nLongitude: " + longitude
                + super.toString();
    }
}
