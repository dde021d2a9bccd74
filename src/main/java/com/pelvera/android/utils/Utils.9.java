package com.pelvera.android.utils;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import com.pelvera.android.threading.RunnableWithBooleanResult;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.threading.RunnableWithFloatResult;
import com.pelvera.android.threading.RunnableWithIntResult;
import com.pelvera.android.threading.StateRunnable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;
import org.json.JSONException;
import org.json.JSONObject;
import xone.utils.JsonUtils;

public class Utils {
    private static Method getApplicationContextMethod = null;
    private static Context appContext = null;
    private static Class<?> cXoneApp = null;

    /**
     * All close helpers are static synchronized, so they share the Utils.class lock and a slow
     * close in one delays every other caller. Null entries are skipped, and each slot is set to
     * null so the caller's array stops referencing the closed handler.
     */
    public static synchronized void closeSafely(java.util.logging.Handler ...handlers) {
        if (handlers == null) {
            return;
        }

        if (handlers.length <= 0) {
            return;
        }

        for (int i = 0; i < handlers.length; ++i) {
            try {
                if (handlers[i] == null) {
                    continue;
                }

                handlers[i].close();
            }
            catch(Exception closeException) {
                closeException.printStackTrace();
            }
            handlers[i] = null;
        }
    }

    public static synchronized void closeCursorSafely(Cursor handler) {
        if (handler == null) {
            return;
        }

        try {
            handler.close();
        }
        catch(Exception closeException) {
            closeException.printStackTrace();
        }
    }

    public static synchronized void closeCursorSafely(Cursor ...handlers) {
        if (handlers == null) {
            return;
        }

        if (handlers.length <= 0) {
            return;
        }

        for (int i = 0; i < handlers.length; ++i) {
            try {
                if (handlers[i] == null) {
                    continue;
                }

                handlers[i].close();
            }
            catch(Exception closeException) {
                closeException.printStackTrace();
            }
            handlers[i] = null;
        }
    }

    public static synchronized void closeSQLiteDatabaseSafely(SQLiteDatabase handler) {
        if (handler == null) {
            return;
        }

        try {
            handler.close();
        }
        catch(Exception closeException) {
            closeException.printStackTrace();
        }
    }

    public static synchronized void closeSQLiteDatabaseSafely(SQLiteDatabase ...handlers) {
        if (handlers == null) {
            return;
        }

        if (handlers.length <= 0) {
            return;
        }

        for (int i = 0; i < handlers.length; ++i) {
            closeSQLiteDatabaseSafely(handlers[i]);
            handlers[i] = null;
        }
    }

    /**
     * An already closed socket is left alone, so calling this twice is harmless.
     */
    public static synchronized void closeSocketSafely(Socket handler) {
        if (handler == null) {
            return;
        }

        try {
            if (!handler.isClosed()) {
                handler.close();
            }
        }
        catch(Exception closeException) {
            closeException.printStackTrace();
        }
    }

    public static synchronized void closeSocketSafely(Socket ...handlers) {
        if (handlers == null) {
            return;
        }

        if (handlers.length <= 0) {
            return;
        }

        for (int i = 0; i < handlers.length; ++i) {
            closeSocketSafely(handlers[i]);
            handlers[i] = null;
        }
    }

    /**
     * Unlike the other varargs closers, entries in the array are left as they are.
     */
    public static synchronized void closeServerSocketSafely(ServerSocket ...serverSocketList) {
        if (serverSocketList == null) {
            return;
        }

        for (ServerSocket nextServerSocket : serverSocketList) {
            closeServerSocketSafely(nextServerSocket);
        }
    }

    public static synchronized void closeServerSocketSafely(ServerSocket serverSocket) {
        if (serverSocket == null) {
            return;
        }

        try {
            serverSocket.close();
        }
        catch(Exception closeException) {
            closeException.printStackTrace();
        }
    }

