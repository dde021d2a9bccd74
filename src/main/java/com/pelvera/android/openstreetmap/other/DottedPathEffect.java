package com.pelvera.android.openstreetmap.other;

import android.graphics.Path;
import android.graphics.PathDashPathEffect;

/**
 * Strokes a line as a row of round dots, one every nSpacing pixels. The dot diameter is a quarter
 * of the spacing, e.g. 40 gives 10 px dots with 30 px gaps.
 */
public class DottedPathEffect extends PathDashPathEffect
{
	public DottedPathEffect(int nSpacing)
	{
		super(makeDot(nSpacing), Math.max(1, nSpacing), 0, Style.ROTATE);
	}

	private static Path makeDot(int nSpacing)
	{
		float nRadius = Math.max(1.0f, nSpacing / 8.0f);
		Path dot = new Path();
		dot.addCircle(0, 0, nRadius, Path.Direction.CW);
		return dot;
	}
}
