/*
 * Decodes, scales, rotates and recompresses images, and turns drawables into bitmaps. File and URL
 * picture lookups check the shared bitmapCache first. On a miss they decode through resizeBitmap,
 * which reads the bounds, picks a power-of-two inSampleSize and then scales to the exact target.
 * The resizeImageBy* entry points read the EXIF orientation, turn it into degrees through
 * ORIENTATION_VALUE, and compute a target size for the bitmap before it is rotated.
 * resizeAndRotateImage then decodes, rotates and writes a JPEG through saveBitmap. Size-capped
 * saving recompresses the destination file in passes of falling JPEG quality, and intermediate
 * bitmaps are recycled in finally blocks.
 */
package com.pelvera.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.exifinterface.media.ExifInterface;

import com.norsarix.ByteBufferList;
import com.norsarix.future.SimpleFutureWithErrorCheck;
import com.norsarix.http.AsyncHttpClient;
import com.norsarix.http.AsyncHttpGet;
import com.pelvera.android.interfaces.BitmapCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Holds only static members; the private constructor blocks instances, so every caller shares the
 * single bitmapCache below.
 */
public class PicturesUtils {

    // Lookup table indexed by the EXIF orientation tag value
    private static final int[] ORIENTATION_VALUE = new int[] {
            0,
            0,
            1,
            180,
            2,
            0,
            90,
            0,
            270,
            0,
            0,
            0,
            0
    };

    /**
     * Immutable width and height pair; the orientation code builds a new instance to swap axes
     * instead of changing an existing one.
     */
    public static class Size {
        private final int nWidth;
        private final int nHeight;

        public Size(int nWidth, int nHeight){
            this.nWidth = nWidth;
            this.nHeight = nHeight;
        }

        public int getWidth() {
            return nWidth;
        }

        public int getHeight() {
            return nHeight;
        }
    }

    /**
     * Shared by every getPicture overload and emptied through clearBitmapCache. Lookups and
     * inserts both pass the requested width and height, not the decoded size, so a later call with
     * the same arguments finds the entry.
     */
    private static final BitmapCache bitmapCache = new LruBitmapCache();

    private PicturesUtils()
    { }

    /**
     * Delegates to the File overload, so the same cache and sizing rules apply.
     */
    public static Bitmap getPicture(String pathName, int sizeWidth, int sizeHeight, boolean fullsize) {
        return getPicture(new File(pathName), sizeWidth, sizeHeight, fullsize);
    }

    /**
     * Tries the cache first, then picks one of three cases. Both sizes negative or fullsize set
     * decodes at native size. Both sizes positive scales to exactly that size, ignoring aspect
     * ratio. Any other mix derives one side from the other, keeping the source ratio. Example: a
     * 400x300 source with sizeWidth 200 and sizeHeight 0 takes the width branch, so rWidth = 0.5
     * and heightOut = 150, giving 200x150.
     */
    public static Bitmap getPicture(final File imgFile, int sizeWidth, int sizeHeight, boolean fullsize) {

        Bitmap cachedBitmap = bitmapCache.get(imgFile, sizeWidth, sizeHeight);
        if (cachedBitmap != null) return cachedBitmap;

        Bitmap myBitmap;
        // Both sizes negative means no target; the result is still cached under those same
        // negative sizes.
        if ((sizeWidth < 0 && sizeHeight < 0) || fullsize) {
            myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            if (myBitmap == null) {
                return null;
            }

            bitmapCache.add(imgFile, sizeWidth, sizeHeight, myBitmap);
            return myBitmap;
        }

        // Se ho tutte le misure rispetto l'img originale
        if (sizeWidth > 0 && sizeHeight > 0) {
            // resizeBitmap throws IllegalArgumentException when the file cannot be decoded, so
            // that error reaches the caller from this call.
            myBitmap = resizeBitmap(imgFile, sizeWidth, sizeHeight);

            if (myBitmap == null) {
                return null;
            }

            bitmapCache.add(imgFile, sizeWidth, sizeHeight, myBitmap);
            return myBitmap;
        }

        // Reached when at least one size is zero or negative but not both negative. This is a
        // bounds-only decode, so outWidth and outHeight give the source dimensions without
        // allocating pixels.
        BitmapFactory.Options bitmapParams = getBitmapParameters(imgFile);

        float rSize = 1;
        float rWidth = 1;

        int widthOut = sizeWidth;
        int heightOut = sizeHeight;

        // The larger requested side sets the ratio. Example: a 1000x500 source asked for 0x250
        // gets rSize = 250/500 = 0.5 and widthOut = 500, giving 500x250.
        if(sizeHeight > sizeWidth) {
            rSize = sizeHeight / (float) bitmapParams.outHeight;
            widthOut = (int) (bitmapParams.outWidth * rSize);
        }
        else {
            rWidth = sizeWidth / (float) bitmapParams.outWidth;
            heightOut = (int) (bitmapParams.outHeight * rWidth);
        }

        // Fallbacks for a side that came out non-positive. Example: a request of -1x0 on a 400x300
        // source takes the first branch with rSize 0, so widthOut is 0. widthOut retries as 400*0
        // and then falls back to 400, while heightOut becomes 300*1, ending at 400x300.
        if(widthOut <= 0)
        {
            widthOut = (int) (bitmapParams.outWidth * rSize);

            if(widthOut <= 0)
                widthOut = bitmapParams.outWidth;
        }

        if(heightOut <= 0)
        {
            heightOut = (int)(bitmapParams.outHeight * rWidth);

            if(heightOut <= 0)
                heightOut = bitmapParams.outHeight;
        }

        // Stored under the requested sizes rather than widthOut and heightOut, matching the key
        // used by the lookup at the top.
        myBitmap = resizeBitmap(imgFile, widthOut, heightOut);

        bitmapCache.add(imgFile, sizeWidth, sizeHeight, myBitmap);
        return myBitmap;
    }

