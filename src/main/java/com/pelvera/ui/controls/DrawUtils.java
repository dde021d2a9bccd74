package com.pelvera.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * Drawing helpers of the controls: backgrounds with gradients, button state backgrounds and
 * images loaded from the application folder at a fixed size.
 */
public final class DrawUtils {

    private DrawUtils() {
    }

    /**
     * Vertical gradient from nTop through nMiddle to nBottom.
     */
    public static void drawBackgroundColors(LinearLayout layout, int nTop, int nMiddle, int nBottom) {
        if (layout == null)
            return;
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{nTop, nMiddle, nBottom});
        layout.setBackground(background);
    }

    /**
     * Header background in the company colour, a little lighter at the top.
     */
    public static void drawBackgroundCompanyColors(int nCompanyColor, RelativeLayout layout) {
        if (layout == null)
            return;
        int nLight = blend(nCompanyColor, Color.WHITE, 0.25f);
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{nLight, nCompanyColor});
        layout.setBackground(background);
    }

    private static int blend(int nColor, int nWith, float fRatio) {
        float fInverse = 1f - fRatio;
        int a = Color.alpha(nColor);
        int r = (int) (Color.red(nColor) * fInverse + Color.red(nWith) * fRatio);
        int g = (int) (Color.green(nColor) * fInverse + Color.green(nWith) * fRatio);
        int b = (int) (Color.blue(nColor) * fInverse + Color.blue(nWith) * fRatio);
        return Color.argb(a, r, g, b);
    }

    /**
     * Background of a button with normal, pressed and disabled states. Each state is a gradient
     * of its colours (a single colour is a plain fill). Corner radii come as 8 values when given;
     * otherwise nCornerRadius is used for every corner (-1 means square).
     */
    public static Drawable getMultipleStateColorV3(int[] nColorsNormal, int[] nColorsPressed, int[] nColorsDisabled,
                                                   int nBorderWidth, int nBorderColor, float[] fCorners, int nCornerRadius) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_enabled},
                createStateDrawable(nColorsDisabled, nBorderWidth, nBorderColor, fCorners, nCornerRadius));
        states.addState(new int[]{android.R.attr.state_pressed},
                createStateDrawable(nColorsPressed, nBorderWidth, nBorderColor, fCorners, nCornerRadius));
        states.addState(new int[]{android.R.attr.state_focused},
                createStateDrawable(nColorsPressed, nBorderWidth, nBorderColor, fCorners, nCornerRadius));
        states.addState(new int[]{},
                createStateDrawable(nColorsNormal, nBorderWidth, nBorderColor, fCorners, nCornerRadius));
        return states;
    }

    private static GradientDrawable createStateDrawable(int[] nColors, int nBorderWidth, int nBorderColor, float[] fCorners, int nCornerRadius) {
        GradientDrawable drawable;
        if (nColors == null || nColors.length == 0) {
            drawable = new GradientDrawable();
            drawable.setColor(Color.TRANSPARENT);
        } else if (nColors.length == 1) {
            drawable = new GradientDrawable();
            drawable.setColor(nColors[0]);
        } else {
            drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nColors);
        }
        if (nBorderWidth > 0)
            drawable.setStroke(nBorderWidth, nBorderColor);
        if (fCorners != null && fCorners.length == 8)
            drawable.setCornerRadii(fCorners);
        else if (nCornerRadius > 0)
            drawable.setCornerRadius(nCornerRadius);
        return drawable;
    }

    /**
     * Loads an image file at nWidth x nHeight pixels. A zero dimension keeps the aspect ratio
     * from the other one; both zero keep the image size. nFactor above 1 divides the size (child
     * frames). When the file cannot be read the resource nResFallback is returned (0: null).
     */
    @SuppressWarnings("unchecked")
    public static <T extends Drawable> T loadExternalFixedDrawableFile(Context context, String sExecutionPath, String sFilePath,
                                                                       int nResFallback, int nWidth, int nHeight, int nFactor) {
        File file = resolveFile(sExecutionPath, sFilePath);
        if (file == null)
            return (T) fallback(context, nResFallback);
        if (nFactor > 1) {
            nWidth = nWidth / nFactor;
            nHeight = nHeight / nFactor;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return (T) fallback(context, nResFallback);
        int nTargetWidth = nWidth;
        int nTargetHeight = nHeight;
        if (nTargetWidth <= 0 && nTargetHeight <= 0) {
            nTargetWidth = bounds.outWidth;
            nTargetHeight = bounds.outHeight;
        } else if (nTargetWidth <= 0) {
            nTargetWidth = Math.max(1, bounds.outWidth * nTargetHeight / bounds.outHeight);
        } else if (nTargetHeight <= 0) {
            nTargetHeight = Math.max(1, bounds.outHeight * nTargetWidth / bounds.outWidth);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int nSample = 1;
        while ((bounds.outWidth / (nSample * 2)) >= nTargetWidth && (bounds.outHeight / (nSample * 2)) >= nTargetHeight)
            nSample *= 2;
        options.inSampleSize = nSample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null)
            return (T) fallback(context, nResFallback);
        if (bitmap.getWidth() != nTargetWidth || bitmap.getHeight() != nTargetHeight) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, nTargetWidth, nTargetHeight, true);
            if (scaled != bitmap)
                bitmap.recycle();
            bitmap = scaled;
        }
        return (T) new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Loads an image of the application folder at its own size, or the resource nResFallback.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Drawable> T loadExternalResFile(Context context, String sAppPath, String sFileName, int nResFallback) {
        File file = resolveFile(sAppPath, sFileName);
        if (file != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null)
                return (T) new BitmapDrawable(context.getResources(), bitmap);
        }
        return (T) fallback(context, nResFallback);
    }

    private static File resolveFile(String sBasePath, String sFilePath) {
        if (TextUtils.isEmpty(sFilePath))
            return null;
        File file = new File(sFilePath);
        if (!file.isAbsolute() && !TextUtils.isEmpty(sBasePath))
            file = new File(sBasePath, sFilePath);
        return file.isFile() ? file : null;
    }

    private static Drawable fallback(Context context, int nResFallback) {
        if (nResFallback == 0 || context == null)
            return null;
        return ContextCompat.getDrawable(context, nResFallback);
    }
}
