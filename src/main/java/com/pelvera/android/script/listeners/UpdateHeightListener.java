/*
 * Applies each animated value of a ValueAnimator as a view's layout height, rounded to whole
 * pixels. The view is held weakly. Updates stop once the view has been collected or its host
 * activity reports itself destroyed.
 */
package com.pelvera.android.script.listeners;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelvera.interfaces.IXoneActivity;

import java.lang.ref.WeakReference;

public final class UpdateHeightListener implements ValueAnimator.AnimatorUpdateListener {
	private final WeakReference<View> weakReferenceView;

	public UpdateHeightListener(final View view) {
		this.weakReferenceView = new WeakReference<View>(view);
	}

	@Override
	public void onAnimationUpdate(final ValueAnimator animation) {
		final View view = this.getView();
		if (view == null)
			return;

		// The animator must produce Float values; unboxing any other type throws
		// ClassCastException.
		final float animatedValue = (float) animation.getAnimatedValue();
		final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.height = Math.round(animatedValue);
		// Setting the params back, rather than only changing the field, makes the view request a
		// new layout.
		view.setLayoutParams(layoutParams);
	}

	private View getView() {
		final View view = this.weakReferenceView.get();
		if (view == null)
			return null;
		final Context context = view.getContext();
		// A view whose context is not an IXoneActivity is updated without any destroyed check.
		if (!(context instanceof IXoneActivity))
			return view;
		final IXoneActivity activity = (IXoneActivity) context;
		if (activity.isDestroyedCompat())
			return null;
		return view;
	}
}
