package com.pelvera.android.framework.views.picturemap.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Decodes the picture of a picture map from its uri.
 */
public interface ImageDecoder {
    Bitmap decode(Context context, Uri uri) throws Exception;
}