    /**
     * Ends only the current zip entry; the stream itself stays open for further entries.
     */
    private static void closeZipOutputStreamEntrySafely(ZipOutputStream zos) {
        if (zos == null) {
            return;
        }

        try {
            zos.closeEntry();
        }
        catch(Exception closeException) {
            closeException.printStackTrace();
        }
    }

    /**
     * Not wrapped in try, so any exception from recycle, including one for an array that is
     * already recycled, reaches the caller.
     */
    public static void recycleTypedArraySafely(TypedArray array) {
        if (array == null) {
            return;
        }

        array.recycle();
    }

    public static void recycleBitmapSafely(Bitmap ...args) {
        if (args == null) {
            return;
        }

        for (Bitmap mapToFree : args) {
            if (mapToFree != null) {
                recycleBitmapSafely(mapToFree);
            }
        }
    }

    /**
     * The isRecycled check makes repeated calls a no-op.
     */
    public static void recycleBitmapSafely(Bitmap mapToFree) {
        if (mapToFree == null) {
            return;
        }

        try {
            if (mapToFree.isRecycled()) {
                return;
            }

            mapToFree.recycle();
        }
        catch(Exception recycleException) {
            recycleException.printStackTrace();
        }
    }

    public static void clearListSafely(ArrayList<?> listToClear) {
        if (listToClear == null) {
            return;
        }

        try {
            listToClear.clear();
        }
        catch(Exception clearException) {
            clearException.printStackTrace();
        }
    }

    public static synchronized void disconnectSafely(HttpURLConnection handler) {
        if (handler == null) {
            return;
        }

        try {
            handler.disconnect();
        } catch(Exception disconnectException) {
            disconnectException.printStackTrace();
        }
    }

    public static synchronized void disconnectSafely(HttpURLConnection...handlers) {
        if (handlers == null) {
            return;
        }

        if (handlers.length <= 0) {
            return;
        }

        for (int i = 0; i < handlers.length; ++i) {
            try {
                if (handlers[i] == null) {
                    continue;
                }

                handlers[i].disconnect();
            }
            catch(Exception disconnectException) {
                disconnectException.printStackTrace();
            }
            handlers[i] = null;
        }
    }

    /**
     * A thread without a Looper can never be the main thread, so it reports false.
     */
    public static boolean isUiThread() {
        Looper looper = Looper.myLooper();

        if (looper == null) {
            return false;
        }

        return looper.equals(Looper.getMainLooper());
    }

    public static void runOnUiThread(Runnable runnable, Context context) {
        if (context instanceof Activity) {
            runOnUiThread(runnable, (Activity)context);
        }
        else {
            runOnUiThread(runnable);
        }
    }

    /**
     * Runs inline on the UI thread; otherwise the runnable is queued through the view.
     */
    public static void runOnUiThread(Runnable runnable, View view) {
        if (isUiThread()) {
            runnable.run();
        }
        else {
            view.post(runnable);
        }
    }

    /**
     * A destroyed Activity falls back to the main-thread handler, so the runnable still runs, just
     * without the Activity.
     */
    public static void runOnUiThread(Runnable runnable, Activity activity) {
        if (isActivityAlive(activity)) {
            activity.runOnUiThread(runnable);
        }
        else {
            runOnUiThread(runnable);
        }
    }

    public static void postOnUiThread(Runnable action) {
        getUiHandler().post(action);
    }

    public static void postOnUiThreadDelayed(Runnable action, long delayMillis) {
        getUiHandler().postDelayed(action, delayMillis);
    }

    /**
     * Before API 17 isDestroyed does not exist, so any non-null Activity counts as alive there.
     */
    @SuppressLint("NewApi")
    public static boolean isActivityAlive(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return true;
        }

