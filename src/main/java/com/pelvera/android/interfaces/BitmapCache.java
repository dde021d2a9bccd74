/*
 * Declares a bitmap cache whose entries are looked up by a local file or a URL together with a
 * maximum image size and a quality. It also has on and off switches and reports its size limit and
 * current size. Its static helpers build the string keys an implementation can store entries under
 * and compute a file's CRC32 checksum.
 */
package com.pelvera.android.interfaces;

import android.graphics.Bitmap;

import com.pelvera.android.utils.BitmapCachePeriodicCheckThread;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public interface BitmapCache
{
    public Bitmap get(final File file, final int maxImageSize, final int quality);
    public void add(final File file, final int maxImageSize, final int quality, final Bitmap bitmap);

    public Bitmap get(final URL url, final int maxImageSize, final int quality);
    public void add(final URL url, final int maxImageSize, final int quality, final Bitmap bitmap);

    public void remove(Bitmap bitmap);
    public void clear(final boolean recycle);
    public boolean isDisabled();
    public boolean isEnabled();
    public void enable();
    public void disable();

    /**
     * Each call creates and starts a separate thread bound to this cache.
     */
    public default void runPeriodicCheck()
    {
        new BitmapCachePeriodicCheckThread(this).start();
    }

    public void runCheck();
    public long getMaxCacheSize();
    public long getCurrentCacheSize();

    static String getFileKey(File file, int imageSize, int imageQuality)
    {
        // For a 5000-byte file /sdcard/a.png and size 256 the key is /sdcard/a.png_256X256_5000,
        // so a file rewritten to a different length misses its old entry.
        final String sizeSuffix = imageSize + "X" + imageSize;
        return file.getAbsolutePath() + "_" + sizeSuffix + "_" + file.length();
    }

    static String getUrlKey(URL url, int imageSize, int imageQuality)
    {
        final String sizeSuffix = imageSize + "X" + imageSize;
        // URL keys carry no length part, so an address keeps its key even if the remote content
        // changes.
        return url.toExternalForm() + "_" + sizeSuffix;
    }

    static String getFileChecksum(final File file)
    {
        FileInputStream in = null;
        CheckedInputStream check = null;

        try
        {
            CRC32 crc = new CRC32();
            in = new FileInputStream(file);
            check = new CheckedInputStream(in, crc);

            byte buf[] = new byte[128];
            // Reading to the end is what feeds every byte into the CRC32, and read returns -1 only
            // at end of stream.
            while(check.read(buf) >= 0) {}

            return String.valueOf(check.getChecksum().getValue());
        }
        catch (IOException e)
        {
            throw ExceptionUtils.throwUnchecked(e);
        }
        finally
        {
            Utils.closeSafely(check, in);
        }
    }
}
