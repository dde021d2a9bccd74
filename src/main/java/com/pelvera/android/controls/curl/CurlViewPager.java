package com.pelvera.android.controls.curl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Pager whose pages turn like the pages of a book: the page being left folds away around its
 * inner edge while the next one is uncovered.
 */
public class CurlViewPager extends ViewPager {

	/**
	 * Page changes of a CurlViewPager.
	 */
	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}

	private OnPageChangeListener onPageChangeListener;

	public CurlViewPager(Context context) {
		super(context);
		init();
	}

	public CurlViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setPageTransformer(true, new PageTurnTransformer());
	}

	/**
	 * Sets the adapter and shows page nInitialItem.
	 */
	public void setAdapter(PagerAdapter adapter, int nInitialItem) {
		setAdapter(adapter);
		if (adapter != null && nInitialItem >= 0 && nInitialItem < adapter.getCount())
			setCurrentItem(nInitialItem, false);
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		if (onPageChangeListener != null)
			removeOnPageChangeListener(onPageChangeListener);
		onPageChangeListener = listener;
		if (listener != null)
			addOnPageChangeListener(listener);
	}

	private static class PageTurnTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(@NonNull View page, float position) {
			if (position <= -1f || position >= 1f) {
				page.setAlpha(0f);
				return;
			}
			page.setAlpha(1f);
			if (position < 0f) {
				// The page being turned folds around its left edge.
				page.setTranslationX(0f);
				page.setPivotX(0f);
				page.setPivotY(page.getHeight() / 2f);
				page.setCameraDistance(page.getWidth() * 20f);
				page.setRotationY(90f * position);
			} else {
				// The page underneath stays in place.
				page.setTranslationX(-page.getWidth() * position);
				page.setRotationY(0f);
			}
		}
	}
}
