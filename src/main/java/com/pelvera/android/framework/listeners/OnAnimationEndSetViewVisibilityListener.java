/*
 * Sets the given view to the stored visibility when an animation ends; start and repeat events do
 * nothing.
 */
package com.pelvera.android.framework.listeners;

import android.view.View;
import android.view.animation.Animation;

public class OnAnimationEndSetViewVisibilityListener implements Animation.AnimationListener {
    private final View view;
    private final int nVisibility;

    /**
     * nVisibility is passed unchanged to setVisibility, so it should be View.VISIBLE,
     * View.INVISIBLE or View.GONE.
     */
    public OnAnimationEndSetViewVisibilityListener(View view, int nVisibility) {
        this.view = view;
        this.nVisibility = nVisibility;
    }

    @Override
    public void onAnimationStart(Animation animation) {}
    @Override
    public void onAnimationEnd(Animation animation) {
        //El view podría ser nulo
        if(view == null)
            return;

        view.setVisibility(nVisibility);
    }
    @Override
    public void onAnimationRepeat(Animation animation) {}
}
