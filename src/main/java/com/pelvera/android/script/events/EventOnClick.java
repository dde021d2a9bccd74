/*
 * Script-visible click event object that adds the touch position to the EventParamObject data when
 * a MotionEvent is available.
 */
package com.pelvera.android.script.events;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

@ScriptAllowed
public final class EventOnClick extends EventParamObject {

    @ScriptAllowed
    public float x;

    @ScriptAllowed
    public float y;

    public EventOnClick( @NonNull final IXoneApp xoneApp,
                         @NonNull final IXoneObject xoneObject,
                         @NonNull final String strTarget ) {
        // Without a MotionEvent, x and y keep their default of 0.
        this( xoneApp, xoneObject, strTarget, null );
    }

    public EventOnClick( @NonNull final IXoneApp xoneApp,
                         @NonNull final IXoneObject xoneObject,
                         @NonNull final String strTarget,
                         @Nullable final MotionEvent motionEvent ) {
        super( xoneApp, xoneObject, strTarget );

        // Coordinates come straight from MotionEvent getX and getY, which are relative to the view
        // that received the touch.
        if ( motionEvent != null ) {
            x = motionEvent.getX();
            y = motionEvent.getY();
        }
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "onClick event object.\nX: " + x + "\nY: " + y + super.toString();
    }
}
