package com.pelvera.android.utils;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewParent;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import com.pelvera.android.runnables.ShowToastRunnable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

public class Utils {

    public static boolean createAppShortcut(Context context, File selectedFile, String activityClass, String appName) throws PackageManager.NameNotFoundException, IOException {
        String shortcutName = getFieldFromFile(selectedFile.getParent(), "app.ini", "Caption");

        if (TextUtils.isEmpty(shortcutName)) {
            shortcutName = appName;
        }

        Bitmap icon = getShortcutBitmap(context, selectedFile);
        Intent shortcutIntent = getFrameworkIntent(context, activityClass, appName);

        // On API 26 and up the shortcut id is appName, so pinning again under the same appName
        // reuses that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            ShortcutManager shortcutManager =
                    (ShortcutManager) getService(context, "shortcut");

            if (!shortcutManager.isRequestPinShortcutSupported()) {
                // Log that pinned shortcuts are not supported by this launcher.
                DebugLog("XOneAndroidFramework",
                        "Cannot create shortcut for app " + appName +
                                ", shortcuts are disabled on this launcher application, or they are not supported.");
                // false is returned only when the launcher refuses pinning. A pin request that
                // throws below is logged and still returns true.
                return false;
            }

            ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(context, appName);
            shortcutBuilder.setIntent(shortcutIntent);
            shortcutBuilder.setShortLabel(shortcutName);
            if (icon != null) {
                shortcutBuilder.setIcon(Icon.createWithBitmap(icon));
            }

            try {
                // With a null callback there is no notice when the user accepts or rejects the
                // pin.
                shortcutManager.requestPinShortcut(shortcutBuilder.build(), null);
            } catch (IllegalStateException ise) {
                // Pinning fails when no activity or service is in the foreground
                DebugLog("XOneAndroidFramework",
                        "Cannot create new shortcut for application " + appName + ", no activity or service in foreground.");
            }
        } else {
            // Create an intent to be broadcasted so that Android launcher creates a new shortcut
            Intent createShortcutIntent = new Intent();
            createShortcutIntent.putExtra("android.intent.extra.shortcut.ICON", icon);
            createShortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
            createShortcutIntent.putExtra("android.intent.extra.shortcut.NAME", shortcutName);
            createShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // The legacy broadcast gives no result, so this path always returns true.
            context.sendBroadcast(createShortcutIntent);
        }

