/*
 * Callbacks reporting how an animation ended: completed, replaced, or user-interrupted.
 */
package com.pelvera.android.framework.interfaces;

public interface OnAnimationEventListener {

    void onComplete();

    void onInterruptedByNewAnim();

    void onInterruptedByUser();

}
