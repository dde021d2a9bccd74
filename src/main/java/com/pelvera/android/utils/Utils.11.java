package com.pelvera.android.utils;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import androidx.core.content.res.ResourcesCompat;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.identity.MAMPolicyManager;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.pelvera.android.runnables.GetBluetoothAdapterRunnable;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import xone.utils.ByteArrayBuffer;
import xone.utils.IniFileHandler;

public class Utils {
    public static Typeface getDefaultTypeface(Context context) {
        return ResourcesCompat.getFont(context.getApplicationContext(), R.font.quicksand_book);
    }

    public static String toHexString(String arg) {

        char[] charArray = arg.toCharArray();

        StringBuilder s = new StringBuilder();

        char[] chars = charArray;
        int count = charArray.length;

        // Digits are not padded: a char below 0x10 gives one digit and one above 0xFF gives more,
        // so toAscii reads back only text whose chars are all 0x10 to 0xFF.
        for (int index = 0; index < count; ++index) {
            char ch = chars[index];
            s.append(Integer.toHexString(ch));
        }

        return s.toString();
    }

    public static String toHexString(byte[] buf) {
        char[] hexChars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder();
        byte[] bytes = buf;
        int count = buf.length;

        for (int index = 0; index < count; ++index) {
            byte b = bytes[index];
            // Masking undoes sign extension: byte 0xF0 is -16, becomes 240 and prints as "F0".
            int v = b & 255;
            sb.append(hexChars[v >>> 4]);
            sb.append(hexChars[v & 15]);
        }

        return sb.toString();
    }

    public static String toAscii(String arg) {
        StringBuilder s = new StringBuilder("");

        // Two hex digits per char; an odd-length input throws at the last substring.
        for (int cnt = 0; cnt < arg.length(); cnt += 2) {
            char y = (char) Integer.parseInt(arg.substring(cnt, cnt + 2), 16);
            s.append(y);
        }

        return s.toString();
    }

    public static byte[] toByteArrayFromHex(String arg) {
        int len = arg.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            // An odd length throws at charAt; a character that is not a hex digit counts as -1 and
            // is not rejected.
            data[i / 2] = (byte) ((Character.digit(arg.charAt(i), 16) << 4) + Character.digit(arg.charAt(i + 1), 16));
        }

