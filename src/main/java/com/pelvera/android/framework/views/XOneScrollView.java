package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Scroll container of a frame; scrolling can be switched off (for example while the frame is
 * disabled).
 */
public class XOneScrollView extends ScrollView {

	private boolean bScrollingEnabled = true;

	public XOneScrollView(Context context) {
		super(context);
	}

	public XOneScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollingEnabled(boolean bEnabled) {
		this.bScrollingEnabled = bEnabled;
	}

	public boolean isScrollingEnabled() {
		return bScrollingEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return bScrollingEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return bScrollingEnabled && super.onTouchEvent(ev);
	}
}
