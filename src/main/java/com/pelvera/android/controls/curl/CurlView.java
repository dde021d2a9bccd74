package com.pelvera.android.controls.curl;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Page curl layer: the page bitmap given by the provider follows the finger and is peeled off
 * the screen, with a shadow along its edge. Dragging from the right half to the left turns to the
 * next page (direction 2); from the left half to the right, to the previous one (direction 1).
 * Releasing past a third of the width completes the turn; otherwise the page comes back and the
 * curl is reported as aborted.
 */
public class CurlView extends View {

	/**
	 * Pages shown while curling.
	 */
	public interface BitmapProvider {
		Bitmap getBitmap(int width, int height, int index);

		int getBitmapCount();
	}

	/**
	 * Start and end of each curl.
	 */
	public interface CurlActionsObserver {
		void onStartCurl(int direction);

		void onEndCurl(boolean isAborted);
	}

	public static final int CURL_NONE = 0;
	public static final int CURL_PREVIOUS = 1;
	public static final int CURL_NEXT = 2;

	private BitmapProvider bitmapProvider;
	private CurlActionsObserver curlActionsObserver;
	private int nCurrentIndex;
	private int nBackgroundColor = Color.TRANSPARENT;
	private final RectF margins = new RectF();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Paint shadowPaint = new Paint();
	private int nDirection = CURL_NONE;
	private float fStartX;
	private float fOffset;
	private ValueAnimator animator;

	public CurlView(Context context) {
		super(context);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBitmapProvider(BitmapProvider bitmapProvider) {
		this.bitmapProvider = bitmapProvider;
		invalidate();
	}

	public void setCurlActionsObserver(CurlActionsObserver curlActionsObserver) {
		this.curlActionsObserver = curlActionsObserver;
	}

	public void setCurrentIndex(int nIndex) {
		this.nCurrentIndex = nIndex;
		invalidate();
	}

	/**
	 * Margins of the page inside the view, as fractions (0 to 1) of its size.
	 */
	public void setMargins(float left, float top, float right, float bottom) {
		margins.set(left, top, right, bottom);
		invalidate();
	}

	@Override
	public void setBackgroundColor(int color) {
		nBackgroundColor = color;
		invalidate();
	}

	/**
	 * Keeps the curl layer above its siblings.
	 */
	public void setZOrderOnTop(boolean bOnTop) {
		if (bOnTop)
			bringToFront();
	}

	private Bitmap getPageBitmap() {
		if (bitmapProvider == null || bitmapProvider.getBitmapCount() <= 0)
			return null;
		final int nIndex = Math.max(0, Math.min(nCurrentIndex, bitmapProvider.getBitmapCount() - 1));
		return bitmapProvider.getBitmap(getWidth(), getHeight(), nIndex);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(nBackgroundColor);
		if (nDirection == CURL_NONE)
			return;
		final Bitmap page = getPageBitmap();
		if (page == null || page.isRecycled())
			return;
		final float fWidth = getWidth();
		final float fHeight = getHeight();
		final RectF dest = new RectF(fWidth * margins.left, fHeight * margins.top, fWidth * (1f - margins.right), fHeight * (1f - margins.bottom));
		// The page moves with the finger: to the left when turning forward, from the left when
		// turning back.
		final float fShift = nDirection == CURL_NEXT ? Math.min(0f, fOffset) : Math.min(0f, fOffset - fWidth);
		dest.offset(fShift, 0);
		canvas.drawBitmap(page, new Rect(0, 0, page.getWidth(), page.getHeight()), dest, paint);
		final float fEdge = dest.right;
		final float fShadowWidth = fWidth * 0.05f;
		shadowPaint.setShader(new LinearGradient(fEdge, 0, fEdge + fShadowWidth, 0, 0x66000000, Color.TRANSPARENT, Shader.TileMode.CLAMP));
		canvas.drawRect(fEdge, dest.top, fEdge + fShadowWidth, dest.bottom, shadowPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmapProvider == null)
			return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (animator != null)
					animator.cancel();
				fStartX = event.getX();
				fOffset = 0;
				nDirection = fStartX > getWidth() / 2f ? CURL_NEXT : CURL_PREVIOUS;
				if (curlActionsObserver != null)
					curlActionsObserver.onStartCurl(nDirection);
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				fOffset = event.getX() - fStartX;
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				finishCurl(event.getActionMasked() == MotionEvent.ACTION_CANCEL);
				return true;
			default:
				return true;
		}
	}

	private void finishCurl(boolean bCancelled) {
		final float fWidth = getWidth();
		final boolean bComplete = !bCancelled && (nDirection == CURL_NEXT ? -fOffset > fWidth / 3f : fOffset > fWidth / 3f);
		final float fTarget = bComplete ? (nDirection == CURL_NEXT ? -fWidth : fWidth) : 0f;
		animator = ValueAnimator.ofFloat(fOffset, fTarget);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				fOffset = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.addListener(new android.animation.AnimatorListenerAdapter() {
			private boolean bEnded;

			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
				// Cancelling also ends the animation; the end is reported once.
				if (bEnded)
					return;
				bEnded = true;
				nDirection = CURL_NONE;
				fOffset = 0;
				invalidate();
				if (curlActionsObserver != null)
					curlActionsObserver.onEndCurl(!bComplete);
			}
		});
		animator.start();
	}
}
