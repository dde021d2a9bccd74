/*
 * Coordinator layout behavior that keeps its child just above a view it follows. The target string
 * chooses that view: with "snackbar", any snackbar layout; otherwise a framework view whose text
 * tag equals the target. Each time the followed view changes, the child copies its translation.
 */
package com.pelvera.android.framework.behaviors;

import android.os.Build;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.pelvera.interfaces.IXoneView;

public class MoveBehavior extends CoordinatorLayout.Behavior<View> {
    private final String sTarget;
    public MoveBehavior(String target) {
        this.sTarget = target;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (sTarget.compareTo("snackbar") == 0)
            return dependency instanceof Snackbar.SnackbarLayout;

        if (dependency instanceof IXoneView) {
            Object oTag = dependency.getTag();
            if ((oTag instanceof CharSequence) && (oTag.toString().compareTo(sTarget) == 0))
                return true;
        }
        return false;

    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            child.setTranslationX(dependency.getTranslationX());
            // Subtracting the height lifts the child above the followed view, e.g. a 48-pixel view
            // at translation 0 puts the child at -48.
            child.setTranslationY(dependency.getTranslationY() - dependency.getHeight());
        }
        return true;
    }
}
