package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A list frame whose content can be dragged vertically when it is taller than the frame.
 */
public class ContentFramePageScrollable extends ContentFramePage {

	private final int nTouchSlop;
	private float fLastY;
	private boolean bDragging;

	public ContentFramePageScrollable(Context context) {
		super(context);
		nTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setVerticalScrollBarEnabled(true);
	}

	public ContentFramePageScrollable(Context context, AttributeSet attrs) {
		super(context, attrs);
		nTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setVerticalScrollBarEnabled(true);
	}

	private int getMaxScroll() {
		int nBottom = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View vChild = getChildAt(i);
			if (vChild.getVisibility() != View.GONE)
				nBottom = Math.max(nBottom, vChild.getBottom());
		}
		return Math.max(0, nBottom + getPaddingBottom() - getHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				fLastY = ev.getY();
				bDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!bDragging && Math.abs(ev.getY() - fLastY) > nTouchSlop && getMaxScroll() > 0) {
					bDragging = true;
					fLastY = ev.getY();
				}
				break;
			default:
				break;
		}
		return bDragging || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (bDragging) {
					final int nDelta = (int) (fLastY - ev.getY());
					fLastY = ev.getY();
					final int nTarget = Math.max(0, Math.min(getMaxScroll(), getScrollY() + nDelta));
					scrollTo(0, nTarget);
					awakenScrollBars();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (bDragging) {
					bDragging = false;
					return true;
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}
}
