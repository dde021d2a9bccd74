/*
 * Single callback delivering a loaded Bitmap with its key and image string.
 */
package com.pelvera.android.framework.interfaces;

import android.graphics.Bitmap;

public interface OnImageLoadedListener {
	void onImageLoaded(String key, String image, Bitmap bm);
}
