package com.pelvera.android.framework.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image that can be zoomed with two fingers (1x to 4x) and moved while zoomed. A double tap
 * zooms in (or back out) when enabled with setDoubleTapToZoom.
 */
public class TouchImageView extends AppCompatImageView {

	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	private final Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private float fCurrentZoom = 1f;
	private boolean bDoubleTapToZoom = true;
	private float fLastX;
	private float fLastY;
	private boolean bPanning;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (!bDoubleTapToZoom)
					return false;
				final float fTarget = fCurrentZoom > MIN_ZOOM ? MIN_ZOOM : DOUBLE_TAP_ZOOM;
				zoomBy(fTarget / fCurrentZoom, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}
		});
	}

	public void setDoubleTapToZoom(boolean bDoubleTapToZoom) {
		this.bDoubleTapToZoom = bDoubleTapToZoom;
	}

	public float getCurrentZoom() {
		return fCurrentZoom;
	}

	public void resetZoom() {
		fCurrentZoom = 1f;
		if (getScaleType() == ScaleType.MATRIX)
			fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fCurrentZoom = 1f;
		if (getScaleType() == ScaleType.MATRIX)
			fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (getScaleType() == ScaleType.MATRIX)
			fitImage();
	}

	/**
	 * The image centred inside the view at zoom 1.
	 */
	private void fitImage() {
		final Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
			return;
		final RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		final RectF dst = new RectF(0, 0, getWidth(), getHeight());
		matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	private void zoomBy(float fFactor, float fFocusX, float fFocusY) {
		if (getDrawable() == null)
			return;
		if (getScaleType() != ScaleType.MATRIX) {
			setScaleType(ScaleType.MATRIX);
			fitImage();
		}
		final float fNewZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fCurrentZoom * fFactor));
		final float fApplied = fNewZoom / fCurrentZoom;
		fCurrentZoom = fNewZoom;
		if (fCurrentZoom == MIN_ZOOM) {
			fitImage();
			return;
		}
		matrix.postScale(fApplied, fApplied, fFocusX, fFocusY);
		keepInBounds();
		setImageMatrix(matrix);
	}

	private void keepInBounds() {
		final Drawable drawable = getDrawable();
		if (drawable == null)
			return;
		final RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(rect);
		float fDx = 0;
		float fDy = 0;
		if (rect.width() <= getWidth())
			fDx = (getWidth() - rect.width()) / 2 - rect.left;
		else if (rect.left > 0)
			fDx = -rect.left;
		else if (rect.right < getWidth())
			fDx = getWidth() - rect.right;
		if (rect.height() <= getHeight())
			fDy = (getHeight() - rect.height()) / 2 - rect.top;
		else if (rect.top > 0)
			fDy = -rect.top;
		else if (rect.bottom < getHeight())
			fDy = getHeight() - rect.bottom;
		matrix.postTranslate(fDx, fDy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				fLastX = event.getX();
				fLastY = event.getY();
				bPanning = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (bPanning && !scaleDetector.isInProgress() && fCurrentZoom > MIN_ZOOM) {
					matrix.postTranslate(event.getX() - fLastX, event.getY() - fLastY);
					keepInBounds();
					setImageMatrix(matrix);
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				fLastX = event.getX();
				fLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				bPanning = false;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				bPanning = false;
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
