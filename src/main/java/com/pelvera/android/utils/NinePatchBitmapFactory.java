package com.pelvera.android.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a NinePatchDrawable from a .9.png read as a plain bitmap, that is with its one pixel
 * border still in place: black pixels on the top and left edges mark the stretchable areas, on
 * the bottom and right edges the content padding.
 */
public class NinePatchBitmapFactory {
    private static final int NO_COLOR = 0x00000001;

    private NinePatchBitmapFactory() {
    }

    /**
     * The drawable for the bitmap; a bitmap too small to hold a border, or one without stretch
     * marks, gives a plain BitmapDrawable.
     */
    public static Drawable createNinePatchDrawable(Resources res, Bitmap bitmap) {
        if (bitmap == null)
            return null;
        final int nWidth = bitmap.getWidth();
        final int nHeight = bitmap.getHeight();
        if (nWidth < 3 || nHeight < 3)
            return new BitmapDrawable(res, bitmap);

        final List<int[]> lstX = getMarks(bitmap, true, 0);
        final List<int[]> lstY = getMarks(bitmap, false, 0);
        final Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, nWidth - 2, nHeight - 2);
        if (lstX.isEmpty() || lstY.isEmpty())
            return new BitmapDrawable(res, content);

        final Rect padding = new Rect();
        final List<int[]> lstPadX = getMarks(bitmap, true, nHeight - 1);
        final List<int[]> lstPadY = getMarks(bitmap, false, nWidth - 1);
        if (!lstPadX.isEmpty()) {
            padding.left = lstPadX.get(0)[0];
            padding.right = content.getWidth() - lstPadX.get(lstPadX.size() - 1)[1];
        }
        if (!lstPadY.isEmpty()) {
            padding.top = lstPadY.get(0)[0];
            padding.bottom = content.getHeight() - lstPadY.get(lstPadY.size() - 1)[1];
        }

        final byte[] chunk = buildChunk(lstX, lstY, padding);
        return new NinePatchDrawable(res, content, chunk, padding, null);
    }

    /**
     * Runs of black pixels along one edge of the border, as [start, end) in content coordinates.
     */
    private static List<int[]> getMarks(Bitmap bitmap, boolean bHorizontal, int nFixed) {
        final List<int[]> lstRuns = new ArrayList<>();
        final int nLength = (bHorizontal ? bitmap.getWidth() : bitmap.getHeight()) - 1;
        int nStart = -1;
        for (int i = 1; i < nLength; i++) {
            final int nPixel = bHorizontal ? bitmap.getPixel(i, nFixed) : bitmap.getPixel(nFixed, i);
            final boolean bMarked = Color.alpha(nPixel) == 255 && (nPixel & 0x00FFFFFF) == 0;
            if (bMarked && nStart < 0) {
                nStart = i - 1;
            } else if (!bMarked && nStart >= 0) {
                lstRuns.add(new int[]{nStart, i - 1});
                nStart = -1;
            }
        }
        if (nStart >= 0)
            lstRuns.add(new int[]{nStart, nLength - 1});
        return lstRuns;
    }

    /**
     * The serialized Res_png_9patch structure NinePatch expects.
     */
    private static byte[] buildChunk(List<int[]> lstX, List<int[]> lstY, Rect padding) {
        final int nXDivs = lstX.size() * 2;
        final int nYDivs = lstY.size() * 2;
        final int nColors = (nXDivs + 1) * (nYDivs + 1);
        final ByteBuffer buffer = ByteBuffer.allocate(32 + (nXDivs + nYDivs + nColors) * 4).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);
        buffer.put((byte) nXDivs);
        buffer.put((byte) nYDivs);
        buffer.put((byte) nColors);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(padding.left);
        buffer.putInt(padding.right);
        buffer.putInt(padding.top);
        buffer.putInt(padding.bottom);
        buffer.putInt(0);
        for (int[] run : lstX) {
            buffer.putInt(run[0]);
            buffer.putInt(run[1]);
        }
        for (int[] run : lstY) {
            buffer.putInt(run[0]);
            buffer.putInt(run[1]);
        }
        for (int i = 0; i < nColors; i++)
            buffer.putInt(NO_COLOR);
        return buffer.array();
    }
}
