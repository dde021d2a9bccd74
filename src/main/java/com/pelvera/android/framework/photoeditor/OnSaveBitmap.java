package com.pelvera.android.framework.photoeditor;

import android.graphics.Bitmap;

/**
 * Result of capturing the photo editor as a bitmap.
 */
public interface OnSaveBitmap {
    void onBitmapReady(Bitmap saveBitmap);

    void onFailure(Exception e);
}
