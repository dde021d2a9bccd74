/*
 * A screen Point copied from another point, carrying a label string plus point and text Paint
 * objects fixed at construction.
 */
package org.osmdroid.views.overlay.simplefastpoint;

import android.graphics.Paint;
import android.graphics.Point;

class StyledLabelledPoint extends Point {
	final String mlabel;
	final Paint mPointStyle;
	final Paint mTextStyle;
	
	public StyledLabelledPoint(Point from, String label, Paint pointStyle, Paint textStyle) {
		super(from);
		mlabel = label;
		mPointStyle = pointStyle;
		mTextStyle = textStyle;
	}

}
