/*
 * Paints a shape with a background fill and a border in a second color, either as one outline or
 * as separate lines per side. onDraw picks the mode from the four side widths, where the left side
 * takes the general border width. mutate sets explicit padding on releases before Lollipop.
 */
package com.pelvera.android.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;

/**
 * Drawable con forma que pinta un fondo y sus bordes.
 *
 * nForecolor: color del borde
 */
public class ShapeDrawableBorder extends ShapeDrawable
{
	private final int nForecolor;
	private final int nBackgroundColor;
	private final int nBorderWidth;
	private final int nLeftBorder;
	private final int nTopBorder;
	private final int nRightBorder;
	private final int nBottomBorder;

	public ShapeDrawableBorder(Shape s, int nForecolor, int nBackgroundColor,
			int nBorderWidth, int nTopBorder,
			int nRightBorder, int nBottomBorder) {
		super(s);
		this.nForecolor = nForecolor;
		this.nBackgroundColor = nBackgroundColor;
		this.nBorderWidth = nBorderWidth;
		// El borde izquierdo usa el ancho general del borde
		this.nLeftBorder = nBorderWidth;
		this.nTopBorder = nTopBorder;
		this.nRightBorder = nRightBorder;
		this.nBottomBorder = nBottomBorder;
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		// Creamos el paint con un color de fondo y un borde
		Paint fillPaint = new Paint();
		// Leemos el padding
		Rect padding = new Rect();
		// Only padding.bottom is used, to place the bottom line; the boolean result is ignored.
		this.getPadding(padding);

		{
			final float nHeight = shape.getHeight();
			final float nWidth = shape.getWidth();

			// Outline mode needs all four sides positive. One zero side switches to per-side
			// lines: widths 2, 2, 2, 0 draw left, top and right lines and no bottom line.
			if (nLeftBorder > 0 && nTopBorder > 0 && nRightBorder > 0
					&& nBottomBorder > 0) {
				fillPaint.setAntiAlias(true);
				fillPaint.setColor(nBackgroundColor);
				fillPaint.setStyle(Paint.Style.FILL);
				fillPaint.setStrokeWidth(nBorderWidth);
				shape.draw(canvas, fillPaint);
				fillPaint.setColor(nForecolor);
				fillPaint.setStyle(Paint.Style.STROKE);
				fillPaint.setStrokeWidth(nBorderWidth);
				shape.draw(canvas, fillPaint);
			} else {
				fillPaint.setColor(nBackgroundColor);
				fillPaint.setStyle(Paint.Style.FILL);
				fillPaint.setStrokeWidth(1);
				shape.draw(canvas, fillPaint);

				fillPaint.setColor(nForecolor);
				fillPaint.setStyle(Paint.Style.STROKE);

				if (nLeftBorder > 0) {
					fillPaint.setStrokeWidth(nLeftBorder);
					// Strokes are centered on the line, so at x=0 half the width falls outside the
					// shape.
					canvas.drawLine(0, 0, 0, nHeight,fillPaint);
				}

				if (nTopBorder > 0) {
					fillPaint.setStrokeWidth(nTopBorder);
					canvas.drawLine(0, 0, nWidth, 0, fillPaint);
				}

				if (nRightBorder > 0) {
					fillPaint.setStrokeWidth(nRightBorder);
					// Shifted left by the full border width: with width 100 and a 4-pixel border
					// the line sits at x=96 and paints x=94 to 98.
					canvas.drawLine(nWidth - nRightBorder, 0, shape.getWidth()
							- nRightBorder, nHeight, fillPaint);
				}

				if (nBottomBorder > 0) {
					fillPaint.setStrokeWidth(nBottomBorder);
					// Placed by the bottom padding, not the border width; with zero padding the
					// line sits on the bottom edge and half its stroke falls outside.
					canvas.drawLine(0, nHeight - padding.bottom, nWidth, nHeight
							- padding.bottom, fillPaint);
				}
			}
		}
	}

	@Override
	public Drawable mutate() {
		// parche para versiones anteriores a Lollipop
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Rect padding = new Rect();
			boolean hasPadding = this.getPadding(padding);
			if (!hasPadding) {
				this.setPadding(padding);
			}
		}
		return super.mutate();
	}
}
