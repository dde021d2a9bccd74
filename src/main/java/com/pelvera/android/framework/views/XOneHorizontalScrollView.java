/*
 * A HorizontalScrollView that, on every scroll change, asks its parent to stop intercepting touch
 * events and then passes the new and old offsets to one optional listener.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.pelvera.interfaces.IScrollViewListener;

public class XOneHorizontalScrollView extends HorizontalScrollView implements IScrollViewListener {
    private IScrollViewListener.OnScrollChangedListener onScrollChangedListener;
	
	public XOneHorizontalScrollView(Context context) {
		super(context);
	}
	
	public XOneHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public XOneHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	public XOneHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

        // This keeps ancestors, such as vertical scroll containers, from taking over the gesture
        // while this view scrolls.
        if (this.getParent() != null)
            this.getParent().requestDisallowInterceptTouchEvent(true);
		
		// Only one listener is kept; setOnScrollChangedListener replaces it, and null turns the
		// callback off.
		if(onScrollChangedListener != null)
			onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
	}

    @Override
    public void setOnScrollChangedListener(IScrollViewListener.OnScrollChangedListener listener) {
        onScrollChangedListener = listener;
    }
}
