package com.pelvera.android.framework.listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.pelvera.android.framework.views.XOneDrawing;

import java.lang.ref.WeakReference;

/**
 * After the drawing has zoomed out, it springs back to its size with an overshoot.
 */
public class OnOvershootAnimationDone extends AnimatorListenerAdapter {

    private final WeakReference<XOneDrawing> weakReferenceDrawing;

    public OnOvershootAnimationDone(XOneDrawing drawing) {
        this.weakReferenceDrawing = new WeakReference<>(drawing);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        XOneDrawing drawing = weakReferenceDrawing.get();
        if (drawing == null || !drawing.getDoOvershoot())
            return;
        drawing.setDoOvershoot(false);
        drawing.animate()
                .setInterpolator(drawing.getOvershooter())
                .scaleX(1f)
                .scaleY(1f);
    }
}
