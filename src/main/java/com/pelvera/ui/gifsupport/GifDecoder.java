package com.pelvera.ui.gifsupport;

import android.graphics.Movie;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads GIF files, animated or not, into a Movie that can draw any instant of the animation.
 */
public class GifDecoder {

    /**
     * The file is not a GIF image the decoder can read.
     */
    public static class InvalidGifFile extends IOException {
        private static final long serialVersionUID = 1L;

        public InvalidGifFile(String sMessage) {
            super(sMessage);
        }

        public InvalidGifFile(String sMessage, Throwable cause) {
            super(sMessage, cause);
        }
    }

    private GifDecoder() {
    }

    /**
     * Decodes the file. Throws InvalidGifFile when it can not be read, lacks the GIF87a/GIF89a
     * signature or holds no image.
     */
    public static Movie decode(File file) throws InvalidGifFile {
        final byte[] data;
        try {
            data = readAll(file);
        } catch (IOException e) {
            throw new InvalidGifFile("Cannot read GIF file " + file.getAbsolutePath(), e);
        }
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F'
                || data[3] != '8' || (data[4] != '7' && data[4] != '9') || data[5] != 'a')
            throw new InvalidGifFile("Not a GIF file: " + file.getAbsolutePath());
        final Movie movie = Movie.decodeByteArray(data, 0, data.length);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0)
            throw new InvalidGifFile("Cannot decode GIF file " + file.getAbsolutePath());
        return movie;
    }

    private static byte[] readAll(File file) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, file.length()));
        final InputStream in = new FileInputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            int nRead;
            while ((nRead = in.read(buffer)) > 0)
                out.write(buffer, 0, nRead);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