    /**
     * Uses the same sizing as the cached File overload but never reads or writes the cache. Only
     * fullsize selects a native decode. Both sizes negative fall through to the derived-size path,
     * whose fallbacks end at the source dimensions.
     */
    public static Bitmap getPictureNoCache(final File imgFile, int sizeWidth, int sizeHeight, boolean fullsize) {

        if ((fullsize)) {
            return BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }

        // Se ho tutte le misure rispetto l'img originale
        if (sizeWidth > 0 && sizeHeight > 0) {
            return resizeBitmap(imgFile, sizeWidth, sizeHeight);
        }

        BitmapFactory.Options bitmapParams = getBitmapParameters(imgFile);

        float rSize = 1;
        float rWidth = 1;

        int widthOut = sizeWidth;
        int heightOut = sizeHeight;

        if(sizeHeight > sizeWidth) {
            rSize = sizeHeight / (float) bitmapParams.outHeight;
            widthOut = (int) (bitmapParams.outWidth * rSize);
        }
        else {
            rWidth = sizeWidth / (float) bitmapParams.outWidth;
            heightOut = (int) (bitmapParams.outHeight * rWidth);
        }

        // Each side first retries with its own ratio. Only after both retries do the checks below
        // fall back to the source dimension, which gives the same results as the nested form in
        // getPicture.
        if(widthOut <= 0)
            widthOut = (int)(bitmapParams.outWidth * rSize);

        if(heightOut <= 0)
            heightOut = (int) (bitmapParams.outHeight * rWidth);

        if(widthOut <= 0)
            widthOut = bitmapParams.outWidth;

        if(heightOut <= 0)
            heightOut = bitmapParams.outHeight;

        return resizeBitmap(imgFile, widthOut, heightOut);
    }

    /**
     * Blocks the calling thread until the download finishes or fails, then decodes and scales the
     * body to exactly sizeWidth x sizeHeight. Results are cached under the URL and the requested
     * sizes.
     */
    public static Bitmap getPicture(final URL mURL, int sizeWidth, int sizeHeight) throws IOException {

        // The external form is the request address, while the cache is keyed by the URL object
        // itself.
        String urlKey = mURL.toExternalForm();

        Bitmap cachedBitmap = bitmapCache.get(mURL, sizeWidth, sizeHeight);
        if (cachedBitmap != null) return cachedBitmap;

        AsyncHttpClient mClient = AsyncHttpClient.getDefaultInstance();

        byte[] data;
        AsyncHttpGet get = new AsyncHttpGet(urlKey);
        // The future is created first and passed as the callback, then setFuture links it to the
        // running request, so that get() below waits for the response.
        SimpleFutureWithErrorCheck<ByteBufferList> mF = new SimpleFutureWithErrorCheck<>();
        mF.setFuture(mClient.executeByteBufferList(get, mF));

        ByteBufferList list;
        try {
            list = mF.get();
        } catch (Exception e) {
            // Any exception from get() is handed to ExceptionUtils.throwUnchecked and the result
            // is thrown, instead of going through the declared IOException.
            throw ExceptionUtils.throwUnchecked(e);
        }
        data = list.getAllByteArray();

        // An empty body returns null, and nothing is cached.
        if(data.length <= 0)
            return null;

        // The requested sizes are passed on directly, without the derived-size handling of the
        // File overloads. Bytes that cannot be decoded throw IOException from
        // resizeBitmap(byte[]).
        Bitmap myBitmap = resizeBitmap(data, sizeWidth, sizeHeight);

        if (myBitmap == null)
            return null;

        bitmapCache.add(mURL, sizeWidth, sizeHeight, myBitmap);
        return myBitmap;
    }

    /**
     * Estimates decoded memory from the header bounds alone and compares it to maxSize. Example:
     * 2000x1500 gives 6,000,000, which passes a limit of 6,000,000 and fails 5,999,999. If the
     * bounds cannot be read, both are -1 and the product is 2. The header read consumes stream
     * bytes, so callers must reset the stream before reading it again.
     */
    private static boolean isSizeCorrect(InputStream inputStream, long maxSize) {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, opts);

