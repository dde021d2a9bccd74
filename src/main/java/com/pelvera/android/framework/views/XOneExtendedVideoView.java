package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video player that either keeps the video's aspect ratio (as VideoView does) or stretches the
 * video over all the space it is given.
 */
public class XOneExtendedVideoView extends VideoView {

	private boolean bKeepAspectRatio = true;

	public XOneExtendedVideoView(Context context) {
		super(context);
	}

	public XOneExtendedVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(boolean bKeepAspectRatio) {
		this.bKeepAspectRatio = bKeepAspectRatio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (bKeepAspectRatio) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}
}
