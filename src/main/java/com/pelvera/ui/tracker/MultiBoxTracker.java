package com.pelvera.ui.tracker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

import com.pelvera.data.DetectionResult;
import com.pelvera.data.FullDetectionResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Draws the boxes of object detection results over the camera preview, each with its class name
 * and score. Boxes are given in the coordinates of the analysed frame and are scaled (and rotated
 * by the sensor orientation) to the canvas.
 */
public class MultiBoxTracker {
    private static final int[] COLORS = {
            Color.BLUE, Color.RED, Color.GREEN, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE,
            Color.parseColor("#55FF55"), Color.parseColor("#FFA500"), Color.parseColor("#FF8888")
    };

    private final Paint boxPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Paint textBackgroundPaint = new Paint();
    private final List<DetectionResult> lstResults = new ArrayList<>();
    private int nFrameWidth;
    private int nFrameHeight;
    private int nSensorOrientation;

    public MultiBoxTracker(Context context) {
        final float fTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
        final float fStroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics());
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(fStroke);
        boxPaint.setStrokeCap(Paint.Cap.ROUND);
        boxPaint.setStrokeJoin(Paint.Join.ROUND);
        boxPaint.setAntiAlias(true);
        textPaint.setTextSize(fTextSize);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textBackgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The size of the analysed frames and the clockwise rotation of the camera sensor in degrees.
     */
    public synchronized void setFrameConfiguration(int nWidth, int nHeight, int nSensorOrientation) {
        this.nFrameWidth = nWidth;
        this.nFrameHeight = nHeight;
        this.nSensorOrientation = nSensorOrientation;
    }

    /**
     * Replaces the boxes to draw with those of results.
     */
    public synchronized void trackResults(FullDetectionResults results) {
        lstResults.clear();
        if (results == null)
            return;
        for (DetectionResult result : results) {
            if (result != null && result.getDetectionBox() != null)
                lstResults.add(result);
        }
    }

    public synchronized void draw(Canvas canvas) {
        if (nFrameWidth <= 0 || nFrameHeight <= 0 || lstResults.isEmpty())
            return;
        final boolean bRotated = nSensorOrientation % 180 == 90;
        final float fFrameWidth = bRotated ? nFrameHeight : nFrameWidth;
        final float fFrameHeight = bRotated ? nFrameWidth : nFrameHeight;
        final float fScale = Math.min(canvas.getHeight() / fFrameHeight, canvas.getWidth() / fFrameWidth);

        final Matrix matrix = new Matrix();
        matrix.postTranslate(-nFrameWidth / 2.0f, -nFrameHeight / 2.0f);
        matrix.postRotate(nSensorOrientation);
        matrix.postTranslate(fFrameWidth / 2.0f, fFrameHeight / 2.0f);
        matrix.postScale(fScale, fScale);
        matrix.postTranslate((canvas.getWidth() - fFrameWidth * fScale) / 2.0f, (canvas.getHeight() - fFrameHeight * fScale) / 2.0f);

        int nIndex = 0;
        for (DetectionResult result : lstResults) {
            final RectF box = new RectF(result.getDetectionBox());
            matrix.mapRect(box);
            final int nColor = COLORS[nIndex++ % COLORS.length];
            boxPaint.setColor(nColor);
            final float fCorner = Math.min(box.width(), box.height()) / 8.0f;
            canvas.drawRoundRect(box, fCorner, fCorner, boxPaint);

            final String sLabel = String.format(Locale.US, "%s %.0f%%",
                    result.getClassName() == null ? "" : result.getClassName(), result.getTopScore() * 100.0f);
            final Paint.FontMetrics metrics = textPaint.getFontMetrics();
            final float fTextHeight = metrics.descent - metrics.ascent;
            final float fTextWidth = textPaint.measureText(sLabel);
            textBackgroundPaint.setColor(nColor);
            textBackgroundPaint.setAlpha(160);
            canvas.drawRect(box.left, box.top - fTextHeight, box.left + fTextWidth, box.top, textBackgroundPaint);
            canvas.drawText(sLabel, box.left, box.top - metrics.descent, textPaint);
        }
    }
}
