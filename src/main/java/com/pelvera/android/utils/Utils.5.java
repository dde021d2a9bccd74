package com.pelvera.android.utils;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Formatter;
import java.util.HashSet;
import java.util.LinkedHashSet;
import xone.utils.StringUtils;

public class Utils {

    //<editor-fold desc="File Management">
    public static boolean copyFileSafely(File source, File dest) {
        // Only IOException is turned into false. A null argument still throws
        // IllegalArgumentException to the caller.
        try {
            copyFile(source, dest);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copyFile(String source, String dest) throws IOException {

        if (TextUtils.isEmpty(source))
            throw new IllegalArgumentException("Error, empty source file parameter");

        if (TextUtils.isEmpty(dest))
            throw new IllegalArgumentException("Error, empty target path parameter");

        copyFile(new File(source), new File(dest));
    }

    public static void copyFile(File source, String dest) throws IOException {
        if (source == null)
            throw new IllegalArgumentException("Error, empty source file parameter");

        if (TextUtils.isEmpty(dest))
            throw new IllegalArgumentException("Error, empty target path parameter");

        copyFile(source, new File(dest));
    }

    public static void copyFile(String source, File dest) throws IOException {
        if (TextUtils.isEmpty(source))
            throw new IllegalArgumentException("Error, empty source file parameter");

        if (dest == null)
            throw new IllegalArgumentException("Error, empty target path parameter");

        copyFile(new File(source), dest);
    }

    public static File copyFile(File source, File dest) throws IOException {
        // check parameters
        if (source == null)
            throw new IllegalArgumentException("Error, empty source file parameter");

        if (dest == null)
            throw new IllegalArgumentException("Error, empty target path parameter");

        // check parent folder of target path
        File destParent = dest.getParentFile();

        // Parent folders are created before the source is validated, so they remain even when the
        // copy then fails with FileNotFoundException.
        if (destParent != null && !destParent.exists()) {
            if (!destParent.mkdirs())
                throw new IOException("Cannot create target file parent folder " + destParent.getAbsolutePath());
        }

        if (!source.exists())
            throw new FileNotFoundException("Error, file " + source.getAbsolutePath() + " does not exist");

        // check source file
        if (!source.isFile())
            throw new FileNotFoundException("Error, path " + source.getAbsolutePath() + " is not a file");

        // Check paths, if are the same return destFile
        if (source.getAbsolutePath().equals(dest.getAbsolutePath()))
            return dest;

        // Keep the same-path return above ahead of this point, because opening the
        // FileOutputStream truncates dest, and copying a file onto itself would then leave it
        // empty.
        FileInputStream fin = null;
        FileOutputStream fout = null;
        FileChannel src = null;
        FileChannel dst = null;

        try {
            fin = new FileInputStream(source);
            fout = new FileOutputStream(dest);

            src = fin.getChannel();
            dst = fout.getChannel();

            File parentFile = dest.getParentFile();

            if (parentFile != null && !parentFile.exists()) {
                if (!parentFile.mkdirs())
                    throw new IOException("Error, cannot create parent directory " + parentFile.getAbsolutePath());
            }

            // An empty source skips the transfer and leaves dest as a zero-length file, because
            // the output stream already created or truncated it.
            if (src.size() > 0)
                dst.transferFrom(src, 0, src.size());
        } finally {
            // Runs on success and on failure, so both channels and both streams are closed even
            // when opening dest or the transfer throws.
            closeSafely(src, dst, fin, fout);
        }

        return dest;
    }

    /**
     * Rename File
     *
     * @param source Source file
     * @param dest   Dest name file
     * @throws IOException Exception object
     */
    public static void renameFile(File source, File dest) throws IOException {
        // check parameters
        if (source == null)
            throw new IllegalArgumentException("Error, empty source file parameter");

        if (dest == null)
            throw new IllegalArgumentException("Error, empty target path parameter");

        if (!source.exists())
            throw new FileNotFoundException("Error, file " + source.getAbsolutePath() + " does not exist");

        // renameTo reports failure by returning false rather than throwing, so it is turned into
        // an IOException here.
        if (!source.renameTo(dest))
            throw new IOException("Cannot rename file " + source.getAbsolutePath() + " to " + dest.getAbsolutePath());
    }

    /**
     * Copy directory
     *
     * @param sourceDirectory source directory
     * @param destDir         destination directory
     * @param overwrite       delete the destination directory first if it already exists
     * @throws IOException exception object
     */
    public static void copyDirectory(File sourceDirectory, File destDir, boolean overwrite) throws IOException {
        // check parameters
        if (sourceDirectory == null)
            throw new IllegalArgumentException("Error, empty source directory parameter");

        if (destDir == null)
            throw new IllegalArgumentException("Error, empty target directory parameter");

        // check source directory
        if (!sourceDirectory.exists())
            throw new FileNotFoundException("Error, source directory " + sourceDirectory.getAbsolutePath() + " does not exist");

        if (!sourceDirectory.isDirectory())
            throw new FileNotFoundException("Error, source path " + sourceDirectory.getAbsolutePath() + " is not a directory");

        // check target path
        if (destDir.exists()) {
            if (!overwrite)
                throw new IOException("Error, target path " + destDir.getAbsolutePath() + " already exists");
            else {
                // With overwrite, the whole existing target tree is removed first, so files in
                // destDir that are not in the source do not survive.
                Utils.deleteFolder(destDir);
            }
        }

        // mkdirs returns false if the folder still exists, so this also fails when the delete
        // above left destDir in place.
        if (!destDir.mkdirs())
            throw new IOException("Cannot create directory " + destDir.getAbsolutePath());

        // listFiles returns null on an I/O error, and then nothing is copied and no error is
        // raised.
        File[] fileList = sourceDirectory.listFiles();

        if (fileList != null) {
            for (File file : fileList) {
                // Entries that are neither a file nor a directory are skipped. Subfolders recurse
                // with the same overwrite flag into the freshly created destDir.
                if (file.isFile())
                    copyFile(file, new File(destDir, file.getName()));
                else if (file.isDirectory())
                    copyDirectory(file, new File(destDir, file.getName()), overwrite);
            }
        }
    }

    /**
     * Copy a media stream to dest file
     *
     * @param sourceStream source of the media, it can be any InputStream but a FileInputStream is copied through its channel
     * @param destFile     destination file
     * @throws IOException exception object
     */
    public static void copyMediaFile(InputStream sourceStream, File destFile) throws IOException {
        if (sourceStream == null)
            throw new IllegalArgumentException("Source input stream argument cannot be null");

        if (destFile == null)
            throw new IllegalArgumentException("Destination file argument cannot be null");

        File parentFile = destFile.getParentFile();

        if (parentFile != null && !parentFile.exists()) {
            if (!parentFile.mkdirs())
                throw new IOException("Cannot create parent directory " + parentFile.getAbsolutePath());
        }

        // For a FileInputStream the copy starts at position 0 of its channel and runs for the
        // whole channel size, ignoring how far the stream was already read.
        if (sourceStream instanceof FileInputStream) {
            FileChannel src = null, dst = null;
            FileOutputStream fout = null;

            try {
                fout = new FileOutputStream(destFile);
                src = ((FileInputStream) sourceStream).getChannel();
                dst = fout.getChannel();

                if (src.size() > 0)
                    dst.transferFrom(src, 0, src.size());
            } finally {
                // Only the channels and the output stream are closed here. The caller still owns
                // sourceStream and must close it.
                closeSafely(src, dst, fout);
            }
        } else {
            // In this branch sourceStream is read to the end and left open for the caller to
            // close.
            FileOutputStream fout = new FileOutputStream(destFile);

            try {
                // A fixed buffer of 1,000,000 bytes is allocated on every call, whatever the
                // stream's size.
                byte[] buffer = new byte[1000000];
                int len;

                while ((len = sourceStream.read(buffer)) != -1)
                    fout.write(buffer, 0, len);
            } finally {
                closeSafely(fout);
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Utilities Functions">
    public static String ceroLeftPaddingString(String content, int length) {
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        f.format("%" + length + "s", content);
        f.close();
        // The replace turns every space into a zero, including spaces inside content. For example,
        // ("7", 3) gives "007" and ("a b", 5) gives "00a0b". Content longer than length is
        // returned whole, not cut.
        return sb.toString().replace(" ", "0");
    }

    public static boolean checkBit(String content, int bitNumber) {
        // A non-numeric content throws NumberFormatException. bitNumber is used as a mask, so
        // ("5", 4) gives 5 & 4 = 4, which is true.
        return !StringUtils.IsEmptyString(content) && ((Integer.parseInt(content) & bitNumber) > 0);
    }

    public static int getMarginFixed(Context ctx, Double density, Integer margin) {
        // A null density throws on unboxing. margin is used only when density is 0. Otherwise
        // density times ten is passed, so 1.5 becomes toPixels(ctx, 15f).
        return (int) (density == 0 ? Utils.toPixels(ctx, margin) : Utils.toPixels(ctx, (float) (density * 10)));
    }

    public static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the WiFi MAC address, obtained from WifiManager.getConnectionInfo().getMacAddress(),
     * or an empty string if it is not available.
     * On Build.VERSION_CODES.M+ the system returns the constant value 02:00:00:00:00:00.
     */
    public static String getWifiMac(Context ctx) {

        WifiManager mWifiManager = (WifiManager) Utils.getService(ctx, Context.WIFI_SERVICE);

        if (mWifiManager == null)
            return "";

        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();

        if (mWifiInfo == null)
            return "";

        String mac = mWifiInfo.getMacAddress();

        if (TextUtils.isEmpty(mac))
            return "";
        else
            return mac;

    }

    /**
     * Returns device ID but path-safe for using on file paths
     */
    public static String getDeviceIdForPath(Context ctx) {
        String deviceId = getDeviceId(ctx);

        if (!TextUtils.isEmpty(deviceId)) {
            // Separators that are not valid in path segments become underscores, for example
            // "a:b/c" becomes "a_b_c". A null or empty ID is returned unchanged.
            deviceId = deviceId.replace(":", "_");
            deviceId = deviceId.replace("/", "_");
            deviceId = deviceId.replace("\\", "_");
        }

        return deviceId;

    }

    public static InputMethodManager getInputMethodManager(Context context) {
        Object service = Utils.getService(context, Context.INPUT_METHOD_SERVICE);
        if (service instanceof InputMethodManager) {
            return (InputMethodManager) service;
        } else {
            // Throws instead of returning null, so callers can use the result without a null
            // check.
            throw new NullPointerException("Cannot obtain InputMethodManager service");
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Context ctx, String serviceName) {
        // The application context is used so that the service lookup does not hold on to an
        // Activity. The cast is unchecked, and a wrong type fails at the caller.
        return (T) ctx.getApplicationContext().getSystemService(serviceName);
    }

    public static PowerManager getPowerManager(Context ctx) {
        Object service = Utils.getService(ctx, Context.POWER_SERVICE);

        if (service instanceof PowerManager) {
            return (PowerManager) service;
        } else {
            throw new NullPointerException("Cannot obtain PowerManager instance");
        }
    }

    public static TelephonyManager getTelephonyManager(Context ctx) {
        TelephonyManager manager = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            return manager;
        } else {
            throw new NullPointerException("Cannot obtain TelephonyManager service");
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static UsbManager getUsbManager(Context ctx) {
        // The runtime check backs the TargetApi annotation, which only silences lint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
            throw new UnsupportedOperationException("Access to USB devices is unsupported on API levels below 12 (Android 3.1)");

        UsbManager manager = (UsbManager) ctx.getApplicationContext().getSystemService(Context.USB_SERVICE);

        if (manager != null)
            return manager;
        else
            throw new NullPointerException("Cannot obtain UsbManager service");
    }

    public static void listDeviceIds(Context context) {
        context = context.getApplicationContext();
        TelephonyManager telephonyManager = getTelephonyManager(context);
        StringBuilder sb = new StringBuilder("Android API level: ");
        sb.append(Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sb.append("\nTelephonyManager.getImei(): ");
            String mainImei = telephonyManager.getImei();

            if (!TextUtils.isEmpty(mainImei))
                sb.append(mainImei);

            // Slots 0 to 4 are logged whatever the real phone count is, so slots that do not exist
            // show an empty value.
            for (int slotIndex = 0; slotIndex < 5; slotIndex++) {
                sb.append("\nTelephonyManager.getImei(").append(slotIndex).append("): ");
                String imei = telephonyManager.getImei(slotIndex);

                if (!TextUtils.isEmpty(imei))
                    sb.append(imei);
            }

            sb.append("\nTelephonyManager.getMeid(): ");
            String meid = telephonyManager.getMeid();

            if (!TextUtils.isEmpty(meid))
                sb.append(meid);
        }

        String deviceId = telephonyManager.getDeviceId();
        sb.append("\nTelephonyManager.getDeviceId(): ");

        if (!TextUtils.isEmpty(deviceId))
            sb.append(deviceId);

        String wifiMac = getWifiMac(context);

        sb.append("\nWiFi MAC: ");

        if (!TextUtils.isEmpty(wifiMac))
            sb.append(wifiMac);

        String androidId = getAndroidId(context);
        sb.append("\nAndroid ID: ");

        if (!TextUtils.isEmpty(androidId))
            sb.append(androidId);

        Utils.DebugLog("XOneAndroidFramework", sb);
    }

    public static int getPhoneCount(Context context) {
        TelephonyManager telephonyManager = getTelephonyManager(context.getApplicationContext());
        int phoneCount;

        // Below M the count is only inferred, as 1 if a device ID is readable and 0 otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            phoneCount = telephonyManager.getPhoneCount();
        } else {
            String deviceId = telephonyManager.getDeviceId();

            if (!TextUtils.isEmpty(deviceId))
                phoneCount = 1;
            else
                phoneCount = 0;
        }

        return phoneCount;
    }

    /**
     * LinkedHashSet drops duplicate IDs and keeps insertion order, so the Android ID comes first,
     * then DPC IDs, telephony IDs, the MAC and the MEID.
     */
    public static LinkedHashSet<String> getMultipleDeviceIds(Context context) {
        context = context.getApplicationContext();
        TelephonyManager telephonyManager = getTelephonyManager(context);
        final LinkedHashSet<String> result = new LinkedHashSet<>();

        // 1. Android ID and the device IDs provided by the DPC.
        result.add(getAndroidId(context));
        result.addAll(getMultipleDeviceIdsFromDpc(context));

        // 2. Device IDs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int phoneCount = telephonyManager.getPhoneCount();

            try {
                // A phone count of 0 falls back to the no-argument getDeviceId so that at least
                // one telephony ID is tried.
                if (phoneCount > 0) {
                    for (int phoneIndex = 0; phoneIndex < phoneCount; phoneIndex++) {
                        result.add(telephonyManager.getDeviceId(phoneIndex));
                    }
                } else
                    result.add(telephonyManager.getDeviceId());
            } catch (SecurityException e) {
                // Permission's not granted, ignore this.
            }
        } else {
            result.add(telephonyManager.getDeviceId());
        }

        // 3. WiFi MAC address, only below Build.VERSION_CODES.M and only if it is not the constant placeholder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String wifiMac = getWifiMac(context);

            // The constant 02:00:00:00:00:00 is the same on every device, so it is not added as an
            // identifier.
            if (!TextUtils.equals(wifiMac, "02:00:00:00:00:00"))
                result.add(wifiMac);
        }

        // 4. MEID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                result.add(telephonyManager.getMeid());
            } catch (SecurityException e) {
                // Suppress it.
            }
        }

        // Any source above may return null or an empty string, and neither is a usable ID, so both
        // are removed before returning.
        result.remove("");
        result.remove(null);
        return result;
    }

    public static HashSet<String> getImeis(Context context, String logTag) {
        context = context.getApplicationContext();
        TelephonyManager telephonyManager = getTelephonyManager(context);
        int phoneCount = Utils.getPhoneCount(context);
        HashSet<String> imeis = new HashSet<>();

        // The first SecurityException stops both loops, so IDs read before it are kept and the
        // rest are skipped. The HashSet gives no order.
        try {
            for (int i = 0; i < phoneCount; i++)
                imeis.add(telephonyManager.getImei(i));

            for (int i = 0; i < phoneCount; i++)
                imeis.add(telephonyManager.getMeid(i));
        } catch (SecurityException e) {
            Utils.DebugLog(logTag, "A SecurityException happened when attempting to obtain IMEIs. Ignore this.");
        }

        imeis.remove(null);
        imeis.remove("");

        return imeis;
    }

    /**
     * Gets the device ID from the DPC provider or, if it's not available, from the Telephony Manager's API,
     * the WifiManager's MAC address (below Build.VERSION_CODES.M) or the Android ID.
     * If none is available it returns a test device ID on debuggable applications, an empty string otherwise.
     *
     * @param context Activity's context.
     * @return Device ID.
     */
    public static String getDeviceId(Context context) {
        context = context.getApplicationContext();

        // == 0.
        // First try to get device ID from DPC_PROVIDER.
        String deviceId = getDeviceIdFromDpc(context);

        // == 1.
        // Now check via IMEI/MEID if it is still empty from DPC_PROVIDER.
        if (TextUtils.isEmpty(deviceId)) {
            TelephonyManager telephonyManager = getTelephonyManager(context);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    deviceId = telephonyManager.getImei();

                    if (TextUtils.isEmpty(deviceId))
                        deviceId = telephonyManager.getMeid();
                } catch (SecurityException e) {
                    // Permission's not granted.
                }
            } else {
                deviceId = telephonyManager.getDeviceId();
            }

            // == 2.
            // If it is still empty or is equal to 0 for all 15 characters check Wi-Fi MAC Address.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Fifteen zeros are treated the same as a missing ID and lead on to the next
                // source.
                if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000")) {
                    deviceId = getWifiMac(context);
                }
            }

