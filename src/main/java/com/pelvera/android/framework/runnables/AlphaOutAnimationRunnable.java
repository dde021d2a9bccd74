/*
 * Hides a view with an alpha-out animation that is built once, from the view's context, when the
 * task is created. A null view is rejected at that point.
 */
package com.pelvera.android.framework.runnables;

import android.view.View;
import android.view.animation.Animation;

import com.pelvera.android.transitions.TransitionManager;

public class AlphaOutAnimationRunnable implements Runnable
{
	private final View view;
	private final Animation animation;
	
	public AlphaOutAnimationRunnable(View view) {
		if (view == null)
			throw new NullPointerException("view == null");
		this.view = view;
		this.animation = TransitionManager.createAnimation(view.getContext(),
													   "##ALPHA_OUT##",
													   1000);
	}

	@Override
	public void run() {
		view.setAnimation(animation);
		view.setVisibility(View.GONE);
	}
}
