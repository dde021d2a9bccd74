/*
 * A LinearLayout that plays an enter animation when it is attached or shown, and plays an exit
 * animation before it hides. init stores animation names and durations, with 0 meaning 250 ms, and
 * builds both animations through TransitionManager. setVisibility starts the exit animation and
 * leaves the view visible. The listener then calls setVisibility again with the value offset by
 * 666, and the last branch strips that offset and applies the real state. bFirstTime is set by
 * init and cleared by startAnimationIn. While it is set, the next hide skips the animation.
 */
package com.pelvera.android.layouts;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.pelvera.android.transitions.TransitionManager;

public class AnimatedLinearLayout extends LinearLayout {

    private String sInAnimation;
    private int nInDuration;
    private String sOutAnimation;
    private int nOutDuration;
    /**
     * Built by setAnimations from the stored names. An empty name leaves the matching field as it
     * was, and a null animation makes setVisibility switch without animating.
     */
    private Animation animationIn;
    private Animation animationOut;

    /**
     * While true, startAnimationOut sets GONE at once instead of animating. init sets it and
     * startAnimationIn clears it, so it only holds when init ran after the last enter animation
     * call.
     */
    private boolean bFirstTime;
    private static final int nDefaultDuration = 250;

    public AnimatedLinearLayout(Context context) {
        super(context);
    }

    public AnimatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnimatedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, which also clears bFirstTime, even when there is no enter
        // animation.
        startAnimationIn();
    }

    @Override
    public void setVisibility(final int visibility) {

        // A call with the current state is ignored, so a running exit animation is not restarted.
        // A show during the exit animation drops the pending hide and plays the enter animation.
        if (getVisibility() == visibility) {
            if (visibility == View.VISIBLE && animationOut != null && getAnimation() == animationOut) {
                animationOut.setAnimationListener(null);
                clearAnimation();
                startAnimationIn();
            }
            return;
        }

        // Without an enter animation, showing happens at once. Without an exit animation, hiding
        // also happens at once, in the next check.
        if (animationIn == null && visibility == View.VISIBLE) {
            super.setVisibility(visibility);
            return;
        }

        if (animationOut == null && (visibility == View.GONE ||
                visibility == View.INVISIBLE)) {
            super.setVisibility(visibility);
            return;
        }

        if (visibility == View.VISIBLE) {
            // The view is made visible first so that the enter animation plays on a shown view.
            super.setVisibility(visibility);
            startAnimationIn();
        } else if (visibility == View.GONE || visibility == View.INVISIBLE) {
            // The view stays visible while the exit animation runs. The listener applies the
            // requested state only when the animation ends.
            startAnimationOut();
            animationOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The 666 offset makes this call miss every branch above and reach the last
                    // one. For GONE (8) it passes 674, and 674 - 666 = 8 is then set through
                    // super.setVisibility.
                    setVisibility((visibility + 666));
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else if ((visibility - 666) == View.GONE || (visibility - 666) == View.INVISIBLE) {
            // This branch only takes offset values sent by the exit listener. Any other value
            // matches no branch and is ignored.
            super.setVisibility(visibility - 666);
        }
    }

    /**
     * Must run before animations can play, because the layout constructors set no animations. Both
     * durations are passed to TransitionManager and then set again on the returned animation.
     */
    public void init(String sInAnimation, int nInDuration, String sOutAnimation, int nOutDuration) {

        this.sInAnimation = sInAnimation;
        this.sOutAnimation = sOutAnimation;

        if (nInDuration == 0)
            this.nInDuration = nDefaultDuration;
        else
            this.nInDuration = nInDuration;

        if (nOutDuration == 0)
            this.nOutDuration = nDefaultDuration;
        else
            this.nOutDuration = nOutDuration;

        bFirstTime = true;

        setAnimations();
    }

    private void setAnimations() {

        if (!TextUtils.isEmpty(sInAnimation)) {
            animationIn = TransitionManager.
                    createAnimation(getContext(), sInAnimation, nInDuration);

            animationIn.setDuration(nInDuration);
        }

        if (!TextUtils.isEmpty(sOutAnimation)) {
            animationOut = TransitionManager.
                    createAnimation(getContext(), sOutAnimation, nOutDuration);

            animationOut.setDuration(nOutDuration);
        }
    }

    public void startAnimationIn() {
        if (animationIn != null)
            startAnimation(animationIn);
        // Cleared even when no enter animation exists, so a later hide goes through
        // startAnimationOut's normal path.
        bFirstTime = false;
    }

    public void startAnimationOut() {
        // For the first hide after init with no enter animation call since, the view goes GONE
        // directly, even when INVISIBLE was requested.
        if (bFirstTime) {
            bFirstTime = false;
            super.setVisibility(View.GONE);
            return;
        }
        if (animationOut != null)
            startAnimation(animationOut);
    }
}
