package com.pelvera.ui.gifsupport;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.File;

/**
 * Shows a GIF image, playing its animation in a loop while the drawable is visible and running.
 */
public class GifDrawable extends Drawable implements Animatable {
    /** Frame time used for GIFs that give no duration. */
    private static final int DEFAULT_DURATION = 1000;
    private static final long FRAME_DELAY = 16;

    private final Movie movie;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int nWidth;
    private int nHeight;
    private boolean bRunning;
    private long lStartTime;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!bRunning)
                return;
            invalidateSelf();
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    };

    public GifDrawable(String sFilePath) throws GifDecoder.InvalidGifFile {
        this(new File(sFilePath));
    }

    public GifDrawable(File file) throws GifDecoder.InvalidGifFile {
        movie = GifDecoder.decode(file);
        nWidth = movie.width();
        nHeight = movie.height();
    }

    /**
     * The size the image is shown at. A size of 0 or less follows the other one so the image keeps
     * its proportions; both 0 or less keep the image's own size.
     */
    public void setSize(int nWidth, int nHeight) {
        final int nMovieWidth = movie.width();
        final int nMovieHeight = movie.height();
        if (nWidth <= 0 && nHeight <= 0) {
            this.nWidth = nMovieWidth;
            this.nHeight = nMovieHeight;
        } else if (nHeight <= 0) {
            this.nWidth = nWidth;
            this.nHeight = Math.round(nWidth * (float) nMovieHeight / nMovieWidth);
        } else if (nWidth <= 0) {
            this.nHeight = nHeight;
            this.nWidth = Math.round(nHeight * (float) nMovieWidth / nMovieHeight);
        } else {
            this.nWidth = nWidth;
            this.nHeight = nHeight;
        }
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return nWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return nHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        final int nDuration = movie.duration() > 0 ? movie.duration() : DEFAULT_DURATION;
        if (lStartTime == 0)
            lStartTime = SystemClock.uptimeMillis();
        movie.setTime((int) ((SystemClock.uptimeMillis() - lStartTime) % nDuration));

        final Rect bounds = getBounds();
        final int nSaveCount = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / (float) movie.width(), bounds.height() / (float) movie.height());
        movie.draw(canvas, 0, 0, paint);
        canvas.restoreToCount(nSaveCount);
    }

    /**
     * Starts the animation when made visible and stops it when hidden.
     */
    @Override
    public boolean setVisible(boolean bVisible, boolean bRestart) {
        final boolean bChanged = super.setVisible(bVisible, bRestart);
        if (bVisible) {
            if (bRestart)
                lStartTime = 0;
            start();
        } else {
            stop();
        }
        return bChanged;
    }

    @Override
    public void start() {
        if (bRunning)
            return;
        bRunning = true;
        scheduleSelf(nextFrame, SystemClock.uptimeMillis() + FRAME_DELAY);
    }

    @Override
    public void stop() {
        bRunning = false;
        unscheduleSelf(nextFrame);
    }

    @Override
    public boolean isRunning() {
        return bRunning;
    }

    @Override
    public void setAlpha(int nAlpha) {
        paint.setAlpha(nAlpha);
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
