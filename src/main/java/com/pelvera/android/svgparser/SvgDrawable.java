package com.pelvera.android.svgparser;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an SVG image, scaled to the drawable's bounds. The image is read once, when the drawable
 * is made (see SvgParser for the parts of SVG it draws). Views showing it need a software layer,
 * since pictures are drawn through the software canvas.
 */
public class SvgDrawable extends Drawable {
    private final Picture picture;
    private final Paint paint = new Paint();
    private int nAlpha = 255;

    /**
     * Reads the SVG file at sFilePath. Throws IOException when it can not be read or parsed.
     */
    public SvgDrawable(String sFilePath) throws IOException {
        final InputStream in = new FileInputStream(sFilePath);
        try {
            picture = new SvgParser().parse(in);
        } finally {
            in.close();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return picture.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return picture.getHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        if (picture.getWidth() <= 0 || picture.getHeight() <= 0 || bounds.isEmpty())
            return;
        final int nSaveCount = nAlpha < 255
                ? canvas.saveLayerAlpha(bounds.left, bounds.top, bounds.right, bounds.bottom, nAlpha)
                : canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / (float) picture.getWidth(), bounds.height() / (float) picture.getHeight());
        canvas.drawPicture(picture);
        canvas.restoreToCount(nSaveCount);
    }

    @Override
    public void setAlpha(int nAlpha) {
        this.nAlpha = nAlpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