            // == 3.
            // If it is still empty or is equal to 0 for all 15 characters check Android ID.
            if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000")) {
                deviceId = getAndroidId(context);
            }
        }

        // == 4.
        // Fallback.
        if (!TextUtils.isEmpty(deviceId))
            return deviceId;
        else {
            if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000")) {
                // Check if application is on debug mode. If so return a test device ID.
                if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    return "1234567890";
                else
                    return "";
            } else
                return "";

        }
    }

    /**
     * XOne Android DPC provider obtain DEVICE_ID for first SIM
     *
     * @param context Activity Context
     * @return String with DEVICE_ID for first SIM.
     */
    public static String getDeviceIdFromDpc(Context context) {
        Cursor c = null;

        try {
            // Every failure, including a missing provider, a missing column or any exception,
            // collapses to an empty string. The cursor is closed in finally on all paths.
            if (XOne.isMdmManagedProfileOrDeviceOwnerActive(context)) {
                context = context.getApplicationContext();
                Uri CONTENT_URI = Uri.parse("content://com.pelvera.dpc.dataprovider");
                ContentResolver resolver = context.getContentResolver();

                if (resolver == null)
                    return "";

                c = resolver.query(CONTENT_URI, new String[]{"DEVICE_IDS"}, null, null, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        final String imei = c.getString(c.getColumnIndex("PRIMARY_DEVICE_ID"));

                        if (TextUtils.isEmpty(imei)) {
                            return "";
                        } else {
                            return imei;
                        }
                    } else
                        return "";
                } else
                    return "";
            } else
                return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            closeCursorSafely(c);
        }
    }

    public static LinkedHashSet<String> getMultipleDeviceIdsFromDpc(Context context) {
        Cursor c = null;

        try {
            if (XOne.isMdmManagedProfileOrDeviceOwnerActive(context)) {
                context = context.getApplicationContext();
                Uri CONTENT_URI = Uri.parse("content://com.pelvera.dpc.dataprovider");
                ContentResolver providerResolver = context.getContentResolver();

                if (providerResolver == null)
                    return new LinkedHashSet<>();

                c = providerResolver.query(CONTENT_URI, new String[]{"DEVICE_IDS"}, null, null, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        // The row carries IMEI_COUNT plus columns IMEI0 to IMEI(n-1). A null
                        // column value is added as null, and getMultipleDeviceIds removes it
                        // later.
                        final int mdmImeisCount = c.getInt(c.getColumnIndex("IMEI_COUNT"));

                        if (mdmImeisCount <= 0)
                            return new LinkedHashSet<>();
                        else {
                            final LinkedHashSet<String> result = new LinkedHashSet<>(mdmImeisCount);

                            for (int phoneIndex = 0; phoneIndex < mdmImeisCount; phoneIndex++) {
                                final String imei = c.getString(c.getColumnIndex("IMEI" + phoneIndex));
                                result.add(imei);
                            }

                            return result;
                        }
                    } else
                        return new LinkedHashSet<>();
                } else
                    return new LinkedHashSet<>();
            } else
                return new LinkedHashSet<>();
        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedHashSet<>();
        } finally {
            closeCursorSafely(c);
        }
    }

    public static String getSimSerialNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) getService(context.getApplicationContext(), Context.TELEPHONY_SERVICE);

        // A missing permission gives an empty string instead of an exception.
        try {
            return telephonyManager.getSimSerialNumber();
        } catch (SecurityException e) {
            return "";
        }
    }

    //</editor-fold>
}
