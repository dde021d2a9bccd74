/*
 * Static helpers for the camera code that keep no state between calls. Quality keys such as "720p"
 * are mapped to CamcorderProfile constants, which then drive profile lookups and availability
 * checks per camera id. Image and ImageProxy frames are copied into byte arrays, luma planes can
 * be rotated by quarter turns, and YUV byte arrays are compressed to JPEG in memory or written to
 * a file. Other helpers map a touch point to a focus area, reduce a size to a ratio string, name
 * image formats, fetch the CameraManager, and close or unbind camera objects while printing errors
 * instead of rethrowing them.
 */
package com.google.android.cameraview.other;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.Image;
import android.os.Build;
import android.text.TextUtils;
import android.util.Size;

import androidx.camera.core.ImageProxy;
import androidx.camera.view.LifecycleCameraController;

import com.pelvera.android.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CameraTools
{
    /**
     * Private and empty, so the class is only used through its static methods.
     */
    private CameraTools()
    {

    }

    /**
     * Resolves the quality key first, so an empty, null or unknown key throws
     * IllegalArgumentException before any camera is queried. The private overload it calls takes
     * its arguments in a different order: quality, then camera id, then profile id.
     */
    public static CamcorderProfile getCamcorderProfile(int cameraId, String quality)
    {
        int inInt = getCamcorderProfileId(quality);
        return getCamcorderProfile(quality, cameraId, inInt);
    }

    /**
     * Keys are matched exactly and case-sensitively, so "720P" or " 720p" reach the default
     * branch. A null and an empty string both throw, because TextUtils.isEmpty treats null as
     * empty.
     */
    public static int getCamcorderProfileId(String quality)
    {
        if(TextUtils.isEmpty(quality))
            throw new IllegalArgumentException("Empty quality argument");

        int inInt;
        switch(quality)
        {
            case "low":
                inInt = CamcorderProfile.QUALITY_LOW;
                break;
            case "high":
                inInt = CamcorderProfile.QUALITY_HIGH;
                break;
            case "qcif":
                inInt = CamcorderProfile.QUALITY_QCIF;
                break;
            case "cif":
                inInt = CamcorderProfile.QUALITY_CIF;
                break;
            case "480p":
                inInt = CamcorderProfile.QUALITY_480P;
                break;
            case "720p":
                inInt = CamcorderProfile.QUALITY_720P;
                break;
            case "1080p":
                inInt = CamcorderProfile.QUALITY_1080P;
                break;
            case "2160p":
                inInt = CamcorderProfile.QUALITY_2160P;
                break;
            case "qvga":
                inInt = CamcorderProfile.QUALITY_QVGA;
                break;
            case "time_lapse_low":
                inInt = CamcorderProfile.QUALITY_TIME_LAPSE_LOW;
                break;
            case "time_lapse_high":
                inInt = CamcorderProfile.QUALITY_TIME_LAPSE_HIGH;
                break;
            case "time_lapse_qcif":
                inInt = CamcorderProfile.QUALITY_TIME_LAPSE_QCIF;
                break;
            case "time_lapse_cif":
                inInt = CamcorderProfile.QUALITY_TIME_LAPSE_CIF;
                break;
            case "time_lapse_480p":
                inInt = CamcorderProfile.QUALITY_TIME_LAPSE_480P;
                break;
            case "time_lapse_720p":
                inInt = CamcorderProfile.QUALITY_TIME_LAPSE_720P;
                break;
            case "time_lapse_1080p":
                inInt = CamcorderProfile.QUALITY_TIME_LAPSE_1080P;
                break;
            case "time_lapse_qvga":
                inInt = CamcorderProfile.QUALITY_TIME_LAPSE_QVGA;
                break;
            case "time_lapse_2160p":
                inInt = CamcorderProfile.QUALITY_TIME_LAPSE_2160P;
                break;
            case "high_speed_low":
                inInt = CamcorderProfile.QUALITY_HIGH_SPEED_LOW;
                break;
            case "high_speed_high":
                inInt = CamcorderProfile.QUALITY_HIGH_SPEED_HIGH;
                break;
            case "high_speed_480p":
                inInt = CamcorderProfile.QUALITY_HIGH_SPEED_480P;
                break;
            case "high_speed_720p":
                inInt = CamcorderProfile.QUALITY_HIGH_SPEED_720P;
                break;
            case "high_speed_1080p":
                inInt = CamcorderProfile.QUALITY_HIGH_SPEED_1080P;
                break;
            case "high_speed_2160p":
                inInt = CamcorderProfile.QUALITY_HIGH_SPEED_2160P;
                break;
            // Any key outside this list throws instead of falling back to some profile, so callers
            // must use exactly these spellings, such as those returned by
            // getAvailableCamcorderProfiles.
            default:
                throw new IllegalArgumentException("Unknown quality " + quality);
        }
        return inInt;
    }

    /**
     * The quality string is used only in the error message, and the lookup uses the resolved id.
     * On API 11 and up, a profile the camera lacks raises UnsupportedOperationException. On API 9
     * and 10 the profile is fetched without that check, and below 9 the call always throws.
     */
    private static CamcorderProfile getCamcorderProfile(String quality, int cameraId, int inInt)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if(!CamcorderProfile.hasProfile(cameraId, inInt))
                throw new UnsupportedOperationException("Selected camera does not support " + quality + " recording profile");

            return CamcorderProfile.get(cameraId, inInt);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            // It is not able to detect which profiles are available.
            return CamcorderProfile.get(cameraId, inInt);
        }
        else
            throw new UnsupportedOperationException("Not available on API levels below 9 (Android 2.3 Gingerbread)");
    }

    /**
     * Probes all 24 keys that getCamcorderProfileId accepts and collects those the camera has, in
     * a fixed order: the plain resolutions, cif and high, the high-speed set, then low, qcif, qvga
     * and the time-lapse set. Each returned string can be passed straight back to
     * getCamcorderProfile. Below API 11 hasCamcorderProfile is always false, so the list comes
     * back empty.
     */
    public static ArrayList<String> getAvailableCamcorderProfiles(int cameraId)
    {
        ArrayList<String> list = new ArrayList<>();
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_480P))
            list.add("480p");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_720P))
            list.add("720p");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_1080P))
            list.add("1080p");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_2160P))
            list.add("2160p");

        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_CIF))
            list.add("cif");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_HIGH))
            list.add("high");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_480P))
            list.add("high_speed_480p");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_720P))
            list.add("high_speed_720p");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_1080P))
            list.add("high_speed_1080p");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_2160P))
            list.add("high_speed_2160p");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH))
            list.add("high_speed_high");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_LOW))
            list.add("high_speed_low");

        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_LOW))
            list.add("low");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_QCIF))
            list.add("qcif");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_QVGA))
            list.add("qvga");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_480P))
            list.add("time_lapse_480p");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P))
            list.add("time_lapse_720p");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_1080P))
            list.add("time_lapse_1080p");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_2160P))
            list.add("time_lapse_2160p");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_CIF))
            list.add("time_lapse_cif");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_QCIF))
            list.add("time_lapse_qcif");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_QVGA))
            list.add("time_lapse_qvga");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_LOW))
            list.add("time_lapse_low");
        if(hasCamcorderProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_HIGH))
            list.add("time_lapse_high");

        return list;
    }

    /**
     * Unlike the int overload, an empty or unknown key does not give false; getCamcorderProfileId
     * throws IllegalArgumentException instead.
     */
    public static boolean hasCamcorderProfile(int cameraId, String quality)
    {
        int inInt = getCamcorderProfileId(quality);
        return hasCamcorderProfile(cameraId, inInt);
    }

    /**
     * Returns false without querying on API levels below 11; from 11 up the answer comes from
     * CamcorderProfile.hasProfile.
     */
    public static boolean hasCamcorderProfile(int cameraId, int inInt)
    {
        boolean hasProfile = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            hasProfile = CamcorderProfile.hasProfile(cameraId, inInt);
        }

        return hasProfile;
    }

    /**
     * Copies the single plane's remaining bytes as they are, with no conversion.
     */
    private static byte[] toNv21FromOnePlane(Image.Plane[] planes)
    {
        ByteBuffer buffer0 = planes[0].getBuffer();
        int size0 = buffer0.remaining();

        byte[] buffer = new byte[size0];
        buffer0.get(buffer, 0, size0);

        return buffer;
    }

    /**
     * Builds one array sized to the sum of the three planes' remaining bytes and fills it with
     * plane 0, then plane 2, then plane 1. Row and pixel strides are not consulted, so each
     * buffer's bytes are appended exactly as the image holds them, including any padding.
     */
    private static byte[] toNv21FromThreePlanes(Image.Plane[] planes)
    {
        ByteBuffer buffer0 = planes[0].getBuffer();
        ByteBuffer buffer1 = planes[1].getBuffer();
        ByteBuffer buffer2 = planes[2].getBuffer();

        int size0 = buffer0.remaining();
        int size1 = buffer1.remaining();
        int size2 = buffer2.remaining();

        byte[] buffer = new byte[size0 + size1 + size2];

        buffer0.get(buffer, 0, size0);
        // Plane 2 goes straight after the Y bytes at offset size0, and plane 1 follows at size0 +
        // size2. Mixing up these offsets would overlap bytes or leave gaps whenever the two chroma
        // buffers differ in length.
        buffer2.get(buffer, size0, size2);
        buffer1.get(buffer, size0 + size2, size1);

        return buffer;
    }

    /**
     * Copies only plane 0's remaining bytes; any further planes are ignored.
     */
    private static byte[] toBufferFromJpg(Image image)
    {
        ByteBuffer buffer0 = image.getPlanes()[0].getBuffer();
        int size0 = buffer0.remaining();
        byte[] buffer = new byte[size0];

        buffer0.get(buffer, 0, size0);
        return buffer;
    }

    /**
     * The same plane-0 copy as the Image overload, for an ImageProxy.
     */
    private static byte[] toBufferFromJpg(ImageProxy imageProxy)
    {
        ByteBuffer buffer0 = imageProxy.getPlanes()[0].getBuffer();
        int size0 = buffer0.remaining();
        byte[] buffer = new byte[size0];

        buffer0.get(buffer, 0, size0);
        return buffer;
    }

    private static byte[] toNv21FromOnePlane(ImageProxy.PlaneProxy[] planes)
    {
        ByteBuffer buffer0 = planes[0].getBuffer();
        int size0 = buffer0.remaining();

        byte[] buffer = new byte[size0];
        buffer0.get(buffer, 0, size0);

        return buffer;
    }

    /**
     * Mirrors the three-plane Image.Plane copy for ImageProxy planes, again without reading
     * strides.
     */
    private static byte[] toNv21FromThreePlanes(ImageProxy.PlaneProxy[] planes)
    {
        ByteBuffer buffer0 = planes[0].getBuffer();
        ByteBuffer buffer1 = planes[1].getBuffer();
        ByteBuffer buffer2 = planes[2].getBuffer();

        int size0 = buffer0.remaining();
        int size1 = buffer1.remaining();
        int size2 = buffer2.remaining();

        byte[] buffer = new byte[size0 + size1 + size2];

        // Y plane first, then plane 2 followed by plane 1
        buffer0.get(buffer, 0, size0);
        buffer2.get(buffer, size0, size2);
        buffer1.get(buffer, size0 + size2, size1);

        return buffer;
    }

    /**
     * Checks the format first, so a JPEG image is copied from plane 0 whatever its plane count.
     * Other formats are dispatched by plane count: three-plane images get the 0, 2, 1 ordering,
     * single-plane images are copied as is, and any other count throws IllegalArgumentException.
     */
    public static byte[] toBuffer(Image image)
    {
        if(image.getFormat() == ImageFormat.JPEG)
            return toBufferFromJpg(image);

        Image.Plane[] planes = image.getPlanes();
        switch(planes.length)
        {
            case 3:
                return toNv21FromThreePlanes(planes);
            case 1:
                return toNv21FromOnePlane(planes);
            default:
                throw new IllegalArgumentException("Unknown plane count: " + planes.length);
        }
    }

    /**
     * ImageProxy counterpart of toBuffer(Image), with the same JPEG check and plane-count
     * dispatch.
     */
    public static byte[] toBuffer(ImageProxy imageProxy)
    {
        if(imageProxy.getFormat() == ImageFormat.JPEG)
            return toBufferFromJpg(imageProxy);

        ImageProxy.PlaneProxy[] planes = imageProxy.getPlanes();
        switch(planes.length)
        {
            case 3:
                return toNv21FromThreePlanes(planes);
            case 1:
                return toNv21FromOnePlane(planes);
            default:
                throw new IllegalArgumentException("Unknown plane count: " + planes.length);
        }
    }

    /**
     * Chooses by range, not exact angle: 0–89 rotates clockwise, 90–179 returns the input, 180–269
     * turns it by half, 270 and above rotates counterclockwise, and negative values also return
     * the input. For example, 45 is handled like 0 and 300 like 270. The pass-through cases hand
     * back the caller's own array, while the rotating cases return a new array of only imageWidth
     * * imageHeight luma bytes.
     */
    public static byte[] rotateCameraPreview(int orientation, byte[] data, int imageWidth, int imageHeight)
    {
        if(orientation >= 0 && orientation < 90)
        {
            return rotateCw(data, imageWidth, imageHeight);
        } else if(orientation >= 90 && orientation < 180)
        {
            return data;
        }
        else if(orientation >= 180 && orientation < 270)
        {
            return rotate180(data, imageWidth, imageHeight);
        }
        else if(orientation >= 270)
        {
            return rotateCcw(data, imageWidth, imageHeight);
        }
        else
            return data;
    }

    /**
     * Reads each source column from the bottom row up and writes the output in sequence, so the
     * result is imageHeight wide and imageWidth tall. Trace for a 3x2 grid a b c / d e f: column 0
     * gives d a, column 1 gives e b and column 2 gives f c, so the rows are d a / e b / f c. Only
     * the first imageWidth * imageHeight input bytes are read.
     */
    public static byte[] rotateCw(byte[] data, int imageWidth, int imageHeight)
    {
        // Rotate the Y luma
        byte[] yuv = new byte[imageWidth * imageHeight];

        int i = 0;
        for(int x = 0; x < imageWidth; x++)
        {
            for(int y = imageHeight - 1; y >= 0; y--)
            {
                yuv[i] = data[y * imageWidth + x];
                i++;
            }
        }
        return yuv;
    }

    /**
     * Copies the first imageWidth * imageHeight bytes in reverse order, so a b c / d e f becomes f
     * e d / c b a with unchanged dimensions. Bytes after the luma plane are not copied.
     */
    public static byte[] rotate180(byte[] data, int imageWidth, int imageHeight)
    {
        // Rotate the Y luma
        byte[] yuv = new byte[imageWidth * imageHeight];

        int i = imageWidth * imageHeight - 1;
        for(int pos = 0; pos < imageWidth * imageHeight; pos++)
        {
            yuv[i] = data[pos];
            i--;
        }
        return yuv;
    }

    /**
     * Reads in the same order as rotateCw but fills the output from its last index backwards. For
     * a b c / d e f the writes put d at index 5, a at 4, e at 3, b at 2, f at 1 and c at 0. That
     * gives rows c f / b e / a d, again imageHeight wide and imageWidth tall.
     */
    public static byte[] rotateCcw(byte[] data, int imageWidth, int imageHeight)
    {
        // Rotate the Y luma
        byte[] yuv = new byte[imageWidth * imageHeight];
        int i = imageWidth * imageHeight - 1;
        for(int x = 0; x < imageWidth; x++)
        {
            for(int y = imageHeight - 1; y >= 0; y--)
            {
                yuv[i] = data[y * imageWidth + x];
                i--;
            }
        }
        return yuv;
    }

    /**
     * The stream is opened before compression, so the file is created or truncated even if
     * compression then throws. The finally block passes the stream to Utils.closeSafely on both
     * paths.
     */
    public static void toJpgFileFromYuv420888(File file, byte[] data, int imageWidth, int imageHeight) throws IOException
    {
        FileOutputStream fos = new FileOutputStream(file);
        try
        {
            byte[] byteBuffer = toJpgBufferFromYuv420888(data, imageWidth, imageHeight);
            fos.write(byteBuffer);
        }
        finally
        {
            Utils.closeSafely(fos);
        }
    }

    /**
     * Wraps the array in a YuvImage tagged ImageFormat.YUV_420_888 with null strides and
     * compresses the whole frame, from (0,0) to the given size, at JPEG quality 100 into an
     * in-memory stream.
     */
    public static byte[] toJpgBufferFromYuv420888(byte[] data, int imageWidth, int imageHeight)
    {
        byte[] byteBuffer;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            YuvImage img = new YuvImage(data, ImageFormat.YUV_420_888, imageWidth, imageHeight, null);
            ByteArrayOutputStream dest = new ByteArrayOutputStream();
            try
            {
                img.compressToJpeg(new Rect(0, 0, imageWidth, imageHeight), 100, dest);
                byteBuffer = dest.toByteArray();
            }
            finally
            {
                Utils.closeSafely(dest);
            }
        }
        else
        {
            throw new UnsupportedOperationException();
        }
        return byteBuffer;
    }

    /**
     * The same file flow as toJpgFileFromYuv420888, but with NV21 compression: the file is opened
     * first, and the stream always goes to Utils.closeSafely.
     */
    public static void toJpgFileFromNv21(File file, byte[] data, int imageWidth, int imageHeight) throws IOException
    {
        FileOutputStream fos = new FileOutputStream(file);
        try
        {
            byte[] byteBuffer = toJpgBufferFromNv21(data, imageWidth, imageHeight);
            fos.write(byteBuffer);
        }
        finally
        {
            Utils.closeSafely(fos);
        }
    }

    /**
     * The same compression as toJpgBufferFromYuv420888, but with the YuvImage in NV21 layout.
     * Below API 8 it throws UnsupportedOperationException rather than returning null.
     */
    public static byte[] toJpgBufferFromNv21(byte[] data, int imageWidth, int imageHeight)
    {
        byte[] byteBuffer;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            YuvImage img = new YuvImage(data, ImageFormat.NV21, imageWidth, imageHeight, null);
            ByteArrayOutputStream dest = new ByteArrayOutputStream();
            try
            {
                img.compressToJpeg(new Rect(0, 0, imageWidth, imageHeight), 100, dest);
                byteBuffer = dest.toByteArray();
            }
            finally
            {
                Utils.closeSafely(dest);
            }
        }
        else
        {
            throw new UnsupportedOperationException();
        }
        return byteBuffer;
    }

    /**
     * Null is ignored. The image is closed only on API levels above 19, so on 19 and below this
     * call does nothing; any exception from close is printed and swallowed.
     */
    public static void closeSafely(Image image)
    {
        if(image == null)
            return;

        try
        {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
                image.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Closes on every API level. Null is ignored, and exceptions are printed, not rethrown.
     */
    public static void closeSafely(ImageProxy image)
    {
        if(image == null)
            return;

        try
        {
            image.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a 200 px square around the touch point and maps it to the -1000..1000 area space with
     * integer division. Example: (540,960) on 1080x1920 gives the square 440,860,640,1060 and the
     * area -186,-105,185,104. Near an edge each coordinate is clamped to the ±1000 range.
     * A zero display size throws ArithmeticException.
     */
    public static Rect calculateFocusAreaNew(float x, float y, int displayWidth, int displayHeight)
    {
        float focusSizePx = 200;

        // The (int) casts truncate toward zero, so fractional touch coordinates lose their
        // fraction: x = 10.7 gives a left edge of (int) -89.3 = -89.
        Rect touchRect = new Rect(
            (int) (x - focusSizePx / 2),
            (int) (y - focusSizePx / 2),
            (int) (x + focusSizePx / 2),
            (int) (y + focusSizePx / 2));

        // Map touch area to [-1000, 1000] for Camera.Area
        return new Rect(
            Math.max(-1000, Math.min(1000, -1000 + touchRect.left * 2000 / displayWidth)),
            Math.max(-1000, Math.min(1000, -1000 + touchRect.top * 2000 / displayHeight)),
            Math.max(-1000, Math.min(1000, -1000 + touchRect.right * 2000 / displayWidth)),
            Math.max(-1000, Math.min(1000, -1000 + touchRect.bottom * 2000 / displayHeight)));
    }


    /**
     * Asks the application context, not the given one, for the camera service. A null result
     * throws NullPointerException and an object of another type throws ClassCastException, so
     * callers receive either a CameraManager or an exception.
     */
    public static CameraManager getCameraManager(Context context)
    {
        Context appContext = context.getApplicationContext();
        Object service = appContext.getSystemService(Context.CAMERA_SERVICE);
        if(service == null)
            throw new NullPointerException("Cannot obtain service " + Context.CAMERA_SERVICE);

        if(!(service instanceof CameraManager))
            throw new ClassCastException("Obtained service is not an instance of WindowManager");
        else
            return (CameraManager) service;
    }

    /**
     * Null is ignored and any exception from unbind is printed rather than propagated, so teardown
     * code can call this without checks.
     */
    public static void unbindSafely(LifecycleCameraController cameraController)
    {
        if(cameraController == null)
            return;

        try
        {
            cameraController.unbind();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Takes the platform android.util.Size imported here, not the cameraview data Size, and passes
     * its dimensions on.
     */
    public static String getAspectRatio(Size size)
    {
        return getAspectRatio(size.getWidth(), size.getHeight());
    }

    /**
     * Divides both sides by their greatest common divisor. For 1920x1080 the gcd is 120, which
     * gives "16:9", and 0x5 gives "0:1". For 0x0 the gcd is 0, so the division throws
     * ArithmeticException.
     */
    public static String getAspectRatio(int width, int height)
    {
        int factor = gcd(width, height);
        return (width / factor) + ":" + (height / factor);
    }

    /**
     * Euclid's algorithm by recursion: gcd(1920, 1080) steps through (1080, 840), (840, 240),
     * (240, 120) and (120, 0), then returns 120. If p < q, the first step only swaps them; for
     * example, gcd(1080, 1920) calls gcd(1920, 1080).
     */
    public static int gcd(int p, int q)
    {
        return q == 0 ? p : gcd(q, p % q);
    }

    /**
     * The default label comes first, but Java still tries every case label. Only values that match
     * no case, ImageFormat.UNKNOWN among them, give "unknown".
     */
    public static String toImageFormatString(int format)
    {
        String formatStr;
        switch(format)
        {
            default:
                formatStr = "unknown";
                break;
            case PixelFormat.RGB_565:
                formatStr = "rgb_565";
                break;
            case ImageFormat.YUY2:
                formatStr = "yuy2";
                break;
            case ImageFormat.YV12:
                formatStr = "yv12";
                break;
            case ImageFormat.FLEX_RGB_888:
                formatStr = "flex_rgb_888";
                break;
            case ImageFormat.FLEX_RGBA_8888:
                formatStr = "flex_rgba_8888";
                break;
            case ImageFormat.RAW_SENSOR:
                formatStr = "raw_sensor";
                break;
            case ImageFormat.PRIVATE:
                formatStr = "private";
                break;
            case ImageFormat.RAW_PRIVATE:
                formatStr = "raw_private";
                break;
            case ImageFormat.RAW10:
                formatStr = "raw10";
                break;
            case ImageFormat.RAW12:
                formatStr = "raw12";
                break;
            case ImageFormat.YUV_420_888:
                formatStr = "yuv_420_888";
                break;
            case ImageFormat.YUV_422_888:
                formatStr = "yuv_422_888";
                break;
            case ImageFormat.YUV_444_888:
                formatStr = "yuv_444_888";
                break;
            case ImageFormat.NV16:
                formatStr = "nv16";
                break;
            case ImageFormat.NV21:
                formatStr = "nv21";
                break;
            case ImageFormat.JPEG:
                formatStr = "jpeg";
                break;
            case ImageFormat.DEPTH_POINT_CLOUD:
                formatStr = "depth_point_cloud";
                break;
            case ImageFormat.DEPTH16:
                formatStr = "depth16";
                break;
        }

        return formatStr;
    }
}