        return true;
    }

    public static boolean createCustomShortcut(
            Context context, String activityClass,
            String caption, File selectedFile, boolean duplicate, Bundle extras)
            throws PackageManager.NameNotFoundException {

        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
        // The leading slash in the child still resolves inside dataDir, giving
        // dataDir/app_<activityClass>.
        final File baseFolder = new File(packageInfo.applicationInfo.dataDir,
                "/app_" + activityClass);

        // A missing or non-regular icon file falls back to icon.png in the app folder.
        if ((selectedFile == null) || (!selectedFile.exists()) || !selectedFile.isFile()) {
            selectedFile = new File(baseFolder, "/icon.png");
        }

        String shortcutName = caption;

        if (TextUtils.isEmpty(shortcutName)) {
            shortcutName = getFieldFromFile(baseFolder.getAbsolutePath(), "app.ini", "Caption");
            if (TextUtils.isEmpty(shortcutName)) {
                shortcutName = activityClass;
            }
        }


        // Create an intent to be broadcasted so that Android launcher creates a new shortcut
        if (selectedFile.exists() && selectedFile.isFile()) {
            Bitmap icon = getShortcutBitmap(context, selectedFile);
            // Intent used to create the new shortcut
            Intent shortcutIntent = getFrameworkIntent(context, packageName, activityClass);
            shortcutIntent.putExtras(extras);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                ShortcutManager shortcutManager =
                        (ShortcutManager) getService(context, "shortcut");

                // The shortcut id is activityClass, so each activityClass maps to a single pinned
                // shortcut.
                ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(context, activityClass);
                shortcutBuilder.setIntent(shortcutIntent);
                shortcutBuilder.setShortLabel(shortcutName);
                if (icon != null) {
                    shortcutBuilder.setIcon(Icon.createWithBitmap(icon));
                }

                shortcutManager.requestPinShortcut(shortcutBuilder.build(), null);

            } else {

                Intent createShortcutIntent = new Intent();
                createShortcutIntent.putExtra("android.intent.extra.shortcut.ICON", icon);
                createShortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
                createShortcutIntent.putExtra("android.intent.extra.shortcut.NAME", shortcutName);

                // Set non-duplicate strategy
                if (duplicate) {
                    createShortcutIntent.putExtra("duplicate", false);
                }

                createShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(createShortcutIntent);
            }

            return true;
        } else {
            // Nothing is requested when neither the given file nor the fallback icon.png exists.
            return false;
        }
    }

    public static boolean deleteCustomShortcut(Context context, String activityClass, String caption)
            throws PackageManager.NameNotFoundException {

        final String packageName = context.getPackageName();
        String shortcutName = caption;
        // The name is resolved the same way as in createCustomShortcut, caption then app.ini
        // Caption then activityClass, so the removal broadcast carries the same name the shortcut
        // was created with.
        if (TextUtils.isEmpty(shortcutName)) {
            final PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            final File baseFolder = new File(packageInfo.applicationInfo.dataDir,
                    "/app_" + activityClass);
            shortcutName = getFieldFromFile(baseFolder.getAbsolutePath(), "app.ini", "Caption");
            if (TextUtils.isEmpty(shortcutName)) {
                shortcutName = activityClass;
            }
        }

        Intent shortcutIntent = getFrameworkIntent(context, packageName, activityClass);
        Intent deleteShortcutIntent = new Intent();
        deleteShortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
        deleteShortcutIntent.putExtra("android.intent.extra.shortcut.NAME", shortcutName);

        deleteShortcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        context.sendBroadcast(deleteShortcutIntent);
        // Only the legacy broadcast is sent and no result comes back, so this always returns true.
        return true;
    }

    // Determine whether an Apk is installed or not
    public static boolean isInstalled(Context context, String uri) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        boolean installed;
        try {
            // NameNotFoundException is the not-installed signal. Any other exception passes to the
            // caller.
            installed = (packageManager.getPackageInfo(uri, 0) != null);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * On the UI thread the toast is shown at once with the application context. From any other
     * thread it is posted to the UI thread, through the Activity if context is one.
     */
    public static void showToast(Context context, int messageId) {
        if (isUiThread()) {
            Toast.makeText(context.getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
            return;
        }

        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(
                    new ShowToastRunnable(context, messageId));
        } else {
            Utils.runOnUiThread(new ShowToastRunnable(context, messageId));
        }
    }

    public static void showToast(View v, CharSequence message) {
        Utils.showToast(v.getContext(), message, Toast.LENGTH_LONG);
    }

    public static void showToast(View v, int messageId) {
        Utils.showToast(v.getContext(), messageId, Toast.LENGTH_LONG);
    }

    public static void showToast(View v, int messageId, Object... args) {
        Utils.showToast(v.getContext(), messageId, Toast.LENGTH_LONG, args);
    }

    public static void showToast(View v, CharSequence message, int duration) {
        Utils.showToast(v.getContext(), message, duration);
    }

    public static void showToast(Context context, CharSequence message) {
        Utils.showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, CharSequence message, int duration) {
        if (isUiThread()) {
            Toast.makeText(context.getApplicationContext(), message, duration).show();
            return;
        }

        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(
                    new ShowToastRunnable(context, message));
        } else {
            Utils.runOnUiThread(new ShowToastRunnable(context, message));
        }
    }

    public static void showToast(Context context, int messageId, int duration) {
        if (isUiThread()) {
            Toast.makeText(context.getApplicationContext(), messageId, duration).show();
            return;
        }

        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(
                    new ShowToastRunnable(context, messageId));
        } else {
            Utils.runOnUiThread(new ShowToastRunnable(context, messageId));
        }
    }

    public static void showToast(Context context, int messageId, int duration, Object... args) {
        // The message is formatted on the calling thread before any hand-off, so args are read at
        // call time.
        String message = context.getString(messageId, args);

        if (isUiThread()) {
            Toast.makeText(context.getApplicationContext(), message, duration).show();
            return;
        }

        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(
                    new ShowToastRunnable(context, message));
        } else {
            Utils.runOnUiThread(new ShowToastRunnable(context, message));
        }
    }

    public static void showToast(Context context, View view) {
        if (isUiThread()) {
            // A custom-view toast is built on the given context rather than the application
            // context.
            Toast t = new Toast(context);
            t.setDuration(Toast.LENGTH_LONG);
            t.setView(view);
            t.show();
            return;
        }

        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(
                    new ShowToastRunnable(context, view));
        } else {
            Utils.runOnUiThread(new ShowToastRunnable(context, view));
        }
    }

    public static void showNotification(Context context, int notificationId, CharSequence titulo, CharSequence body, int icon) {
        Utils.showNotification(context, null, notificationId, titulo, body, icon);
    }

    public static void showNotification(Context context, String channelName, int notificationId, CharSequence titulo, CharSequence body, int icon) {

        final Context applicationContext = context.getApplicationContext();
        final NotificationManager notificationManager =
                Utils.getService(applicationContext, Context.NOTIFICATION_SERVICE);
        // The channel id is null below API 26 and for any channel name other than the two defined
        // ones. In that case the builder is created without a channel.
        final String channelId = addNotificationChannelsIfNeeded(applicationContext, channelName);

        NotificationCompat.Builder notificationBuilder;

        if (TextUtils.isEmpty(channelId)) {
            notificationBuilder = new NotificationCompat.Builder(applicationContext);
        } else {
            notificationBuilder = new NotificationCompat.Builder(applicationContext, channelId);
        }

        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setContentText(body);
        notificationBuilder.setContentTitle(titulo);
        notificationBuilder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // White light, 1000 ms on and 1000 ms off. On API 26 and up the channel's light
            // settings apply instead.
            notificationBuilder.setLights(Color.WHITE, 1000, 1000);
        }

        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        // The request code is the notification id, so each id gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces one left from an earlier notification with the same id. The
        // empty broadcast intent only gives the notification a tap target, so setAutoCancel can
        // dismiss it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, notificationId, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    public static String addNotificationChannelsIfNeeded(Context context, String channelName) {
        if (TextUtils.isEmpty(channelName)) {
            return null;
        }

        final NotificationManager notificationManager =
                Utils.getService(context, Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        if (channelName.compareTo("XOneAndroidFrameworkHighPriority") == 0) {

            // Verify if exists
            if (null == notificationManager.getNotificationChannel(
                    "XOneAndroidFrameworkHighPriority")) {

                NotificationChannel notificationChannel = new NotificationChannel(
                        "XOneAndroidFrameworkHighPriority",
                        "XOneAndroidFramework high priority channel",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            return channelName;

        } else if (channelName.compareTo("XOneAndroidFrameworkLowPriority") == 0) {

            // Verify if exists
            if (null == notificationManager.getNotificationChannel(
                    "XOneAndroidFrameworkLowPriority")) {

                NotificationChannel notificationChannel = new NotificationChannel(
                        "XOneAndroidFrameworkLowPriority",
                        "XOneAndroidFramework low priority channel",
                        NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLightColor(Color.GREEN);
                // A null sound makes the low priority channel silent while it still vibrates and
                // lights.
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            return channelName;
        }

        // Only the two channel names above are defined, and any other name yields null.
        DebugLog("XOneAndroidFramework", "Cannot add notification channel " + channelName + ", it is not defined, ignoring.");

        return null;
    }

    public static void dismissNotification(Context context, int notificationId) {
        final NotificationManager notificationManager =
                Utils.getService(context, Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(notificationId);
    }

    public static KeyguardManager getKeyguardManager(Context context) {

        // A missing service and a service of the wrong type both throw NullPointerException, so
        // callers handle a single exception type.
        Object keyguardService = context.getSystemService(Context.KEYGUARD_SERVICE);

        if (keyguardService == null) {
            throw new NullPointerException("Cannot obtain KeyguardManager service instance");
        }

        if (!(keyguardService instanceof KeyguardManager)) {
            throw new NullPointerException("Returned service is not an instance of KeyguardManager");
        }

        return KeyguardManager.class.cast(keyguardService);
    }

    @SuppressWarnings("deprecation")
    public static boolean isDeviceLocked(Context context) {

        KeyguardManager keyguardManager = getKeyguardManager(context);

        // Below API 16 the only available check is inKeyguardRestrictedInputMode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return keyguardManager.inKeyguardRestrictedInputMode();
        }

        // On API 22 and up this reports a lock only when unlocking needs a PIN, pattern or
        // password. On API 16 to 21 isKeyguardLocked is true for any showing keyguard, so a
        // swipe-only lock reads differently across versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return keyguardManager.isDeviceLocked();
        }

        return keyguardManager.isKeyguardLocked();
    }

    // Checks build tags, known superuser packages and common su binary locations
    public static boolean isDeviceRooted(Context context) {

        // Build.TAGS can be null, so it is checked before contains. The first marker found returns
        // true, and false only means none of these markers is present.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }

        if (isInstalled(context, "eu.chainfire.supersu")) {
            return true;
        }

        if (isInstalled(context, "com.noshufou.android.su")) {
            return true;
        }

        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }

        if (new File("/system/xbin/su").exists()) {
            return true;
        }

        if (new File("/system/sbin/su").exists()) {
            return true;
        }

        if (new File("/bin/su").exists()) {
            return true;
        }

        if (new File("/sbin/su").exists()) {
            return true;
        }

        return false;
    }


    public static boolean isIgnoringBatteryOptimizations(Context context) {
        context = context.getApplicationContext();
        return Utils.isIgnoringBatteryOptimizations(context, context.getPackageName());
    }

    public static boolean isIgnoringBatteryOptimizations(
            Context context, String packageNameToValidate) {

        context = context.getApplicationContext();

        // Below API 23 there are no battery optimizations to be exempt from, so the answer is
        // always true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        final PowerManager powerManager = getPowerManager(context);
        return powerManager.isIgnoringBatteryOptimizations(packageNameToValidate);
    }

    public static String getInputStreamChecksum(InputStream is) throws IOException {
        return getInputStreamChecksum(is, "adler32");
    }

    public static String getInputStreamChecksum(InputStream is, String checksumAlgorithm) throws IOException {

        CheckedInputStream checked = null;

        try {
            Checksum checksum;
            if (0 == checksumAlgorithm.compareTo("adler32")) {
                checksum = new Adler32();
            } else if (0 == checksumAlgorithm.compareTo("crc32")) {
                checksum = new CRC32();
            } else {  // Defaults to CRC32 on any other case
                checksum = new CRC32();
            }

            // checked wraps is, so draining and closing checked consumes and closes the caller's
            // stream too.
            checked = new CheckedInputStream(is, checksum);
            byte[] tmp = new byte[128];
            //noinspection StatementWithEmptyBody
            while (checked.read(tmp) >= 0) {
            }

            long checksumResult = checked.getChecksum().getValue();
            // The numeric checksums come back as an unsigned 32-bit value in decimal, so up to 10
            // digits. For empty input Adler32 yields "1" and CRC32 yields "0", which is never
            // Base64 like the digest branch.
            return String.valueOf(checksumResult);

        } finally {
            Utils.closeSafely(checked);
        }
    }

    public static String getFileChecksum(File file) throws IOException, NoSuchAlgorithmException {
        return getFileChecksum(file, "adler32", false);
    }

    public static String getStringChecksum(String input, String checksumAlgorithm, boolean urlSafe) throws IOException, NoSuchAlgorithmException {
        // StandardCharsets needs API 19. Below that the charset name is used, and its
        // UnsupportedEncodingException is an IOException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getBufferChecksum(input.getBytes(StandardCharsets.UTF_8), checksumAlgorithm, urlSafe);
        } else {
            return getBufferChecksum(input.getBytes("UTF-8"), checksumAlgorithm, urlSafe);
        }
    }

    public static String getBufferChecksum(byte[] buffer, String checksumAlgorithm, boolean urlSafe) throws IOException, NoSuchAlgorithmException {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        try {
            return getInputStreamChecksum(bais, checksumAlgorithm, urlSafe);
        } finally {
            Utils.closeSafely(bais);
        }
    }

    public static String getFileChecksum(File file, String checksumAlgorithm, boolean urlSafe) throws IOException, NoSuchAlgorithmException {
        FileInputStream fis = new FileInputStream(file);
        try {
            return getInputStreamChecksum(fis, checksumAlgorithm, urlSafe);
        } finally {
            Utils.closeSafely(fis);
        }
    }

    public static String getInputStreamChecksum(InputStream is, String checksumAlgorithm, boolean urlSafe) throws IOException, NoSuchAlgorithmException {

        // An empty name falls back to CRC32 here, while the one-argument overload defaults to
        // Adler32, so the same stream can give different results depending on which entry point is
        // used.
        if (TextUtils.isEmpty(checksumAlgorithm)) {
            checksumAlgorithm = "crc32";
        }

        if (checksumAlgorithm.equals("sha1") ||
                checksumAlgorithm.equals("sha2") ||
                checksumAlgorithm.equals("sha256") ||
                checksumAlgorithm.equals("sha512")) {

            // The name is upper-cased with a fixed locale so the algorithm lookup does not change
            // with the device language.
            final MessageDigest digest = MessageDigest.getInstance(checksumAlgorithm.toUpperCase(Locale.US));

            int numRead = 0;
            byte[] buffer = new byte[1024];

            do {
                numRead = is.read(buffer);
                if (numRead == -1) {
                    break;
                }

                digest.update(buffer, 0, numRead);
            } while (true);

            byte[] result = digest.digest();

            // The digest goes out as Base64 on a single line, since NO_WRAP drops line breaks.
            // URL_SAFE swaps '+' and '/' for '-' and '_', but '=' padding stays. For example, a
            // 20-byte SHA-1 digest gives 28 characters, SHA-256 (32 bytes) gives 44 and SHA-512
            // (64 bytes) gives 88.
            return Base64.encodeToString(result, (urlSafe ? Base64.URL_SAFE : 0) | Base64.NO_WRAP);
        }

        // Any name that is not one of the digest names ends up as a numeric checksum. That path
        // wraps is in a CheckedInputStream that is then closed, so is should not be read again
        // afterwards.
        return Utils.getInputStreamChecksum(is, checksumAlgorithm);
    }

    public static String getSha1FileChecksum(File file) throws NoSuchAlgorithmException, IOException {
        return getFileChecksum(file, "sha1", false);
    }

    public static byte[] getFileBytes(File file) throws IOException {

        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;

        try {
            fis = new FileInputStream(file);
            baos = new ByteArrayOutputStream();

            // The whole file is held in memory. copy returning -1 for sizes over Integer.MAX_VALUE
            // does not stop the bytes from being copied.
            Utils.copy(fis, baos);
            return baos.toByteArray();
        } finally {

            Utils.closeSafely(fis, baos);
        }
    }

    // Returns -1 when the copied length does not fit in an int
    public static long copy(InputStream input, OutputStream output) throws IOException {

        long count = Utils.copyLarge(input, output);

        // The data is still fully copied, and only the count is replaced. For example, a 3 GB
        // stream returns -1.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return count;
    }

    public static long copyLarge(InputStream input, OutputStream output) throws IOException {

        byte[] buffer = new byte[4096];

        long count = 0;
        int n = 0;
        // For example, a 10,000-byte stream takes reads of 4096, 4096 and 1808 bytes, then -1 ends
        // the loop.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /*
     * Por buena practica, las lecturas a raw y assets deberia ser solo para archivos de tamaño chico
     * */
    public static void copyRawResource(Context context, int resourceId, File target) throws IOException {
        if (null == context) {
            throw new IllegalArgumentException("Null context object");
        }

        Resources resources = context.getApplicationContext().getResources();
        copyRawResource(resources, resourceId, target);
    }

    public static void copyRawResource(Resources resources, int resourceId, File target) throws IOException {
        // A null resources or target throws IllegalArgumentException. An unknown resourceId throws
        // Resources.NotFoundException from openRawResource.
        if (null == resources) {
            throw new IllegalArgumentException("Null resources object");
        }

        if (null == target) {
            throw new IllegalArgumentException("Empty target parameter");
        }

        FileOutputStream out = null;
        InputStream ip = null;

        try {
            ip = resources.openRawResource(resourceId);
            // An existing target file is truncated and overwritten.
            out = new FileOutputStream(target);
            Utils.copyLarge(ip, out);
        } finally {
            Utils.closeSafely(out, ip);
        }
    }

    public static void inspectList(List<?> list) {

        if ((null == list) || (list.size() == 0)) {
            DebugLog("XOneAndroidFramework", "inspectList(): " + "List is empty");
            return;
        }

        final int size = list.size();
        for (int i = 0; i < size; i++) {
            Object o = list.get(i);
            if (null == o) {
                // Null elements are logged as an empty value instead of failing on toString.
                o = "";
            }

            DebugLog("XOneAndroidFramework", "Item: " + i + ' ' + "Value: " + o.toString());
        }
    }

    public static void inspectMap(Map<?, ?> map) {

        if ((null == map) || (0 >= map.size())) {
            DebugLog("XOneAndroidFramework", "No data found for this map");
            return;
        }

        for (Object key : map.keySet()) {

            Object value = map.get(key);
            String valuetype = "";

            if (null != value) {
                // getCanonicalName is null for anonymous and local classes. TextUtils.isEmpty then
                // leaves the type out.
                valuetype = value.getClass().getCanonicalName();
            }

            StringBuilder builder = new StringBuilder();

            builder.append("Extra").append(' ');

            if (!TextUtils.isEmpty(valuetype)) {
                builder.append(valuetype);
            }

            builder.append(' ').append(key).append(" -> ");

            if (value == null) {
                builder.append("null");
            } else {
                Class<?> clz = value.getClass();
                if (clz.isArray()) {
                    if (clz == byte[] .class) {
                        byte[] data = (byte[]) value;
                        // Byte arrays are decoded as text with the platform default charset, and
                        // other arrays are listed with a trailing comma.
                        builder.append(new String(data));
                    } else {
                        Object[] data = (Object[]) value;
                        for (Object obj : data) {
                            builder.append(obj).append(',');
                        }
                    }
                } else {
                    builder.append(value);
                }
            }

            DebugLog("XOneAndroidFramework", builder);
        }
    }

    public static void inspectViewHierarchyTagsOnParents(ViewParent parent) {

        if (null == parent) {
            DebugLog("inspectViewHierarchyTags", "Cima de la jerarquía de views alcanzada.");
            return;
        }

        Class<?> parentClass = parent.getClass();

        try {
            // ViewParent declares no getTag, so it is looked up by reflection. getMethod only
            // finds public methods.
            Method m = parentClass.getMethod("getTag");
            Object tag = m.invoke(parent);

            if (null == tag) {
                DebugLog("inspectViewHierarchyTags", "Objeto " +
                        parent.getClass().getSimpleName() + " Tag: null");
            } else {
                DebugLog("inspectViewHierarchyTags", "Objeto " +
                        parent.getClass().getSimpleName() + " Tag: " + tag.toString());
            }
        } catch (NoSuchMethodException skip) {
            DebugLog("inspectViewHierarchyTags", "Objeto " +
                    parent.getClass().getSimpleName() + " sin método getTag()");
        } catch (Exception e) {
            // Other reflection failures are printed, and the walk still goes on to the next
            // parent.
            e.printStackTrace();
        }

        // Each level recurses once until getParent returns null, so stack depth equals the
        // hierarchy depth.
        inspectViewHierarchyTagsOnParents(parent.getParent());
    }

}
