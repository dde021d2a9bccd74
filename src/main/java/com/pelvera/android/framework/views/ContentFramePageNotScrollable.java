package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A list frame laid out at its full size, without scrolling.
 */
public class ContentFramePageNotScrollable extends ContentFramePage {

	public ContentFramePageNotScrollable(Context context) {
		super(context);
	}

	public ContentFramePageNotScrollable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
