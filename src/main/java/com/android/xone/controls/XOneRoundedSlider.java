package com.android.xone.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Numeric field shown as a round slider: an arc of 270 degrees from "min" to "max" (0 to 10 by
 * default) with a thumb the user drags. Colours come from "bar-color" and "track-color". The
 * value is written to the field when the user lifts the finger.
 */
public class XOneRoundedSlider extends View implements IXoneView {

	private static final float START_ANGLE = 135f;
	private static final float SWEEP_ANGLE = 270f;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();
	private IXoneObject dataObject;
	private String sProp;
	private int nMin;
	private int nMax = 10;
	private int nValue;
	private boolean bDisableEdit;
	private boolean bIsCreated;
	private IXoneCSSBaseObject cssItem;

	public XOneRoundedSlider(Context context) {
		super(context);
		init();
	}

	public XOneRoundedSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		final float fDensity = getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(8 * fDensity);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		trackPaint.setColor(Color.LTGRAY);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(8 * fDensity);
		barPaint.setStrokeCap(Paint.Cap.ROUND);
		barPaint.setColor(0xFF2196F3);
		thumbPaint.setColor(0xFF1565C0);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(24 * fDensity);
		textPaint.setColor(Color.BLACK);
	}

	@Override
	public void createView(Context context, IXoneAndroidApp appData, IEditBaseContent parent, IXoneObject dataObject,
	                       XoneDataLayout dataLayout, Boolean bForceCreate, Boolean bForceJustify, Boolean bForceFormat,
	                       Boolean bIgnoresVisibility, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
	                       int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
	                       int nZoomX, int nZoomY) throws Exception {
		this.dataObject = dataObject;
		this.cssItem = cssItem;
		this.sProp = dataLayout.getPropData().getPropName();
		setTag(sProp);
		readAttributes(nParentWidth, nParentHeight);
		bIsCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp appData, IEditBaseContent parent, IXoneObject dataObject,
	                    XoneDataLayout dataLayout, Boolean bIgnoresVisibility, IXoneCSSBaseObject cssItem, int nParentWidth,
	                    int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
	                    int nZoomX, int nZoomY) throws Exception {
		this.dataObject = dataObject;
		if (cssItem != null)
			this.cssItem = cssItem;
		readAttributes(nParentWidth, nParentHeight);
	}

	private void readAttributes(int nParentWidth, int nParentHeight) throws Exception {
		nMin = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "min"), 0);
		nMax = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "max"), 10);
		if (nMax <= nMin)
			nMax = nMin + 1;
		final String sBarColor = dataObject.FieldPropertyValue(sProp, "bar-color");
		if (!TextUtils.isEmpty(sBarColor)) {
			barPaint.setColor(StringUtils.SafeToColor(sBarColor, barPaint.getColor()));
			thumbPaint.setColor(barPaint.getColor());
		}
		final String sTrackColor = dataObject.FieldPropertyValue(sProp, "track-color");
		if (!TextUtils.isEmpty(sTrackColor))
			trackPaint.setColor(StringUtils.SafeToColor(sTrackColor, trackPaint.getColor()));
		bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, sProp);
		nValue = Math.max(nMin, Math.min(nMax, NumberUtils.SafeToInt(dataObject.GetRawStringField(sProp))));
		final int nSize = Math.max(1, Math.min(nParentWidth > 0 ? nParentWidth : 300, nParentHeight > 0 ? nParentHeight : 300));
		final int nSide = Math.min(nSize, (int) (160 * getResources().getDisplayMetrics().density));
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null)
			params = new LinearLayout.LayoutParams(nSide, nSide);
		params.width = nSide;
		params.height = nSide;
		setLayoutParams(params);
		setAlpha(bDisableEdit ? 0.5f : 1f);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final float fStroke = trackPaint.getStrokeWidth();
		final float fRadius = Math.min(getWidth(), getHeight()) / 2f - fStroke * 1.5f;
		if (fRadius <= 0)
			return;
		final float cx = getWidth() / 2f;
		final float cy = getHeight() / 2f;
		arcRect.set(cx - fRadius, cy - fRadius, cx + fRadius, cy + fRadius);
		canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
		final float fFraction = (nValue - nMin) / (float) (nMax - nMin);
		canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * fFraction, false, barPaint);
		final double dAngle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fFraction);
		canvas.drawCircle(cx + (float) (fRadius * Math.cos(dAngle)), cy + (float) (fRadius * Math.sin(dAngle)), fStroke, thumbPaint);
		canvas.drawText(String.valueOf(nValue), cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bDisableEdit || !isEnabled() || dataObject == null)
			return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				getParent().requestDisallowInterceptTouchEvent(true);
				updateFromTouch(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_UP:
				updateFromTouch(event.getX(), event.getY());
				saveValue();
				return true;
			default:
				return true;
		}
	}

	private void updateFromTouch(float x, float y) {
		double dAngle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
		if (dAngle < 0)
			dAngle += 360;
		double dRelative = dAngle - START_ANGLE;
		if (dRelative < 0)
			dRelative += 360;
		if (dRelative > SWEEP_ANGLE) {
			// In the gap at the bottom: the nearest end.
			dRelative = dRelative - SWEEP_ANGLE < (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
		}
		nValue = nMin + (int) Math.round(dRelative / SWEEP_ANGLE * (nMax - nMin));
		invalidate();
	}

	private void saveValue() {
		final Context context = getContext();
		if (context instanceof XoneBaseActivity)
			((XoneBaseActivity) context).UpdateDataObjectValue(dataObject, sProp, new Object[]{nValue}, true);
	}

	@Override
	public boolean isCreated() {
		return bIsCreated;
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return cssItem;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled) {
		setEnabled(bEnabled);
		setAlpha(bEnabled && !bDisableEdit ? 1f : 0.5f);
	}
}
