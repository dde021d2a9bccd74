package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.List;

/**
 * Drawing field with viewmode "v2": every stroke is kept, however short or straight (taps
 * leave dots, short lines stay), while the first drawing version drops strokes that do not look
 * like gestures.
 */
public class XOneDrawingV2 extends XOneDrawing {

	public XOneDrawingV2(Context context) {
		super(context);
	}

	public XOneDrawingV2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void createView(Context context, IXoneAndroidApp appData, IEditBaseContent parent, IXoneObject dataObject,
	                       XoneDataLayout dataLayout, Boolean bForceCreate, Boolean bForceJustify, Boolean bForceFormat,
	                       Boolean bIgnoresVisibility, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
	                       int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
	                       int nZoomX, int nZoomY) throws Exception {
		super.createView(context, appData, parent, dataObject, dataLayout, bForceCreate, bForceJustify, bForceFormat,
				bIgnoresVisibility, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
		keepEveryStroke();
	}

	private void keepEveryStroke() {
		setGestureStrokeLengthThreshold(0f);
		setGestureStrokeSquarenessTreshold(0f);
		setGestureStrokeAngleThreshold(0f);
	}
}
