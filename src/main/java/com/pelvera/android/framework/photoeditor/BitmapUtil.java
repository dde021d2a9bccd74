package com.pelvera.android.framework.photoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Bitmap helpers of the photo editor.
 */
public final class BitmapUtil {

    private BitmapUtil() {
    }

    /**
     * A copy of the bitmap drawn over white, so transparent areas become white.
     */
    public static Bitmap removeTransparency(Bitmap source) {
        if (source == null)
            return null;
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, 0, 0, null);
        return result;
    }
}
