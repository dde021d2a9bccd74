/*
 * Swipe-to-dismiss behavior that lets only the view given at construction be dismissed, matched by
 * identity; every other child is refused.
 */
package com.pelvera.android.framework.behaviors;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

public class PatchedSwipeDismissBehavior extends SwipeDismissBehavior<View> {
    private final View vTarget;
    public PatchedSwipeDismissBehavior(View target) {this.vTarget = target;}

    @Override
    public boolean canSwipeDismissView(View child) { return child == this.vTarget; }
}
