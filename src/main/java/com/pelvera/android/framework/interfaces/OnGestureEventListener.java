/*
 * Callbacks for single and double taps, each returning a boolean result.
 */
package com.pelvera.android.framework.interfaces;

import android.view.MotionEvent;

public interface OnGestureEventListener {
    boolean onSingleTap(MotionEvent e);

    boolean onDoubleTap(MotionEvent e);

}