        return data;
    }

    public static String toJavaHexArrayInitializer(byte[] buf) {
        char[] hexChars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder();
        byte[] bytes = buf;
        int count = buf.length;

        for (int index = 0; index < count; ++index) {
            byte b = bytes[index];
            int v = b & 255;
            sb.append("(byte) 0x");
            sb.append(hexChars[v >>> 4]);
            sb.append(hexChars[v & 15]);
            sb.append(", ");
        }

        String tmpStr = sb.toString();
        // Drops the trailing separator; an empty array gives "".
        if (tmpStr.endsWith(", ")) {
            tmpStr = tmpStr.substring(0, tmpStr.lastIndexOf(", "));
        }

        return tmpStr;
    }

    /** @deprecated */
    @Deprecated
    static public boolean isPluginEmbedded(Context context, String packageName) {
	try {
	    // False when the package is installed, true only when it is not found.
	    if (context.getPackageManager().getPackageInfo(packageName, 0) != null) {
		return false;
	    }
	} catch (PackageManager.NameNotFoundException e) {
	}

	return true;
    }

    /** @deprecated */
    @Deprecated
    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
	int width = bitmap.getWidth();
	int height = bitmap.getHeight();

	Matrix matrix = new Matrix();
	// One scale factor per axis: 100x50 to 200x200 gives 2.0 horizontally and 4.0 vertically.
	matrix.postScale((float) newWidth / width, (float) newHeight / height);

	// "recreate" the new bitmap
	Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

	// Only recycle the source when the size changed
	boolean shouldRecycle = (width != newWidth || height != newHeight);
	// With equal sizes createBitmap can return the source itself, so recycling it would also
	// recycle the result.
	if (shouldRecycle) {
	    recycleBitmapSafely(bitmap);
	}

	return scaledBitmap;
    }

    public static boolean isLaunchedFromHome(Intent startIntent) {
	if (startIntent != null) {
	    if (startIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
		return true;
	    }
	}

	return false;
    }

    public static boolean runLiveService(Context context, Class<?> targetCls, Intent startingIntent, String source) {

	boolean manualLaunch = isLaunchedFromHome(startingIntent);
	Context appContext = context.getApplicationContext();

	// A launch from the home screen starts the service even if it is already running, so it
	// receives manual_launch again; any other source starts it only when it is not running.
	if (!isLiveServiceRunning(appContext, targetCls) || manualLaunch) {
	    Intent intent = new Intent(appContext, targetCls);
	    intent.putExtra("source", source);
	    intent.putExtra("manual_launch", manualLaunch);

	    try {
		ComponentName startService = appContext.startService(intent);
		// False when the system found no service to start; the method also returns false when the
		// service was already running.
		return startService != null;
	    } catch (IllegalStateException e) {
		// Only when both the app targets 26 or above and the device runs 26 or above is the start
		// retried as a foreground service; the isForegroundService extra tells the service it was
		// started this way and must promote itself. Every other case rethrows.
		int appTargetSdkVersion = getTargetSdkVersion(appContext);
		if (appTargetSdkVersion >= 26 && android.os.Build.VERSION.SDK_INT >= 26) {
		    DebugLog("XOneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
		    intent.putExtra("isForegroundService", true);
		    ComponentName startService = appContext.startForegroundService(intent);
		    return startService != null;
		} else {
		    throw e;
		}
	    }
	} else {
	    return false;
	}
    }

    /***
     * helper to run live service
     */
    public static boolean runLiveService(Context context, Class<?> targetCls, boolean manualLaunch, String source) {

	Context appContext = context.getApplicationContext();

	if (!isLiveServiceRunning(appContext, targetCls)) {
	    Intent intent = new Intent(appContext, targetCls);
	    intent.putExtra("source", source);
	    intent.putExtra("manual_launch", manualLaunch);

	    try {
		ComponentName startService = appContext.startService(intent);
		return startService != null;
	    } catch (IllegalStateException e) {
		int appTargetSdkVersion = getTargetSdkVersion(appContext);
		if (appTargetSdkVersion >= 26 && android.os.Build.VERSION.SDK_INT >= 26) {
		    DebugLog("XOneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
		    intent.putExtra("isForegroundService", true);
		    ComponentName startService = appContext.startForegroundService(intent);
		    return startService != null;
		} else {
		    throw e;
		}
	    }
	} else {
	    return false;
	}
    }

    public static boolean runLiveService(Context context, String packageName, String targetCls, boolean manualLaunch, String source) {
        Context appContext = context.getApplicationContext();

        // isLiveServiceRunning only counts services in this app's own package, so for another
        // packageName the start is attempted every time.
        if (!isLiveServiceRunning(appContext, targetCls)) {
            Intent intent = new Intent();
            intent.setClassName(packageName, targetCls);
            intent.putExtra("source", source);
            intent.putExtra("manual_launch", manualLaunch);

               try {
                ComponentName startService = appContext.startService(intent);
                return startService != null;
            } catch (IllegalStateException e) {
                int appTargetSdkVersion = getTargetSdkVersion(appContext);
                if (appTargetSdkVersion >= 26 && android.os.Build.VERSION.SDK_INT >= 26) {
                    DebugLog("XOneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
                    intent.putExtra("isForegroundService", true);
                    ComponentName startService = appContext.startForegroundService(intent);
                    return startService != null;
                } else {
                    throw e;
                }
            }
        } else {
            return false;
        }
    }

    private static boolean isLiveServiceRunning(Context appContext, Class<?> targetCls) {
	return isLiveServiceRunning(appContext, targetCls.getName());
    }

    private static boolean isLiveServiceRunning(Context context, String targetCls) {
	Context appContext = context.getApplicationContext();
	final ActivityManager activityManager = getActivityManager(appContext);
	// Integer.MAX_VALUE asks for every running service the system is willing to report.
	final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
	int max_size = services.size();

	for (int index = 0; index < max_size; index++) {
	    ActivityManager.RunningServiceInfo runningServiceInfo = services.get(index);
	    // A service counts only when both its package and its fully qualified class name match.
	    if (appContext.getPackageName().equals(runningServiceInfo.service.getPackageName()) && targetCls.equals(runningServiceInfo.service.getClassName())) {
		return true;
	    }
	}

	return false;
    }

    public static ActivityManager getActivityManager(Context context) {
	final ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	if (activityManager == null) {
	    throw new NullPointerException("Cannot obtain ActivityManager service");
	} else {
	    return activityManager;
	}
    }

    public static String explainQueryPlan(SQLiteOpenHelper dbHelper, CharSequence sql) {
	if (TextUtils.isEmpty(sql)) {
	    return "";
	}

	// The database opened here is closed before returning, even when the plan query throws.
	final SQLiteDatabase openDatabase = dbHelper.getReadableDatabase();

	try {
	    return explainQueryPlan(openDatabase, sql);
	} finally {
	    closeSQLiteDatabaseSafely(openDatabase);
	}
    }

    public static String explainQueryPlan(SQLiteDatabase db, String table, String[] columns, String where, String[] whereArgs) {
	StringBuilder sb = new StringBuilder();
	sb.append("SELECT ");
	// Columns are joined by commas with no spaces: {"a","b"} gives "SELECT a,b".
	for (int i = 0; i < columns.length; i++) {
	    sb.append(columns[i]);
	    if (i < columns.length - 1) {
		sb.append(',');
	    }
	}
	sb.append(" FROM ").append(table);

	// Each argument is pasted in as written, replacing the ? placeholders from left to right.
	for (String a : whereArgs) {
	    where = where.replaceFirst("\\?", a);
	}

	sb.append(" WHERE ").append(where);

	return explainQueryPlan(db, sb);
    }

    public static String explainQueryPlan(SQLiteDatabase db, CharSequence sql) {
	if (TextUtils.isEmpty(sql)) {
	    return "";
	}

	Cursor cursor = null;

	try {
	    cursor = db.rawQuery("EXPLAIN QUERY PLAN " + sql, null);
	    if (cursor.moveToFirst()) {
		StringBuilder sb = new StringBuilder();
		// Each plan row contributes its detail text plus a newline; a null detail adds an empty
		// line.
		int i = cursor.getColumnIndex("detail");
		do {
		    String s = cursor.getString(i);
		    sb = sb.append(s == null ? "" : s).append('\n');
		} while (cursor.moveToNext());

		return sb.toString();
	    }

	    return "";
	} finally {
	    closeCursorSafely(cursor);
	}
    }

    public static MappedByteBuffer toMappedByteBuffer(File file) {
	if (file == null) {
	    throw new IllegalArgumentException("File parameter cannot be null");
	} else if (!file.exists()) {
	    throw new IllegalArgumentException("File " + file.getAbsolutePath() + " does not exist");
	} else if (!file.isFile()) {
	    throw new IllegalArgumentException("Path " + file.getAbsolutePath() + " is not a file");
	} else {
	    Closeable fileHandler = null;
	    Closeable fileChannel = null;
	    try {
		fileHandler = new RandomAccessFile(file, "r");
		fileChannel = ((RandomAccessFile) fileHandler).getChannel();
		// The mapping stays valid after the channel and file are closed in the finally block, so
		// the returned buffer is still usable.
		return ((FileChannel) fileChannel).map(FileChannel.MapMode.READ_ONLY, 0L, ((FileChannel) fileChannel).size());
	    } catch (Exception e) {
		// Checked I/O failures are rethrown unchecked, so this method declares no exceptions.
		throw ExceptionUtils.throwUnchecked(e);
	    } finally {
		closeSafely(fileChannel, fileHandler);
	    }
	}
    }

    /**
     * Almacena en el archivo lastexecuted.ini el appname que se esta leyendo en esta
     * instancia
     *
     * @throws java.io.IOException
     */
    public static void setLastAppExecutedField(Context context, String value, String key) throws IOException {
	Context appContext = context.getApplicationContext();
	File f = new File(appContext.getFilesDir(), "lastexecuted.ini");

	// The file is created empty on first use so IniFileHandler has something to load.
	if (!f.exists() && !f.createNewFile()) {
	    throw new IOException("Cannot create file " + f.getAbsolutePath());
	}

	IniFileHandler ini = new IniFileHandler(f);
	ini.setValue(key, value);
	ini.save(f);
    }

    public static String getLastAppExecutedField(Context context, String key, String name) throws IOException {
	Context appContext = context.getApplicationContext();
	File f = new File(appContext.getFilesDir(), "lastexecuted.ini");
	// A missing file and an empty value both fall back to name.
	if (!f.exists()) {
	    return name;
	}

	IniFileHandler ini = new IniFileHandler(f);
	String value = ini.getValue(key);
	if (TextUtils.isEmpty(value)) {
	    value = name;
	}
	return value;
    }

    public static String getLastExecutedAppName(Context context) throws IOException {
	return getLastAppExecutedField(context, "appname", "");
    }

    public static File getTempFolder(Context context) throws IOException {
        Context appContext = context.getApplicationContext();
        int appTargetSdkVersion = getTargetSdkVersion(appContext);
        File tmpDirFile;
        // The cache dir is used only when both the target and the device are 29 or above;
        // otherwise the xone/tmpfolder folder on external storage is created on demand.
        if(appTargetSdkVersion >= 29 && Build.VERSION.SDK_INT >= 29) {
            tmpDirFile = appContext.getCacheDir();
        } else {
            File sdcard = Environment.getExternalStorageDirectory();
            tmpDirFile = new File(sdcard, "xone/tmpfolder");
            if (!tmpDirFile.exists() && !tmpDirFile.mkdirs()) {
                // The message tells a permission problem apart from other creation failures.
                if (tmpDirFile.canWrite()) {
                    throw new IOException("Cannot create directory " + tmpDirFile.getAbsolutePath());
                } else {
                    throw new IOException("Cannot create directory " + tmpDirFile.getAbsolutePath() + ", write permission for this folder is not granted");
                }
            }
        }
        return tmpDirFile;
    }

    public static byte[] copyBufferRange(byte[] buf, int from, int to) {
	int rangeSize = to - from;
	if (rangeSize < 0)
	    throw new IllegalArgumentException(from + " > " + to);
	byte[] range = new byte[rangeSize];
	// Copies only what buf holds from from onward, so when to runs past buf.length the tail of
	// range stays zero: buf of 4 bytes with from 2 and to 6 gives 4 bytes, the last two zero. A
	// from beyond buf.length makes the copy length negative and arraycopy throws.
	System.arraycopy(buf, from, range, 0, Math.min(buf.length - from, rangeSize));
	return range;
    }

    public static ArrayList<String> getAllInstalledLicenseNumbers(Context context) throws IOException {
	Context appContext = context.getApplicationContext();
	final PackageManager pm = appContext.getPackageManager();

	ApplicationInfo ai;
	try {
	    ai = pm.getApplicationInfo(appContext.getPackageName(), 0);
	} catch (final PackageManager.NameNotFoundException e) {
	    throw ExceptionUtils.throwUnchecked(e);
	}

	final File dataDir = new File(ai.dataDir);

	// Only subfolders of the data dir whose names start with app_ and that hold a license.ini file
	// are kept.
	final File[] datadirFiles = dataDir.listFiles(new FileFilter() {
	    public boolean accept(File path) {
		if (path == null) {
		    return false;
		} else if (!path.exists() || !path.isDirectory()) {
		    return false;
		} else {
		    String fileName = path.getName();
		    if (TextUtils.isEmpty(fileName)) {
			return false;
		    } else if (!fileName.startsWith("app_")) {
			return false;
		    } else {
			final File licensedFile = new File(path, "/license.ini");
			return licensedFile.exists() && licensedFile.isFile();
		    }
		}
	    }
	});

	// listFiles returns null when the folder cannot be read, which yields an empty list like no
	// matches does.
	if (datadirFiles == null || datadirFiles.length <= 0) {
	    return new ArrayList<String>();
	} else {
	    final ArrayList<String> licenses = new ArrayList<String>();

	    for (final File licenseFolder : datadirFiles) {
		if (licenseFolder == null) {
		    continue;
		}

		final File licensedFile = new File(licenseFolder, "license.ini");
		final String licenseNumber = new IniFileHandler(licensedFile).getValue("License");
		// Folders with no License value are skipped; equal numbers from different folders are all
		// kept.
		if (!TextUtils.isEmpty(licenseNumber)) {
		    licenses.add(licenseNumber);
		}
	    }

	    return licenses;
	}
    }

    public static String getReplicaInventaryDeviceInfo(Context context, boolean brackets) {
	Resources appResources = context.getApplicationContext().getResources();
	final DisplayMetrics dm = appResources.getDisplayMetrics();

	final StringBuilder b = new StringBuilder();
	// When brackets is set the whole text is enclosed in double quote characters.
	if (brackets) {
	    b.append('"');
	}
	b.append(Build.MANUFACTURER).append(" ");
	// MODEL is preferred and DEVICE is the fallback; with both empty the text has two spaces in a
	// row.
	if (!TextUtils.isEmpty(Build.MODEL)) {
	    b.append(Build.MODEL);
	} else if (!TextUtils.isEmpty(Build.DEVICE)) {
	    b.append(Build.DEVICE);
	}
	b.append(" ");
	b.append(Build.PRODUCT);

	b.append(" Display:").append(dm.widthPixels).append("X").append(dm.heightPixels);

	if (brackets) {
	    b.append('"');
	}

	return b.toString();
    }

    /**
     * castea x al tipo de corchete de la derecha, si es nulo devuelve un valor
     * especificado
     */
    public static <T> T SafeGetValue(Object[] array, int index, T defaultValue) {
	if (array == null || array.length <= 0 || index < 0) {
	    return defaultValue;
	}

	if (array.length <= index) {
	    return defaultValue;
	}

	try {
	    // The cast is unchecked because of erasure, so this catch never fires here; a value of the
	    // wrong type fails later, at the caller's assignment.
	    return (T) array[index];
	} catch (ClassCastException e) {
	}

	return defaultValue;
    }

    public static BluetoothAdapter getNewBluetoothAdapterSafe(Context context) {
	try {
	    Context appContext = context.getApplicationContext();
	    PackageManager pm = appContext.getPackageManager();
	    // Null without the Bluetooth LE feature, and also on any exception.
	    if (!pm.hasSystemFeature("android.hardware.bluetooth_le")) {
		return null;
	    } else {
		return getNewBluetoothAdapter();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    public static BluetoothAdapter getNewBluetoothAdapter() {
        BluetoothAdapter adapter;
        // On the main thread the adapter is fetched directly; elsewhere the lookup runs on the
        // main thread and this thread waits for it.
        if (isUiThread()) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            try {
                adapter = runOnUiThreadAndWait(new GetBluetoothAdapterRunnable());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // A device with no adapter becomes an exception here; getNewBluetoothAdapterSafe turns
        // that into null.
        if (adapter == null) {
            throw new UnsupportedOperationException("Bluetooth adapter not found");
        } else {
            return adapter;
        }
    }

    private static Handler uiHandler;

    private static Handler getUiHandler() {
	// Created on first use and bound to the main looper.
	if (uiHandler == null) {
	    uiHandler = new Handler(Looper.getMainLooper());
	}

	return uiHandler;
    }

    public static void DebugLogStackTrace(CharSequence tag, CharSequence message) {
        if (!TextUtils.isEmpty(message)) {
            DebugLog(tag, message);
        }
        // StackTraceException is thrown nowhere; it is only used to capture the current stack for
        // the log.
        DebugLog(tag, getThrowableFullStackTrace(new StackTraceException()));
    }

    public static void DebugLogStackTrace(CharSequence message) {
        DebugLogStackTrace 	("XOneAndroidFramework", null);
    }

    static class StackTraceException extends Throwable {
    }

    public static String getMethodCaller() {
	final StackTraceElement[] callers = Thread.currentThread().getStackTrace();
	// 0 : this method
	// 1 : caller of this method
	// 2 : caller of caller
	// 3 : helper method to report
	// 4 : real source of call
	// 5 : from call
	final int expected_caller = 4; 
	// With fewer than five frames a placeholder is returned instead of an index error.
	if (expected_caller >= callers.length) {
	    return "<bottom of call stack>";
	}

	StackTraceElement caller = callers[expected_caller];
	return caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber();
    }

    public static long getInstanceCount(Class<?> classToCount) {
	// Debug.countInstancesOfClass is looked up by reflection; 0 is returned when it is missing or
	// yields no Number.
	final Method countInstancesOfClassMethod = WrapReflection.SafeGetMethod(Debug.class, "countInstancesOfClass", Class.class);
	if (countInstancesOfClassMethod == null) {
	    return 0;
	} else {
	    final Object result = WrapReflection.SafeStaticInvoke(countInstancesOfClassMethod, classToCount);
	    if (!(result instanceof Number)) {
        	return 0L;
	    }
	    return ((Number) result).longValue();
	}
    }

    public static boolean isIntuneCompilation() {
        // Intune calls below are made only when the MAM class resolves at run time.
        @SuppressLint("VisibleForTests") final Class<?> managedClass = WrapReflection.SafeGetClass("com.microsoft.intune.mam.client.app.MAMComponents");
        return managedClass != null;
    }

    public static String getIntuneId() {
        if (!isIntuneCompilation()) {
            return "";

        } else {
            @SuppressLint("VisibleForTests") MAMUserInfo identityMgr =
                    MAMComponents.get(MAMUserInfo.class);
            if (identityMgr == null) {
                return "";
            }
            final String primaryUser = identityMgr.getPrimaryUser();
            // No primary user is reported as an empty string, the same as a non-Intune build.
            if (primaryUser == null) {
                return "";
            }
            return primaryUser;
        }
    }

    public static boolean isIntunePinRequired(Context context) {
        if (!isIntuneCompilation()) {
            return false;
        }
        return MAMPolicyManager.getPolicy(context.getApplicationContext()).getIsPinRequired();
    }

    public static String getIso88591String(ByteArrayBuffer buffer) {
	if (buffer == null) {
	    return "";
	}
	return getIso88591String(buffer.toByteArray());
    }

    /**
     * Decodes the given byte array into a string using the "ISO-8859-1" charset.
     *
     * @param bytes the given byte array.
     * @return the decoded string.
     */
    private static String getIso88591String(byte[] bytes) {
	if (bytes == null) {
	    return "";
	}
	try {
	    // Both branches decode ISO-8859-1; the StandardCharsets overload needs KitKat and throws
	    // no checked exception.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	    } else {
		return new String(bytes, "ISO-8859-1");
	    }
	} catch (UnsupportedEncodingException e) {
	    throw ExceptionUtils.throwUnchecked(e);
	}
    }

    /**
     * Returns the "http.agent" system property, or "Java" followed by the Java version when it is empty.
     */
    public static String getDefaultHttpUserAgent() {
	final String httpAgent = System.getProperty("http.agent");
	if (!TextUtils.isEmpty(httpAgent)) {
	    return httpAgent;
	} else {
	    // No separator is put between "Java" and the version.
	    return "Java" + System.getProperty("java.version");
	}
    }

    public static void DebugLogStackTrace() {
	DebugLogStackTrace("XOneAndroidFramework", null);
    }

    public enum ScriptLanguage {
	JAVASCRIPT, VBSCRIPT
    };

    public static boolean checkMask( int value, int mask ) {
        // Any shared bit is enough, but the test is > 0: when bit 31 is the only shared bit the
        // result is negative and this returns false. With mask 0b0110 and value 0b0010 this is
        // true while hasFlag is false.
        return (value & mask) > 0;
    }

    public static int getZoom( int lParam, int intZoom ) {
        if( lParam > 0 ) {
            // Scales by a percentage and truncates: 200 at 150 gives 300, 3 at 50 gives 1. Zero
            // and negative values pass through unchanged.
            return (int) (lParam * (intZoom / 100.0f));
        } else {
            return lParam;
        }

    }

    public static boolean hasFlag(int n, int flagBit) {
        // Every bit of flagBit must be set; a flagBit of 0 always matches.
        return (n & flagBit) == flagBit;
    }

    public static boolean isTaskKillerInstalled(Context context) {
        return false;
    }
}
