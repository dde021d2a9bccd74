package com.pelvera.android.dniemanager.jpeg2000;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns the card's images into bitmaps.
 */
public final class Tools {

    private Tools() {
    }

    /**
     * Decodes the image with the platform decoders. Those read JPEG, PNG and similar formats;
     * JPEG 2000, which most cards use, is decoded only where the platform supports it, otherwise
     * an IOException says so.
     */
    public static Bitmap toBitmapFromJpeg2000(InputStream inputStream) throws IOException {
        if (inputStream == null)
            throw new IOException("No image data");

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int n;
        while ((n = inputStream.read(buffer)) != -1)
            out.write(buffer, 0, n);
        final byte[] data = out.toByteArray();

        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null)
            throw new IOException("Cannot decode the image: JPEG 2000 is not supported by this device's image decoders");
        return bitmap;
    }
}
