/*
 * Callback interface that receives a Bitmap once it has been loaded.
 */
package com.pelvera.android.framework.photoeditor;

import android.graphics.Bitmap;

interface OnFilterImageChangedListener {
    void onBitmapLoaded(Bitmap bitmap);
}
