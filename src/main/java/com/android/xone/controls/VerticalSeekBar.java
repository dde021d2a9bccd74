package com.android.xone.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * SeekBar standing upright: the minimum at the bottom and the maximum at the top.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

	private OnSeekBarChangeListener onChangeListener;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		onChangeListener = listener;
		super.setOnSeekBarChangeListener(listener);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// The rotated drawing needs the thumb placed again.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (onChangeListener != null)
					onChangeListener.onStartTrackingTouch(this);
				setPressed(true);
				updateFromTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				updateFromTouch(event);
				break;
			case MotionEvent.ACTION_UP:
				updateFromTouch(event);
				setPressed(false);
				if (onChangeListener != null)
					onChangeListener.onStopTrackingTouch(this);
				break;
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				if (onChangeListener != null)
					onChangeListener.onStopTrackingTouch(this);
				break;
			default:
				break;
		}
		return true;
	}

	private void updateFromTouch(MotionEvent event) {
		final int nAvailable = getHeight() - getPaddingTop() - getPaddingBottom();
		if (nAvailable <= 0)
			return;
		final float fPosition = Math.max(0f, Math.min(1f, (getHeight() - getPaddingBottom() - event.getY()) / nAvailable));
		final int nProgress = Math.round(fPosition * getMax());
		if (nProgress != getProgress()) {
			setProgress(nProgress);
			if (onChangeListener != null)
				onChangeListener.onProgressChanged(this, nProgress, true);
		}
	}
}