        return (opts.outWidth * opts.outHeight * 2) <= maxSize; // 2 bytes per pixel
    }

    /**
     * Copies the file unchanged when it already fits in maxSize bytes; otherwise recompression
     * starts at quality 90.
     */
    public static void resizeImageBySize(File fileOriginal, File fileDestination, long maxSize) throws Exception {
        long actualSize = fileOriginal.length();
        // Don't resize if the image actual file size is less than max size
        if (actualSize <= maxSize) {
            Utils.copyFile(fileOriginal, fileDestination);
            return;
        }
        resizeImageBySize(fileOriginal, fileDestination, maxSize, 90);
    }

    /**
     * Decodes the whole image at full resolution and rewrites it as JPEG at the given quality. It
     * then recurses on the destination with quality lowered by 10 until the file length fits. Null
     * files return silently, and a non-positive maxSize copies the file without compressing it.
     */
    public static void resizeImageBySize(File fileOriginal, File fileDestination, long maxSize, int quality) throws Exception {

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        Bitmap bOriginal = null;

        try {
            if (fileOriginal == null || fileDestination == null) return;
            if (maxSize <= 0) {
                Utils.copyFile(fileOriginal, fileDestination);
                return;
            }

            // The stream is opened before the length check so the finally block closes it on every
            // return path. On recursive passes fileOriginal is the destination itself, and the
            // length check below is what ends the loop.
            inputStream = new FileInputStream(fileOriginal);

            //Check image original file size
            if (fileOriginal.length() <= maxSize) {
                Utils.copyFile(fileOriginal, fileDestination);
                return;
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1; //Inizialitation sampleSize
            // inPurgeable and inInputShareable are deprecated flags. With inSampleSize 1 the
            // pixels are never reduced, so the file shrinks only through JPEG quality, never
            // through dimensions.
            options.inPurgeable = true;
            options.inInputShareable = true;

            bOriginal = BitmapFactory.decodeStream(inputStream, null, options);
            if (bOriginal == null)
                throw new IOException("resizeImageBySize(): Cannot decode image input stream");

            // Writes the recompressed JPEG to fileDestination, so fileOriginal is never changed
            // unless it is the same file.
            fileOutputStream = new FileOutputStream(fileDestination);
            bOriginal.compress(Bitmap.CompressFormat.JPEG, quality, fileOutputStream);
        } finally {
            // Recycling and closing happen before the recursion below, so the next pass starts
            // with this bitmap already freed.
            recycleBitmapSafely(bOriginal);
            bOriginal = null;

            Utils.closeSafely(inputStream, fileOutputStream);
        }

        // Runs after the finally block so the output stream is closed and the next pass sees the
        // written file's new length; that pass checks and recompresses fileDestination. Quality
        // drops by 10 per pass (90, 80, 70, ...). Bitmap.compress accepts only 0 to 100, so the
        // loop ends either when the file fits or when compress rejects the quality.
        resizeImageBySize(fileDestination, fileDestination, maxSize, (quality - 10)); //reduce 'quality' by 10
    }

    /**
     * Scales to a fixed maxWidth x maxHeight box, measured after rotation, without keeping the
     * aspect ratio. For a 90 or 270 degree orientation the target axes are swapped before
     * decoding. Example: a box of 800x600 with a ROTATE_90 tag decodes to 600x800, and rotation
     * then yields 800x600.
     */
    public static void resizeImageByWidthAndHeight(final File fileOriginal, final File fileDestination, final int maxWidth, final int maxHeight, final int quality) throws Exception {
        final ExifInterface exifInterface = readExifInterface(fileOriginal);

        int orientationDegree = 0;
        if (exifInterface != null) {
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Tags outside 1..12 map to 0 degrees, as does the normal tag, so resizeAndRotateImage
            // skips rotation for them.
            orientationDegree = (orientation > 0 && orientation < ORIENTATION_VALUE.length) ? ORIENTATION_VALUE[orientation] : 0;
        }

        final Size fixedSize = getSizeByWidthAndHeight(maxWidth, maxHeight, orientationDegree);
        final int targetWidth = fixedSize.getWidth();
        final int targetHeight = fixedSize.getHeight();

        Utils.DebugLog("XOneAndroidFramework", "resizeImageByWidthAndHeight():\n"
                + "Target width: " + targetWidth + "\n"
                + "Target height: " + targetHeight + "\n"
                + "Orientation: " + orientationDegree);

        resizeAndRotateImage(fileOriginal, fileDestination, orientationDegree, targetWidth, targetHeight, quality);
    }

    /**
     * Same steps as the File overload, but the EXIF data and pixels are read from an in-memory
     * encoded image.
     */
    public static void resizeImageByWidthAndHeight(final byte[] fileOriginal, final File fileDestination, final int maxWidth, final int maxHeight, final int quality) throws Exception {
        final ExifInterface exifInterface = readExifInterface(fileOriginal);

        int orientationDegree = 0;
        if (exifInterface != null) {
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            orientationDegree = (orientation > 0 && orientation < ORIENTATION_VALUE.length) ? ORIENTATION_VALUE[orientation] : 0;
        }

        final Size fixedSize = getSizeByWidthAndHeight(maxWidth, maxHeight, orientationDegree);
        final int targetWidth = fixedSize.getWidth();
        final int targetHeight = fixedSize.getHeight();

        Utils.DebugLog("XOneAndroidFramework", "resizeImageByWidthAndHeight():\n"
                + "Target width: " + targetWidth + "\n"
                + "Target height: " + targetHeight + "\n"
                + "Orientation: " + orientationDegree);

        resizeAndRotateImage(fileOriginal, fileDestination, orientationDegree, targetWidth, targetHeight, quality);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions, divided by it, at or
     * above the request. Example: a 4000x3000 source asked for 1000x750 has halves of 2000x1500.
     * Factors 1 and 2 pass, so the value reaches 4, and 1500/4 = 375 < 750 stops the loop. The
     * result is 4, which decodes to exactly 1000x750. A source already within the request returns
     * 1.
     */
    public static int getInSampleSizeValue(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        if (srcHeight > reqHeight || srcWidth > reqWidth) {

            final int halfHeight = srcHeight / 2;
            final int halfWidth = srcWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes and scales to exactly dWidth x dHeight, rotates when orientation is 90 or more, then
     * writes a JPEG at quality. Non-positive target sizes throw before any decoding. bResized and
     * bRotated can be the same object. recycleBitmapSafely skips bitmaps that are already
     * recycled, so the nested finally blocks free each one without error.
     */
    private static void resizeAndRotateImage(@NonNull final File fileOriginal, @NonNull final File fileDestination, final int orientation, final int dWidth, final int dHeight, final int quality) throws IOException {

        if(dWidth <= 0)
            throw new IllegalArgumentException("resizeAndRotateImage(): Width must not be <= 0");

        if(dHeight <= 0)
            throw new IllegalArgumentException("resizeAndRotateImage(): Height must not be <= 0");

        Bitmap bResized = null;
        Bitmap bRotated = null;
        try
        {
            bResized = resizeBitmap(fileOriginal, dWidth, dHeight);

            if (bResized == null)
                throw new NullPointerException("resizeAndRotateImage(): Cannot obtain resized bitmap.\n" + "Target width: " + dWidth + "\nTarget height: " + dHeight);
            else
            {
                // Angles below 90 skip rotation, and the resized bitmap itself is saved.
                if(orientation >= 90)
                {
                    bRotated = rotateBitmap(bResized, orientation);
                    // Once the rotated copy exists, the scaled source is freed at once, so the
                    // outer finally finds it already recycled.
                    recycleBitmapSafely(bResized);
                }
                else
                    bRotated = bResized;

                if(bRotated == null)
                {
                    throw new NullPointerException("resizeAndRotateImage(): Cannot obtain rotated bitmap.\n" + "Orientation: " + orientation);
                }
                else
                {
                    try
                    {
                        saveBitmap(fileDestination, bRotated, quality);
                    }
                    finally
                    {
                        recycleBitmapSafely(bRotated);
                    }
                }
            }
        }
        finally
        {
            recycleBitmapSafely(bResized);
        }
    }

    /**
     * Same checks, order and recycling as the File version. Bytes that cannot be decoded throw
     * IOException from resizeBitmap(byte[]) instead of IllegalArgumentException.
     */
    private static void resizeAndRotateImage(@NonNull final byte[] fileOriginal, @NonNull final File fileDestination, final int orientation, final int dWidth, final int dHeight, final int quality) throws IOException {

        if(dWidth <= 0)
            throw new IllegalArgumentException("resizeAndRotateImage(): Width must not be <= 0");

        if(dHeight <= 0)
            throw new IllegalArgumentException("resizeAndRotateImage(): Height must not be <= 0");

        Bitmap bResized = null;
        Bitmap bRotated = null;
        try
        {
            bResized = resizeBitmap(fileOriginal, dWidth, dHeight);

            if (bResized == null)
            {
                throw new NullPointerException("resizeAndRotateImage(): Cannot obtain resized bitmap.\n" + "Target width: " + dWidth + "\nTarget height: " + dHeight);
            }
            else
            {
                if(orientation >= 90)
                {
                    bRotated = rotateBitmap(bResized, orientation);
                    recycleBitmapSafely(bResized);
                }
                else
                    bRotated = bResized;

                if(bRotated == null)
                {
                    throw new NullPointerException("resizeAndRotateImage(): Cannot obtain rotated bitmap.\n" + "Orientation: " + orientation);
                }
                else
                {
                    try
                    {
                        saveBitmap(fileDestination, bRotated, quality);
                    }
                    finally
                    {
                        recycleBitmapSafely(bRotated);
                    }
                }
            }
        }
        finally
        {
            recycleBitmapSafely(bResized);
        }
    }

    /**
     * Decodes in two passes. The first reads bounds only. The second is a subsampled decode that
     * stays at least as large as the target, which is then scaled exactly with filtering. Example:
     * a 4000x3000 file asked for 1000x700 gets inSampleSize 4, decodes to 1000x750 and is scaled
     * to 1000x700. A file that cannot be decoded throws IllegalArgumentException rather than
     * returning null.
     */
    private static Bitmap resizeBitmap(@NonNull File fileOriginal, int dWidth, int dHeight) {
        final BitmapFactory.Options options = getBitmapParameters(fileOriginal);

        options.inSampleSize = getInSampleSizeValue(options.outWidth, options.outHeight, dWidth, dHeight);
        options.inJustDecodeBounds = false;

        final Bitmap bitmapResult = BitmapFactory.decodeFile(fileOriginal.getAbsolutePath(), options);

        if (bitmapResult == null)
        {
            throw new IllegalArgumentException("resizeBitmap(): Cannot decode image input stream");
        }
        else if (bitmapResult.getWidth() != dWidth || bitmapResult.getHeight() != dHeight)
        {
            // The sizes differ here, so the scaled result is a separate bitmap, and the finally
            // block recycles the intermediate decode once that copy exists.
            try
            {
                return Bitmap.createScaledBitmap(bitmapResult, dWidth, dHeight, true);
            }
            finally
            {
                recycleBitmapSafely(bitmapResult);
            }
        }
        else
            return bitmapResult;
    }

    /**
     * Scales an in-memory bitmap to exact dimensions. When the size differs, the input is recycled
     * and the caller must not use it afterwards. When it already matches, the same object is
     * returned untouched.
     */
    public static Bitmap resizeBitmap(@NonNull final Bitmap bOriginal, int dWidth, int dHeight) {

        if(bOriginal == null)
            throw new IllegalArgumentException("resizeBitmap(): Bitmap argument cannot be null");

        if (bOriginal.getWidth() != dWidth || bOriginal.getHeight() != dHeight)
        {
            try
            {
                return Bitmap.createScaledBitmap(bOriginal, dWidth, dHeight, true);
            }
            finally
            {
                recycleBitmapSafely(bOriginal);
            }
        }
        else
            return bOriginal;
    }

    /**
     * Same steps as the File overload, over an encoded byte array; a decode failure throws
     * IOException.
     */
    public static Bitmap resizeBitmap(@NonNull final byte[] fileOriginal, int dWidth, int dHeight) throws IOException {
        final BitmapFactory.Options options = getBitmapParameters(fileOriginal);

        options.inSampleSize = getInSampleSizeValue(options.outWidth, options.outHeight, dWidth, dHeight);
        options.inJustDecodeBounds = false;

        final Bitmap bitmapResult = BitmapFactory.decodeByteArray(fileOriginal, 0, fileOriginal.length, options);

        if (bitmapResult == null)
        {
            throw new IOException("resizeBitmap(): Cannot decode image input stream");
        }
        else if (bitmapResult.getWidth() != dWidth || bitmapResult.getHeight() != dHeight)
        {
            try
            {
                return Bitmap.createScaledBitmap(bitmapResult, dWidth, dHeight, true);
            }
            finally
            {
                recycleBitmapSafely(bitmapResult);
            }
        }
        else
            return bitmapResult;
    }

    /**
     * Overwrites the file in place with its pixels rotated by angle, saved as JPEG at quality 100
     * whatever the original format. A FileNotFoundException while saving is rethrown through
     * ExceptionUtils.throwUnchecked, and both bitmaps are recycled in finally blocks.
     */
    public static void rotateFile(File file, int angle) {
        Bitmap bOriginal = BitmapFactory.decodeFile(file.getAbsolutePath());

        try {
            Bitmap bRotate = rotateBitmap(bOriginal, angle);

            try {
                saveBitmap(file, bRotate, 100);
            } finally {
                Utils.recycleBitmapSafely(bRotate);
            }
        } catch (FileNotFoundException e) {
            throw ExceptionUtils.throwUnchecked(e);
        } finally {
            Utils.recycleBitmapSafely(bOriginal);
        }
    }

    /**
     * Returns a filtered bitmap rotated by angle degrees. At 90 or 270 the width and height swap,
     * so 600x800 becomes 800x600. The source is not recycled here; the caller frees it.
     */
    public static Bitmap rotateBitmap(@NonNull Bitmap bOriginal, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(bOriginal, 0, 0, bOriginal.getWidth(), bOriginal.getHeight(), matrix, true);
    }

    /**
     * Creates any missing parent directories, then writes the bitmap as JPEG at quality, replacing
     * an existing file. A failed mkdirs is reported as FileNotFoundException, and the stream is
     * closed even if compress throws.
     */
    private static void saveBitmap(@NonNull File fileDestination, Bitmap bResized, int quality) throws FileNotFoundException {
        File parentFile =  fileDestination.getParentFile();
        if(parentFile != null)
        {
            if(!parentFile.exists() && !parentFile.mkdirs())
                throw new FileNotFoundException("saveBitmap(): Cannot create parent directory " + fileDestination.getAbsolutePath());
        }

        FileOutputStream fos = new FileOutputStream(fileDestination);
        try
        {
            bResized.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        }
        finally
        {
            Utils.closeSafely(fos);
        }
    }

    /**
     * Scales so that the upright width equals width, keeping the aspect ratio, then rotates and
     * saves. It returns the height of the target before rotation. Example: an unrotated 4000x3000
     * file with width 600 becomes 600x450 and returns 450. The same file tagged ROTATE_90 is
     * upright 3000x4000, decodes to 800x600 before rotation and returns 600.
     */
    public static int resizeImageByWidth(@NonNull final File fileOriginal, @NonNull final File fileDestination, final int width, final int quality) throws IOException {

        Size originalSize = PicturesUtils.getOriginalSize(fileOriginal);

        final ExifInterface exifInterface = readExifInterface(fileOriginal);

        int orientationDegree = 0;
        if (exifInterface != null) {
            int orientationEXIF = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            //Swap dimensions so that they are correctly calculated
            if(orientationEXIF == ExifInterface.ORIENTATION_ROTATE_90 || orientationEXIF == ExifInterface.ORIENTATION_ROTATE_270)
               originalSize = new Size(originalSize.getHeight(), originalSize.getWidth());

            orientationDegree = (orientationEXIF > 0 && orientationEXIF < ORIENTATION_VALUE.length) ? ORIENTATION_VALUE[orientationEXIF] : 0;
        }

        // Integer division truncates. 600*3000/4000 is exactly 450, while 600*3001/4000 also gives
        // 450.
        final Size fixedSize = PicturesUtils.getProportionalSizeByWidth(originalSize.getWidth(), originalSize.getHeight(), width, orientationDegree);
        final int targetWidth = fixedSize.getWidth();
        final int targetHeight = fixedSize.getHeight();

        Utils.DebugLog("XOneAndroidFramework", "resizeImageByWidth()"
                + ", target width: " + targetWidth
                + ", target height: " + targetHeight);

        resizeAndRotateImage(fileOriginal, fileDestination, orientationDegree, targetWidth, targetHeight, quality);

        return targetHeight;
    }

    /**
     * Byte-array version with the same orientation handling, sizing and return value.
     */
    public static int resizeImageByWidth(@NonNull final byte[] fileOriginal, @NonNull final File fileDestination, final int width, final int quality) throws IOException {

        Size originalSize = PicturesUtils.getOriginalSize(fileOriginal);

        final ExifInterface exifInterface = readExifInterface(fileOriginal);

        int orientationDegree = 0;
        if (exifInterface != null) {
            int orientationEXIF = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            //Swap dimensions so that they are correctly calculated
            if(orientationEXIF == ExifInterface.ORIENTATION_ROTATE_90 || orientationEXIF == ExifInterface.ORIENTATION_ROTATE_270)
                originalSize = new Size(originalSize.getHeight(), originalSize.getWidth());

            orientationDegree = (orientationEXIF > 0 && orientationEXIF < ORIENTATION_VALUE.length) ? ORIENTATION_VALUE[orientationEXIF] : 0;
        }

        final Size fixedSize = PicturesUtils.getProportionalSizeByWidth(originalSize.getWidth(), originalSize.getHeight(), width, orientationDegree);
        final int targetWidth = fixedSize.getWidth();
        final int targetHeight = fixedSize.getHeight();

        Utils.DebugLog("XOneAndroidFramework", "resizeImageByWidth()"
                + ", target width: " + targetWidth
                + ", target height: " + targetHeight);

        resizeAndRotateImage(fileOriginal, fileDestination, orientationDegree, targetWidth, targetHeight, quality);

        return targetHeight;
    }

    /**
     * Height-driven mirror of resizeImageByWidth, returning the target width before rotation.
     * Example: an unrotated 4000x3000 file with height 600 becomes 800x600 and returns 800. The
     * same file tagged ROTATE_270 is upright 3000x4000, decodes to 600x450 before rotation and
     * returns 600.
     */
    public static int resizeImageByHeight(@NonNull final File fileOriginal, @NonNull final File fileDestination, final int height, final int quality) throws IOException {

        Size originalSize = PicturesUtils.getOriginalSize(fileOriginal);

        final ExifInterface exifInterface = readExifInterface(fileOriginal);

        int orientationDegree = 0;
        if (exifInterface != null) {
            int orientationEXIF = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            //Swap dimensions so that they are correctly calculated
            if(orientationEXIF == ExifInterface.ORIENTATION_ROTATE_90 || orientationEXIF == ExifInterface.ORIENTATION_ROTATE_270)
                originalSize = new Size(originalSize.getHeight(), originalSize.getWidth());

            orientationDegree = (orientationEXIF > 0 && orientationEXIF < ORIENTATION_VALUE.length) ? ORIENTATION_VALUE[orientationEXIF] : 0;
        }

        final Size fixedSize = PicturesUtils.getProportionalSizeByHeight(originalSize.getWidth(), originalSize.getHeight(), height, orientationDegree);
        final int targetWidth = fixedSize.getWidth();
        final int targetHeight = fixedSize.getHeight();

        Utils.DebugLog("XOneAndroidFramework", "resizeImageByHeight()"
                + ", target width: " + targetWidth
                + ", target height: " + targetHeight);

        resizeAndRotateImage(fileOriginal, fileDestination, orientationDegree, targetWidth, targetHeight, quality);

        return targetWidth;
    }

    public static int resizeImageByHeight(@NonNull final byte[] fileOriginal, @NonNull final File fileDestination, final int height, final int quality) throws IOException {

        Size originalSize = PicturesUtils.getOriginalSize(fileOriginal);

        final ExifInterface exifInterface = readExifInterface(fileOriginal);

        int orientationDegree = 0;
        if (exifInterface != null) {
            int orientationEXIF = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            //Swap dimensions so that they are correctly calculated
            if(orientationEXIF == ExifInterface.ORIENTATION_ROTATE_90 || orientationEXIF == ExifInterface.ORIENTATION_ROTATE_270)
                originalSize = new Size(originalSize.getHeight(), originalSize.getWidth());

            orientationDegree = (orientationEXIF > 0 && orientationEXIF < ORIENTATION_VALUE.length) ? ORIENTATION_VALUE[orientationEXIF] : 0;
        }

        final Size fixedSize = PicturesUtils.getProportionalSizeByHeight(originalSize.getWidth(), originalSize.getHeight(), height, orientationDegree);
        final int targetWidth = fixedSize.getWidth();
        final int targetHeight = fixedSize.getHeight();

        Utils.DebugLog("XOneAndroidFramework", "resizeImageByHeight()"
                + ", target width: " + targetWidth
                + ", target height: " + targetHeight);

        resizeAndRotateImage(fileOriginal, fileDestination, orientationDegree, targetWidth, targetHeight, quality);

        return targetWidth;
    }

    /**
     * Starts the stream-based size cap at quality 90.
     */
    public static void resizeImageBySize(InputStream inputStream, File destinationFile, long maxSize) throws Exception {
        resizeImageBySize(inputStream, destinationFile, maxSize, 90);
    }

    /**
     * The first test is the estimated decoded size from isSizeCorrect, not the encoded byte count,
     * so a stream whose width*height*2 fits maxSize is copied as is. Otherwise the whole stream is
     * decoded and written as JPEG. Further passes are handed to the File overload, which compares
     * the file length instead.
     */
    private static void resizeImageBySize(InputStream inputStream, File destinationFile, long maxSize, int quality) throws Exception {
        Bitmap bOriginal = null;

        try {
            if (inputStream == null || destinationFile == null)
                return;

            if (maxSize <= 0) {
                Utils.copyMediaFile(inputStream, destinationFile);
                return;
            }

            //Check estimated decoded bitmap size
            if (!inputStream.markSupported())
                inputStream = new BufferedInputStream(inputStream);
            // A limit of Integer.MAX_VALUE keeps the mark valid however much header the decoder
            // reads. The BufferedInputStream wrapper, added when the stream lacks mark support,
            // makes reset possible.
            inputStream.mark(Integer.MAX_VALUE);
            if (isSizeCorrect(inputStream, maxSize) == true) {
                // Rewinds so the copy starts at the first byte of the image rather than after the
                // header.
                inputStream.reset();
                Utils.copyMediaFile(inputStream, destinationFile);
            } else {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1; //Inizialitation sampleSize
                options.inPurgeable = true;
                options.inInputShareable = true;

                // Back to the mark set before isSizeCorrect read the header.
                inputStream.reset();

                bOriginal = BitmapFactory.decodeStream(inputStream, null, options);
                if (bOriginal == null)
                    throw new IOException("resizeImageBySize(): Cannot decode bitmap");

                // Closed in the finally block before the recursive pass reopens this file for
                // reading.
                FileOutputStream fos = new FileOutputStream(destinationFile);
                try
                {
                    bOriginal.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                }
                finally
                {
                    Utils.closeSafely(fos);
                }

                // The input's estimate cannot shrink, so the next passes check and recompress
                // the written file, as the File overload does.
                resizeImageBySize(destinationFile, destinationFile, maxSize, (quality - 10));
            }
        } finally {
            // Runs only after the recursive call returns, so this decoded bitmap stays allocated
            // through all later passes.
            recycleBitmapSafely(bOriginal);
        }
    }

    /**
     * Reads only the header bounds. An unreadable image gives -1x-1 rather than an exception,
     * while a missing file throws FileNotFoundException.
     */
    public static Size getOriginalSize(@NonNull File fileBitmap) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(fileBitmap);
        try
        {
            BitmapFactory.Options bitmapParams = new BitmapFactory.Options();
            bitmapParams.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(fis, null, bitmapParams);
            return new Size(bitmapParams.outWidth, bitmapParams.outHeight);
        }
        finally
        {
            Utils.closeSafely(fis);
        }
    }

    /**
     * Byte-array counterpart; bytes that cannot be decoded likewise yield -1x-1.
     */
    public static Size getOriginalSize(@NonNull byte[] fileBytes) {
        ByteArrayInputStream bais = new ByteArrayInputStream(fileBytes);
        try
        {
            BitmapFactory.Options bitmapParams = new BitmapFactory.Options();
            bitmapParams.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(bais, null, bitmapParams);
            return new Size(bitmapParams.outWidth, bitmapParams.outHeight);
        }
        finally
        {
            Utils.closeSafely(bais);
        }
    }

    /**
     * Prints the stack trace and returns null on IOException, which callers treat as 0 degrees
     * with no axis swap.
     */
    public static ExifInterface readExifInterface(@NonNull File fileBitmap) {

        try {
            return new ExifInterface(fileBitmap.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Byte-array counterpart with the same null-on-failure result; the stream is closed in
     * finally.
     */
    public static ExifInterface readExifInterface(@NonNull byte[] fileBytes) {
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(fileBytes);
            return new ExifInterface(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null)
                Utils.closeSafely(inputStream);
        }
    }

    /**
     * Swaps the box for 90 or 270 so that it describes the bitmap before rotation. Example:
     * 800x600 with 270 gives 600x800.
     */
    private static Size getSizeByWidthAndHeight(int width, int height, int orientation)
    {
        if(orientation == 90 || orientation == 270)
            return new Size(height, width);
        else
            return new Size(width, height);
    }

    // The returned size applies to the bitmap before it is rotated
    private static Size getProportionalSizeByWidth(int width, int height, int maxWidth, int orientation)
    {
        // width and height are the upright dimensions. For 90 or 270 the pre-rotation width takes
        // the derived value, e.g. upright 3000x4000 with maxWidth 600 gives 800x600. Unrotated
        // 4000x3000 gives 600x450. A width of 0 makes the integer division throw
        // ArithmeticException.
        int dWidth;
        int dHeight;

        if(orientation == 90 || orientation == 270)
        {
            dWidth = (maxWidth * height) / width;
            dHeight = maxWidth;
        }
        else
        {
            dWidth = maxWidth;
            dHeight = (maxWidth * height) / width;
        }

        return new Size(dWidth, dHeight);
    }

    // The returned size applies to the bitmap before it is rotated
    private static Size getProportionalSizeByHeight(int width, int height, int maxHeight, int orientation)
    {
        // Mirror of the width version. Upright 3000x4000 with maxHeight 600 and 270 degrees gives
        // 600x450 before rotation, and unrotated 4000x3000 gives 800x600. A height of 0 throws
        // ArithmeticException.
        int dWidth;
        int dHeight;

        if(orientation == 90 || orientation == 270)
        {
            dWidth = maxHeight;
            dHeight = (width * maxHeight) / height;
        }
        else
        {
            dWidth = (width * maxHeight) / height;
            dHeight = maxHeight;
        }

        return new Size(dWidth, dHeight);
    }

    /**
     * Skips null and already recycled bitmaps, so nested finally blocks can call it on the same
     * bitmap more than once.
     */
    public static void recycleBitmapSafely(Bitmap bitmapToRecycle)
    {
        if(bitmapToRecycle == null)
            return;

        if(!bitmapToRecycle.isRecycled())
            bitmapToRecycle.recycle();
    }

    /**
     * Recycles each live bitmap and sets its array slot to null; slots holding null or recycled
     * bitmaps are left as they are. A call with one Bitmap argument resolves to the single-bitmap
     * overload above instead.
     */
    public static void recycleBitmapSafely(Bitmap... bitmapsToRecycle)
    {
        if (bitmapsToRecycle == null) return;
        if (bitmapsToRecycle.length <= 0) return;

        for (int i = 0; i < bitmapsToRecycle.length; i++) {
            Bitmap bitmap = bitmapsToRecycle[i];

            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmapsToRecycle[i] = null;
            }
        }
    }

    /**
     * Uses the derived-size rule from getPicture, applied to a decoded bitmap's dimensions.
     * Example: a 400x300 bitmap with request 0x150 gets rWidth 0.5 and returns 200x150. A 0x0
     * request falls back to the bitmap's own 400x300.
     */
    public static Size getProportionalSize(Bitmap bOriginal, int sizeWidth, int sizeHeight)
    {
        float rWidth = 1;
        float rHeight = 1;

        int widthOut = sizeWidth;
        int heightOut = sizeHeight;

        if(sizeHeight > sizeWidth) {
            rWidth = sizeHeight / (float) bOriginal.getHeight();
            widthOut = (int) (bOriginal.getWidth() * rWidth);
        }
        else {
            rHeight = sizeWidth / (float) bOriginal.getWidth();
            heightOut = (int) (bOriginal.getHeight() * rHeight);
        }

        if(widthOut <= 0)
            widthOut = (int)(bOriginal.getWidth() * rWidth);

        if(heightOut <= 0)
            heightOut = (int) (bOriginal.getHeight() * rHeight);

        //If contextual size for some reason is still <= 0 r rely on the original size.
        if(widthOut <= 0)
            widthOut = bOriginal.getWidth();

        if(heightOut <= 0)
            heightOut = bOriginal.getHeight();

        return new Size(widthOut, heightOut);
    }

    /**
     * Returns options holding only the bounds. resizeBitmap clears inJustDecodeBounds before
     * reusing them for the pixel decode, and any other caller must do the same.
     */
    private static BitmapFactory.Options getBitmapParameters(@NonNull File bitmapFile) {
        final BitmapFactory.Options bitmapParams = new BitmapFactory.Options();
        bitmapParams.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(bitmapFile.getAbsolutePath(), bitmapParams);
        return bitmapParams;
    }

    /**
     * Byte-array counterpart; reads the bounds without allocating pixels.
     */
    private static BitmapFactory.Options getBitmapParameters(@NonNull  byte[] bitmapBytes) {
        final BitmapFactory.Options bitmapParams = new BitmapFactory.Options();
        bitmapParams.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length, bitmapParams);
        return bitmapParams;
    }

    /*
     * Checks the MIME type of the extension first, then tries to decode the image bounds
     */
    public static boolean isImageFile(File file)
    {
        // Returns true without opening the file when the extension's MIME type contains "image".
        // Otherwise a bounds decode decides, and neither dimension may be -1.
        final String filePath = file.getAbsolutePath();
        final String extension = Utils.getFileExtension(filePath);

        if (!TextUtils.isEmpty(extension)) {
            final MimeTypeMap myMime = MimeTypeMap.getSingleton();
            final String mimetype = myMime.getMimeTypeFromExtension(extension);

            if (!TextUtils.isEmpty(mimetype) && mimetype.contains("image"))
                return true;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, options);
        return !(options.outWidth == -1 || options.outHeight == -1);
    }

    /**
     * Renders the resource drawable at its intrinsic size into a new ARGB_8888 bitmap, returning
     * null when no drawable is found. A drawable with no intrinsic size reports -1, which
     * createBitmap rejects, because this overload has no default sizes.
     */
    public static Bitmap toBitmap(final Context context, final int resId)
    {
        Drawable mapMarker = ContextCompat.getDrawable(context, resId);
        if (mapMarker == null) return null;

        // Below Lollipop the drawable is wrapped and mutated, so setBounds here does not change
        // state shared with other users of the same resource.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            mapMarker = DrawableCompat.wrap(mapMarker).mutate();

        final Bitmap bitmap = Bitmap.createBitmap(mapMarker.getIntrinsicWidth(), mapMarker.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);
        mapMarker.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        mapMarker.draw(canvas);

        return bitmap;
    }

    public static Bitmap toBitmap(Drawable d) {
        return toBitmap(d, 0, 0);
    }

    /**
     * A BitmapDrawable returns a mutable copy of its bitmap, and the default sizes are ignored.
     * Other drawables render at their intrinsic size, falling back per axis to defaultWidth and
     * defaultHeight. toBitmap(Drawable) passes 0x0, so a drawable without an intrinsic size
     * reaches createBitmap with 0.
     */
    public static Bitmap toBitmap(Drawable d, int defaultWidth, int defaultHeight) {
        if (d == null) return null;

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            d = DrawableCompat.wrap(d).mutate();

        if (d instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            return bitmap.copy(bitmap.getConfig(), true); // Sul canvas potrei utilizzare delle immagini scattate, dunque le devo rendere mutable
        }

        int intrinsicWidth = d.getIntrinsicWidth();
        int intrinsicHeight = d.getIntrinsicHeight();

        // getIntrinsicWidth
        // getIntrinsicHeight in some drawable situation can return -1
        // we use default values in this case -1 is returned
        if (intrinsicWidth <= 0)
            intrinsicWidth = defaultWidth;

        if (intrinsicHeight <= 0)
            intrinsicHeight = defaultHeight;

        final Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);

        return bitmap;
    }

    /**
     * Maps the last extension in the name, ignoring case. jpg and jpeg give JPEG, webp gives WEBP
     * on API 14 or later, and anything else, including no dot, gives PNG. Example: photo.JPG gives
     * JPEG, archive.tar gives PNG.
     */
    public static Bitmap.CompressFormat getTargetImageExtension(File sourceFile) {
        final String originalName = sourceFile.getName();
        final int idx = originalName.lastIndexOf(".");

        // If dot not found, return immediately
        if (idx == -1) return Bitmap.CompressFormat.PNG;

        // substring keeps the dot, so a name ending in a dot yields ".", which matches no suffix
        // and falls through to PNG.
        final String extension = originalName.substring(idx).trim();
        if (TextUtils.isEmpty(extension)) return Bitmap.CompressFormat.PNG;

        final String lowerCase = extension.toLowerCase(Locale.US);
        if (lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg"))
            return Bitmap.CompressFormat.JPEG;

        else if (lowerCase.endsWith(".png"))
            return Bitmap.CompressFormat.PNG;

        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && lowerCase.endsWith(".webp"))
                return Bitmap.CompressFormat.WEBP;
            else
                return Bitmap.CompressFormat.PNG;
        }
    }

    /**
     * Returns the allocation size on KitKat or later, which can exceed the pixel data when a
     * reused bitmap is reconfigured smaller. Older versions use getByteCount, then rows times
     * height. A null or recycled bitmap counts as 0.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return bitmap.getAllocationByteCount();

        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            return bitmap.getByteCount();

        else
            return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Forwards to the shared cache; the flag is passed through unchanged.
     */
    public static void clearBitmapCache(boolean clearVirtualCache) {
        bitmapCache.clear(clearVirtualCache);
    }

    /**
     * Produces a centred crop of exactly width x height and returns null for a null source. When
     * recycle is set, the source is recycled once a different bitmap replaces it.
     */
    public static Bitmap extractThumbnail(Bitmap source, int width, int height, boolean recycle) {
        if (source == null) return null;

        float scalePercent;
        if (source.getWidth() < source.getHeight())
            scalePercent = width / (float) source.getWidth();
        else
            scalePercent = height / (float)source.getHeight();

        final Matrix bitmapMatrix = new Matrix();
        bitmapMatrix.setScale(scalePercent, scalePercent);

        return extractThumbnail(bitmapMatrix, source, width, height, recycle);
    }

    private static Bitmap extractThumbnail(Matrix matrix, Bitmap source, int width, int height, boolean recycle) {
        float bw = source.getWidth();
        float bh = source.getHeight();

        float dw = width;
        float dh = height;

        float scalePercent;
        // Picks the scale that makes the image cover the box, so a source wider than the box is
        // scaled by height and trimmed at the sides. Example: 800x400 into 200x200 has ratio 2 >
        // 1, so the scale is 0.5, giving 400x200 with 100 px cut from each side.
        if ((bw / bh) > (dw / dh)) {
            scalePercent = dh / bh;
        } else {
            scalePercent = dw / bw;
        }

        // Scale only when the factor is outside the [0.9, 1.0] range
        if (scalePercent < 0.9f || scalePercent > 1.0f) {
            // Factors between 0.9 and 1.0 skip resampling, and the crop below trims the slightly
            // larger bitmap. Example: 210x210 into 200x200 has a scale of about 0.952, so the
            // bitmap is not scaled and 5 px are cut from each side.
            matrix.setScale(scalePercent, scalePercent);
        } else {
            matrix = null;
        }

        Bitmap result = source;

        if(matrix != null)
            result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);

        if (recycle && (result != source))
            source.recycle();

        // Half the excess on each axis centres the crop. Example: a width of 400 against 200 gives
        // an x offset of 100.
        int deltaWidth = Math.max(0, result.getWidth() - width);
        int deltaHeight = Math.max(0, result.getHeight() - height);

        Bitmap cropped = Bitmap.createBitmap(result, deltaWidth / 2, deltaHeight / 2, width, height);
        if (cropped != result) {
            // The intermediate is recycled when it is a scaled copy, or when the caller allowed
            // the source to be recycled.
            if (recycle || result != source)
                result.recycle();
        }

        return cropped;
    }
}
