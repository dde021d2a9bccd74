package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * A pager whose pages can slide horizontally (the default) or vertically. In vertical mode each
 * page is moved with a transformer and the touch coordinates are swapped, so the normal
 * horizontal paging logic of ViewPager drives a vertical swipe.
 */
public class EditPageContainer extends ViewPager {

	private int nOrientation = LinearLayout.HORIZONTAL;

	public EditPageContainer(Context context) {
		super(context);
	}

	public EditPageContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL (1).
	 */
	public void setOrientation(int nOrientation) {
		this.nOrientation = nOrientation;
		if (nOrientation == LinearLayout.VERTICAL) {
			setPageTransformer(true, new VerticalPageTransformer());
			setOverScrollMode(OVER_SCROLL_NEVER);
		} else {
			setPageTransformer(false, null);
		}
	}

	public int getOrientation() {
		return nOrientation;
	}

	public boolean isVertical() {
		return nOrientation == LinearLayout.VERTICAL;
	}

	/**
	 * A page that set its own (margin) layout params on a refresh gets the pager's back; the pager
	 * asks its adapter again for the page's width.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		for (int i = 0; i < getChildCount(); i++) {
			View vChild = getChildAt(i);
			if (!(vChild.getLayoutParams() instanceof ViewPager.LayoutParams))
				vChild.setLayoutParams(generateLayoutParams(vChild.getLayoutParams()));
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isVertical())
			return super.onInterceptTouchEvent(ev);
		boolean bIntercepted = super.onInterceptTouchEvent(swapXY(ev));
		// Give the event back its own coordinates for the children.
		swapXY(ev);
		return bIntercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isVertical())
			return super.onTouchEvent(ev);
		return super.onTouchEvent(swapXY(ev));
	}

	private MotionEvent swapXY(MotionEvent ev) {
		float fWidth = getWidth();
		float fHeight = getHeight();
		if (fWidth <= 0 || fHeight <= 0)
			return ev;
		float fNewX = (ev.getY() / fHeight) * fWidth;
		float fNewY = (ev.getX() / fWidth) * fHeight;
		ev.setLocation(fNewX, fNewY);
		return ev;
	}

	private static class VerticalPageTransformer implements ViewPager.PageTransformer {
		@Override
		public void transformPage(@NonNull View page, float position) {
			if (position < -1 || position > 1) {
				page.setAlpha(0f);
				return;
			}
			page.setAlpha(1f);
			// Cancel the horizontal slide and move the page vertically instead.
			page.setTranslationX(page.getWidth() * -position);
			page.setTranslationY(position * page.getHeight());
		}
	}
}
