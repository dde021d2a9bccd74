/*
 * Callback interface with separate handlers for click and long-click gestures.
 */
package com.pelvera.android.framework.photoeditor;

public interface OnGestureControl {
    void onClick();
    void onLongClick();
}