        return !activity.isDestroyed();
    }

    public static void runOnUiThread(Runnable runnable) {
        if (isUiThread()) {
            runnable.run();
        }
        else {
            getUiHandler().post(runnable);
        }
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        if (isUiThread()) {
            runnable.run();
        }
        else {
            getUiHandler().postDelayed(runnable, delayMillis);
        }
    }

    /**
     * Blocks the calling thread until the UI thread has run r, polling every 100 ms, so a result
     * can arrive up to 100 ms late. When already on the UI thread, r runs inline, because waiting
     * there for queued work would never finish. Any exception from r is rethrown unchecked.
     */
    public static <T> T runOnUiThreadAndWait(RunnableWithException<T> r, Activity activity) {
        try {
            if (isUiThread()) {
                r.run();
                return r.getResult();
            }

            StateRunnable<T> runnable = new StateRunnable<T>(r);
            activity.runOnUiThread(runnable);

            while (!runnable.isFinished()) {
                Thread.sleep(100);
            }

            Exception e = runnable.getException();

            if (e != null) {
                throw e;
            }

            return r.getResult();
        }
        catch (Exception ex) {
            throw ExceptionUtils.throwUnchecked(ex);
        }
    }

    /**
     * Same contract as the Activity overload, but queued through view.post.
     */
    public static <T> T runOnUiThreadAndWait(RunnableWithException<T> r, View view) {
        try {
            if (isUiThread()) {
                r.run();
                return r.getResult();
            }

            StateRunnable<T> runnable = new StateRunnable<T>(r);
            view.post(runnable);

            while (!runnable.isFinished()) {
                Thread.sleep(100);
            }

            Exception e = runnable.getException();

            if (e != null) {
                throw e;
            }

            return r.getResult();
        }
        catch(Exception ex) {
            throw ExceptionUtils.throwUnchecked(ex);
        }
    }

    /**
     * Same contract as the Activity overload, but queued on the main-thread handler, so it does
     * not depend on any Activity or View.
     */
    public static <T> T runOnUiThreadAndWait(RunnableWithException<T> r) {
        try {
            if (isUiThread()) {
                r.run();
                return r.getResult();
            }

            StateRunnable<T> runnable = new StateRunnable<T>(r);
            getUiHandler().post(runnable);

            while (!runnable.isFinished()) {
                Thread.sleep(100);
            }

            Exception e = runnable.getException();

            if (e != null) {
                throw ExceptionUtils.throwUnchecked(e);
            }

            return r.getResult();
        }
        catch(Exception ex) {
            throw ExceptionUtils.throwUnchecked(ex);
        }
    }

    /**
     * Primitive-result variants follow the same wait, inline and rethrow rules as the generic
     * form.
     */
    public static boolean runOnUiThreadAndWait(RunnableWithBooleanResult r) {
        try {
            if (isUiThread()) {
                r.run();
                return r.getResult();
            }

            StateRunnable<Boolean> runnable = new StateRunnable<Boolean>(r);
            getUiHandler().post(runnable);

            while (!runnable.isFinished()) {
                Thread.sleep(100);
            }

            Exception e = runnable.getException();

            if (e != null) {
                throw ExceptionUtils.throwUnchecked(e);
            }

            return r.getResult();
        }
        catch(Exception ex) {
            throw ExceptionUtils.throwUnchecked(ex);
        }
    }

    public static float runOnUiThreadAndWait(RunnableWithFloatResult r) {
        try {
            if (isUiThread()) {
                r.run();
                return r.getResult();
            }

            StateRunnable<Float> runnable = new StateRunnable<Float>(r);
            getUiHandler().post(runnable);

            while (!runnable.isFinished()) {
                Thread.sleep(100);
            }

            Exception e = runnable.getException();

            if (e != null) {
                throw ExceptionUtils.throwUnchecked(e);
            }

            return r.getResult();
        }
        catch(Exception ex) {
            throw ExceptionUtils.throwUnchecked(ex);
        }
    }

    public static int runOnUiThreadAndWait(RunnableWithIntResult r) {
        try {
            if (isUiThread()) {
                r.run();
                return r.getResult();
            }

            StateRunnable<Integer> runnable = new StateRunnable<Integer>(r);
            getUiHandler().post(runnable);

            while (!runnable.isFinished()) {
                Thread.sleep(100);
            }

            Exception e = runnable.getException();

            if (e != null) {
                throw ExceptionUtils.throwUnchecked(e);
            }

            return r.getResult();
        }
        catch(Exception ex) {
            throw ExceptionUtils.throwUnchecked(ex);
        }
    }

    /**
     * The context is cached after the first successful lookup. If the reflected getContext returns
     * null, the method stays cached and is invoked again on each call until a non-null context is
     * stored. Any reflection failure is printed and yields null.
     */
    public static Context getApplicationContext() {
        if (appContext != null) {
            return appContext;
        }

        try {
            if (getApplicationContextMethod != null) {
                return (Context)getApplicationContextMethod.invoke(null);
            }

            if (cXoneApp == null) {
                cXoneApp = Class.forName("com.pelvera.android.framework.xoneApp");
            }

            getApplicationContextMethod = cXoneApp.getDeclaredMethod("getContext");
            appContext = (Context)getApplicationContextMethod.invoke(null);

            return appContext;
        }
        catch (Exception invokeException) {
            invokeException.printStackTrace();
            return null;
        }
    }

    /**
     * For example ("grp", "k") gives "grp_$_k".
     */
    public static String generateEventKey(String group, String key) {
        return group + "_$_" + key;
    }

    public static String getOneFromMultipleValues(String value) {
        return getOneFromMultipleValues(value, ";");
    }

    /**
     * The separator is a regular expression for String.split, not a literal. For example "a;b;c"
     * gives "a", ";b" gives "", and ";;" splits to an empty array and also gives "". An invalid
     * pattern is caught and yields "".
     */
    public static String getOneFromMultipleValues(String value, String separator) {
        try {
            if (TextUtils.isEmpty(value)) {
                return "";
            }

            if (TextUtils.isEmpty(separator)) {
                separator = ";";
            }

            String[] multiple = value.split(separator);

            if (multiple.length == 0) {
                return "";
            }

            return multiple[0];
        }
        catch (Exception getOneException) {
            getOneException.printStackTrace();
            return "";
        }
    }

    public static void doSignatureCheck(Context context, String signature) {
        if (!isSignatureValid(context, signature)) {
            throw new SecurityException("Signature verification failed");
        }
    }

    public static boolean isSignatureValid(Context context, String signature) {
        return isSignatureValid(context.getPackageManager(), context.getPackageName(), signature);
    }

    /**
     * The signature argument is looked up as a package name: every signer of that package must
     * also sign packageName. A mismatch throws SecurityException instead of returning false, so
     * this method only ever returns true, including when the first package has no signers.
     */
    public static boolean isSignatureValid(PackageManager manager, String packageName, String signature) {
        ArrayList<String> targetSigArray = getSignatureArray(manager, signature);
        ArrayList<String> currentSigArray = getSignatureArray(manager, packageName);

        for (String nextSignature : targetSigArray) {
            if (!currentSigArray.contains(nextSignature)) {
                throw new SecurityException("Signature is invalid");
            }
        }

        return true;
    }

    @SuppressWarnings("deprecation")
    public static ArrayList<String> getSignatureArray(PackageManager manager, String packageName) {
        try {
            PackageInfo pkg = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] arr = pkg.signatures;
            ArrayList<String> ret = new ArrayList<String>(arr.length);

            for (Signature nextSig : arr) {
                ret.add(new String(nextSig.toChars()));
            }

            return ret;
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static void copyAssetFile(Context context, String sourceFileName, File targetFile) {
        copyAssetFile(context.getApplicationContext().getAssets(), sourceFileName, targetFile);
    }

    /**
     * FileOutputStream truncates an existing target file. The data is copied in 1 KB chunks. Any
     * IOException, including the checks below, is rethrown as an unchecked RuntimeException.
     */
    public static void copyAssetFile(AssetManager assetManager, String sourceFileName, File targetFile) {
        InputStream input = null;
        FileOutputStream output = null;

        try {
            input = assetManager.open(sourceFileName);
            output = new FileOutputStream(targetFile);

            byte[] buffer = new byte[1024];
            int read;

            while((read = input.read(buffer)) != -1){
                output.write(buffer, 0, read);
            }

            // Verifies after writing that the target really is a regular file.
            if (!targetFile.exists()) {
                throw new IOException("copyAssetFile(): Cannot copy file " +
                        targetFile.getAbsolutePath());
            }

            if (!targetFile.isFile()) {
                throw new IOException("copyAssetFile(): " + targetFile.getAbsolutePath() +
                        " is not a file");
            }
        }
        catch (IOException fileException) {
            throw new RuntimeException(fileException);
        }
        finally {
            closeSafely(output, input);
        }
    }

    /**
     * FLAG_ constants from different groups reuse the same bits, so every name sharing a set bit
     * is logged. getInt(null) works because the constants are static.
     */
    public static void showFlags(Intent intent){
        try{
            Field[] fields = Intent.class.getDeclaredFields();

            for (Field field : fields){
                String name = field.getName();

                if (!name.startsWith("FLAG_")) {
                    continue;
                }

                int value = field.getInt(null);

                if ((value & intent.getFlags()) != 0) {
                    DebugLog("XOneAndroidFramework", "Flag name: " + name);
                }
            }
        }
        catch (Exception reflectionException) {
            reflectionException.printStackTrace();
        }
    }

    /**
     * Each trace is followed by an extra newline. A null or empty list gives "".
     */
    public static String getThrowableStackTrace(ArrayList<Throwable> handledErrors) {
        if (handledErrors == null || handledErrors.size() <= 0) {
            return "";
        }

        StringWriter writer = null;
        PrintWriter printWriter = null;

        try {
            writer = new StringWriter();
            printWriter = new PrintWriter(writer);

            for (Throwable t : handledErrors) {
                t.printStackTrace(printWriter);
                printWriter.append('\n');
            }

            return writer.toString();
        }
        finally {
            closeSafely(printWriter, writer);
        }
    }

    public static String getThrowableStackTrace(Throwable handledError) {
        StringWriter writer = null;
        PrintWriter printWriter = null;

        try {
            writer = new StringWriter();
            printWriter = new PrintWriter(writer);

            handledError.printStackTrace(printWriter);
            return writer.toString();
        }
        finally {
            closeSafely(printWriter, writer);
        }
    }

    /**
     * Builds its own trace format: a leading newline, then "class <name>: <message>"
     * (Class.toString adds the "class " prefix), then every frame with no "... n more" folding. A
     * throwable with no frames contributes no header line, but its causes are still written.
     */
    public static String getThrowableFullStackTrace(Throwable handledError) {
        if (handledError == null) {
            return "";
        }

        StringWriter writer = new StringWriter();
        writer.write('\n');

        StackTraceElement[] stackTrace = handledError.getStackTrace();

        if (stackTrace != null && stackTrace.length > 0) {
            writer.write(handledError.getClass() + ": " + handledError.getMessage());
            writer.write('\n');

            for (StackTraceElement frame : stackTrace) {
                writer.write("    at " + frame.getClassName() + "." + frame.getMethodName() +
                        "(" + frame.getFileName() + ":" + frame.getLineNumber() + ")");
                writer.write('\n');
            }
        }

        Throwable cause = handledError.getCause();

        // Each cause with frames gets a separate "Caused by:" line before its header.
        while (cause != null) {
            stackTrace = cause.getStackTrace();

            if (stackTrace != null && stackTrace.length > 0) {
                writer.write("Caused by:");
                writer.write('\n');

                writer.write(cause.getClass() + ": " + cause.getMessage());
                writer.write('\n');

                for (StackTraceElement frame : stackTrace) {
                    writer.write("    at " + frame.getClassName() + "." + frame.getMethodName() +
                            "(" + frame.getFileName() + ":" + frame.getLineNumber() + ")");
                    writer.write('\n');
                }
            }

            cause = cause.getCause();
        }

        return writer.toString();
    }

    public static void printFullStackTrace(Throwable handledError) {
        if (handledError == null) {
            return;
        }

        String fullStackTrace = getThrowableFullStackTrace(handledError);

        if (TextUtils.isEmpty(fullStackTrace)) {
            return;
        }

        System.err.print(fullStackTrace);
    }

    public static String getThrowableMessage(Throwable throwable) {
        if (throwable == null) {
            return "";
        }

        String message = throwable.getClass().getSimpleName();

        if (TextUtils.isEmpty(throwable.getMessage())) {
            return message;
        }

        return message + "(): " + throwable.getMessage();
    }

    /**
     * Debug.MemoryInfo totals are in kilobytes. Asking only for our own pid means the result array
     * holds exactly one entry. Below API 16 a JSON object with only an "Error" key is returned.
     */
    public static JSONObject getProcessRamSize(Context context)
            throws JSONException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return new JSONObject().put("Error", "Android version not supported");
        }

        ActivityManager activityManager = getService(context, Context.ACTIVITY_SERVICE);

        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        int pss = memoryInfo[0].getTotalPss();
        int priv = memoryInfo[0].getTotalPrivateDirty();
        int shared = memoryInfo[0].getTotalSharedDirty();

        return new JSONObject()
                    .put("PSS", pss)
                    .put("PRIV", priv)
                    .put("SHARED", shared);
    }

    /**
     * MAX is the memory class in megabytes, while TOTAL, USED and FREE are bytes from the Java
     * runtime. Below API 16 only "Error" is present.
     */
    public static JSONObject getProcessRamStack(Context context)
            throws JSONException {
        JSONObject result = new JSONObject();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return result.put("Error", "Android version not supported");
        }

        ActivityManager activityManager = getService(context, Context.ACTIVITY_SERVICE);
        long maxHeap = activityManager.getMemoryClass();

        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        int pss = memoryInfo[0].getTotalPss();
        int priv = memoryInfo[0].getTotalPrivateDirty();
        int shared = memoryInfo[0].getTotalSharedDirty();

        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        // USED counts the committed heap minus its free part, and FREE is free space inside the
        // committed heap, not up to the limit. For example, 64 MB committed with 16 MB free gives
        // USED 48 MB and FREE 16 MB.
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long freeMemory = runtime.freeMemory();

        result.put("TOTAL", maxMemory);
        result.put("MAX", maxHeap);
        result.put("USED", usedMemory);
        result.put("FREE", freeMemory);

        return result;
    }

    /**
     * Produces three CRLF-separated lines: the url, a header row and a value row. The first column
     * is unpadded and the next two are right-aligned to 12 characters.
     */
    public static String formatMemoryResponse(Context context, String url)
            throws JSONException {
        JSONObject stackRam = getProcessRamStack(context);

        String result = url + "\r\n";

        String headers = String.format("%s%12s%12s", "MAX", "USED", "FREE");

        String values = String.format("%s%12s%12s",
                android.text.format.Formatter.formatShortFileSize(context,
                        JsonUtils.SafeGetLong(stackRam,"MAX")),
                android.text.format.Formatter.formatShortFileSize(context,
                        JsonUtils.SafeGetLong(stackRam, "USED")),
                android.text.format.Formatter.formatShortFileSize(context,
                        JsonUtils.SafeGetLong(stackRam, "FREE")));

        result += (headers + "\r\n");
        result += values;

        return result;
    }
}
