package com.pelvera.android.framework.views.picturemap.decoder;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;

import java.io.InputStream;
import java.util.List;

public class XoneImageDecoder implements ImageDecoder {
    /**
     * The asset prefix extends this one, so the asset test must come before the plain file test,
     * or asset URIs would be read as file paths.
     */
    private static final String FILE_PREFIX = "file://";
    private static final String ASSET_PREFIX = FILE_PREFIX + "/android_asset/";
    private static final String RESOURCE_PREFIX = ContentResolver.SCHEME_ANDROID_RESOURCE + "://";

    @Override
    public Bitmap decode(Context context, Uri uri) throws Exception {

        String uriString = uri.toString();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 16 bits per pixel with no alpha channel, which is half the memory of
        // ARGB_8888 but drops transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bitmap;

        if (uriString.startsWith(RESOURCE_PREFIX)) {
            String packageName = uri.getAuthority();

            if (TextUtils.isEmpty(packageName))
                packageName = context.getPackageName();

            // @formatter:off
            Resources res = getResources(context, packageName);
            List<String> paths = uri.getPathSegments();

            int resId;

            // Two path forms are understood: drawable/logo, with two segments, looks the id up by
            // name, and a single all-digit segment such as 1234 is taken as the id itself. Any
            // other path, or a name that getIdentifier cannot find, gives id 0, which names no
            // resource, so decoding yields null and ends in the exception below.
            if (paths.size() == 2 && paths.get(0).equals("drawable")) {
                resId = res.getIdentifier(paths.get(1), "drawable", packageName);
            } else if (paths.size() == 1 && TextUtils.isDigitsOnly(paths.get(0))) {
                try {
                    // isDigitsOnly does not bound the length, so a segment like 99999999999 passes
                    // the check but overflows int; parseInt then throws and the id falls back to
                    // 0.
                    resId = Integer.parseInt(paths.get(0));
                } catch (NumberFormatException e) {
                    // Ignore
                    resId = 0;
                }
            } else {
                resId = 0;  // Set dummy id
            }
            // @formatter:on

            bitmap = BitmapFactory.decodeResource(res, resId, options);
        } else if (uriString.startsWith(ASSET_PREFIX)) {
            String assetName = uriString.substring(ASSET_PREFIX.length());
            bitmap = BitmapFactory.decodeStream(context.getAssets().open(assetName), null, options);
        } else if (uriString.startsWith(FILE_PREFIX)) {
            bitmap = BitmapFactory.decodeFile(uriString.substring(FILE_PREFIX.length()), options);
        } else {
            ContentResolver contentResolver = context.getContentResolver();
            InputStream inputStream = contentResolver.openInputStream(uri);

            try {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } finally {
                Utils.closeSafely(inputStream);
            }
        }

        // BitmapFactory reports an undecodable source as null rather than throwing, so this check
        // is the only error the caller sees.
        if (bitmap == null)
            throw new RuntimeException("Image decoder returned null bitmap - image format may not be supported");
        else
            return bitmap;
    }

    /**
     * Uses the same scheme dispatch as decode(Context, Uri); the decoded image is then scaled to
     * width and height, each only when positive.
     */
    public static Bitmap decode(Context context, Uri uri, int width, int height) throws Exception {

        String uriString = uri.toString();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bitmap;

        if (uriString.startsWith(RESOURCE_PREFIX)) {
            String packageName = uri.getAuthority();

            if (TextUtils.isEmpty(packageName))
                packageName = context.getPackageName();

            // @formatter:off
            Resources res = getResources(context, packageName);
            List<String> paths = uri.getPathSegments();

            int resId;

            if (paths.size() == 2 && paths.get(0).equals("drawable")) {
                resId = res.getIdentifier(paths.get(1), "drawable", packageName);
            } else if (paths.size() == 1 && TextUtils.isDigitsOnly(paths.get(0))) {
                try {
                    resId = Integer.parseInt(paths.get(0));
                } catch (NumberFormatException e) {
                    // Ignore
                    resId = 0;
                }
            } else {
                resId = 0;  // Set dummy id
            }
            // @formatter:on

            bitmap = BitmapFactory.decodeResource(res, resId, options);
        } else if (uriString.startsWith(ASSET_PREFIX)) {
            String assetName = uriString.substring(ASSET_PREFIX.length());
            bitmap = BitmapFactory.decodeStream(context.getAssets().open(assetName), null, options);
        } else if (uriString.startsWith(FILE_PREFIX)) {
            bitmap = BitmapFactory.decodeFile(uriString.substring(FILE_PREFIX.length()), options);
        } else {
            ContentResolver contentResolver = context.getContentResolver();
            InputStream inputStream = contentResolver.openInputStream(uri);

            try {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } finally {
                Utils.closeSafely(inputStream);
            }
        }

        // Scaling happens when either size is positive, and a non-positive size keeps the original
        // edge. For example, width 200 and height 0 on an 800x600 image give 200x600, so the
        // aspect ratio is not kept.
        if (bitmap == null)
            throw new RuntimeException("Image decoder returned null bitmap - image format may not be supported");
        else if (width > 0 || height > 0)
            return Bitmap.createScaledBitmap(bitmap, width > 0 ? width : bitmap.getWidth(), height > 0 ? height : bitmap.getHeight(), true);
        else
            return bitmap;
    }

    /**
     * Uses the caller's own Resources when the package is its own; otherwise it asks
     * PackageManager for that app's Resources. An unknown package is passed to
     * ExceptionUtils.throwUnchecked, so no checked exception is declared.
     */
    private static Resources getResources(Context context, String packageName) {

        if (context.getPackageName().equals(packageName))
            return context.getResources();
        else {
            PackageManager pm = context.getPackageManager();
            try {
                return pm.getResourcesForApplication(packageName);
            } catch (PackageManager.NameNotFoundException e1) {
                throw ExceptionUtils.throwUnchecked(e1);
            }
        }
    }
}
