/*
 * Draws a fixed 24-hour grid cell. It asks for at least 60 pixels per hour and, on each draw,
 * paints a white line every 60 pixels with the hour number just below it.
 */
package com.pelvera.android.calendarview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pelvera.android.utils.Utils;

/**
 * A FrameLayout cell that draws a line and a label for each hour.
 */
class FixedCellView extends FrameLayout {
    private static final int ROWS = 24;

    public FixedCellView(Context context) {
        super(context);

        init();
    }

    public FixedCellView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public FixedCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FixedCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawLinesOnCell(canvas);
    }

    /**
     * 24 rows of 60 pixels give a minimum height of 1440; the figure is raw pixels, not dp.
     */
    private void init() {
        // 60 pixels per hour
        final int nMinimumHeight = 60 * ROWS;

        setMinimumHeight(nMinimumHeight);
    }

    private void drawLinesOnCell(Canvas canvas) {
        final int nWidth = getWidth();
        final int nHeight = getHeight();

        // One row every 60 pixels
        final int nRows = nHeight / 60;

        final Paint oLinePaint = new Paint();

        oLinePaint.setColor(Color.WHITE);

        oLinePaint.setStrokeWidth(2F);

        oLinePaint.setTextSize(16);            //Text Size
        oLinePaint.setTextAlign(Paint.Align.LEFT);
        oLinePaint.setAntiAlias(true);

        for (int i = 0; i < nRows; i++) {
            final int currentY = i * 60;

            canvas.drawLine(0, currentY, nWidth, currentY, oLinePaint);

            // The label sits 4 dp from the left and 24 dp below its line, converted to pixels on
            // each call.
            canvas.drawText(String.valueOf(i), Utils.convertFromDIPtoPixel(getContext(), 4F), (currentY) + Utils.convertFromDIPtoPixel(getContext(), 24F), oLinePaint);
        }
    }
}
