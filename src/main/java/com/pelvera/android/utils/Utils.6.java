package com.pelvera.android.utils;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.norsarix.http.AsyncHttpClient;
import com.norsarix.http.AsyncHttpGet;
import com.pelvera.android.callbacks.DownloadFileCallback;
import com.pelvera.android.threading.RunnableWithException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class Utils {

    public static String getPhoneNumber(Context context){
        TelephonyManager telephonyManager = getService(context, Context.TELEPHONY_SERVICE);
        return telephonyManager.getLine1Number();
    }

    public static void hideNotification(Context context){
        NotificationManager notificationManager = getService(context, Context.NOTIFICATION_SERVICE);
        // Id of the framework notification
        notificationManager.cancel(155555);
    }

    public static String getTimeSeparator(String sTime){
        // The separator is the first non-digit character left once the digits are removed, so
        // "10.20" gives "." and "10:20 p. m." gives ":".
        sTime = sTime.replaceAll("[0-9]", "");

        if (TextUtils.isEmpty(sTime))
            //No puede ser vacio!
            return ":";

        return String.valueOf(sTime.charAt(0));
    }

    /**
     * Returns -1 for an empty string, an unknown iTimePart or a missing part. A part that is not
     * numeric throws NumberFormatException instead.
     */
    public static int getTimePartFromDateString(String sTime, int iTimePart){
        if (TextUtils.isEmpty(sTime))
            return -1;

        String MERIDIEM_AM = " a. m.";
        String MERIDIEM_PM = " p. m.";

        // The AM/PM markers are matched with a plain space, so non-breaking spaces in the input
        // are turned into spaces first; otherwise neither marker is found and a PM hour is not
        // shifted.
        sTime = sTime.replace('\u00A0', ' ');
        boolean bIsAM = sTime.contains(MERIDIEM_AM);
        boolean bIsPM = sTime.contains(MERIDIEM_PM);
        boolean bIsTwelveHours = bIsAM || bIsPM;

        String[] TimeParts = splitDateTime(sTime);

        switch (iTimePart){
            case 0: // hh
                if (TimeParts.length > 0){
                    String sPart = TimeParts[0];
                    int iHours = Integer.parseInt(sPart);

                    if (bIsPM)
                        iHours += 12; //Ajustamos

                    return iHours;
                }

                break;
            case 1: // mm
                if (TimeParts.length > 1){
                    String sPart =  TimeParts[1];
                    sPart = (bIsTwelveHours)
                            ? sPart.replace(MERIDIEM_AM, "").replace(MERIDIEM_PM, "")
                            : sPart;

                    return Integer.parseInt(sPart);
                }

                break;
            case 2: // ss
                if (TimeParts.length > 2){
                    String sPart =  TimeParts[2];
                    sPart = (bIsTwelveHours)
                            ? sPart.replace(MERIDIEM_AM, "").replace(MERIDIEM_PM, "")
                            : sPart;

                    // The seconds part may carry a fraction, so "30.45" gives 30; without a dot
                    // the whole part is parsed.
                    String[] splittedPart =  sPart.split("\\.");

                    if (splittedPart.length == 1)
                        return Integer.parseInt(sPart);
                    else
                        return Integer.parseInt(splittedPart[0]);
                }

                break;
            case 3: // cc
                if (TimeParts.length > 3){
                    String sPart =  TimeParts[3];
                    // Case 3 reads the fourth colon-separated part when there is one; otherwise it
                    // takes the digits after the dot in the seconds part, so "10:20:30.45" gives
                    // 45.
                    return Integer.parseInt((bIsTwelveHours)
                            ? sPart.replace(MERIDIEM_AM, "").replace(MERIDIEM_PM, "")
                            : sPart);
                }
                else if (TimeParts.length > 2){ // ss.cc
                    String sPart =  TimeParts[2];
                    sPart = (bIsTwelveHours)
                            ? sPart.replace(MERIDIEM_AM, "").replace(MERIDIEM_PM, "")
                            : sPart;

                    String[] splittedPart =  sPart.split("\\.");

                    if (splittedPart.length > 1)
                        return Integer.parseInt(splittedPart[1]);
                }

                break;
        }

        return -1;
    }

    private static String[] splitDateTime(final String sTime){
        // Colons are tried first. If the first piece is not a number, as in "10.20.30" where the
        // colon split leaves the whole string, the text is split on dots instead.
        String[] Parts = sTime.split(":");

        try {
            Integer.parseInt(Parts[0]);
            return Parts;
        }
        catch (NumberFormatException ignored) {}

        Parts = sTime.split("\\.");
        // This second parse is not caught, so a string that splits into a number on neither
        // separator throws NumberFormatException to the caller.
        Integer.parseInt(Parts[0]);
        return Parts;
    }

    public static File getDataFilePath(Context c){
        String sPath = c.getFilesDir().getAbsolutePath() + "/repexchange";
        return new File(sPath);
    }

    public static String getWellFormedFilePath(String s){
        // The replacements are literal, not regex, so "$$" is written as two dollar signs: "a
        // b?x=1&y" becomes "a_b$x$$1$_y".
        return s.replace(" ", "_").
                replace("?", "$").
                replace("=", "$$").
                replace("&", "$_");
    }

    /**
     * A missing path or a plain file is left untouched. Failures are logged and the walk goes on.
     */
    public static void deleteFolder(File folder) {
        if (!folder.exists())
            return;

        if (!folder.isDirectory())
            return;

        File[] files = folder.listFiles();

        // listFiles returns null when the folder cannot be read; then only the folder itself is
        // tried.
        if (files != null)
            for (File f : files) {
                if (f.isDirectory())
                    deleteFolder(f);
                else
                    if (!f.delete())
                        DebugLog("XOneAndroidFramework", "Error, cannot delete file " + f.getAbsolutePath());
            }

        // Children are removed first because a directory can only be deleted once it is empty.
        if (!folder.delete())
            DebugLog("XOneAndroidFramework", "Error, cannot delete folder " + folder.getAbsolutePath());
    }

    /**
     * Unlike deleteFolder, the first failed delete throws, so entries not yet visited are left in
     * place.
     */
    public static void deleteFolderUnsafe(File folder) throws IOException {
        if (!folder.exists())
            return;

        if (!folder.isDirectory())
            return;

        File[] files = folder.listFiles();

        if (files != null)
            for (File f : files) {
                if (f.isDirectory())
                    deleteFolderUnsafe(f);
                else
                    if (!f.delete())
                        throw new IOException("Error, cannot delete file " + f.getAbsolutePath());
            }

        if (!folder.delete())
            throw new IOException("Error, cannot delete folder " + folder.getAbsolutePath());
    }

    /**
     * The folder itself is kept. Returns true whenever there was at least one entry, even if some
     * deletes failed, and false for an empty, missing or non-directory path.
     */
    public static boolean deleteFolderContents(File folder) {
        if (!folder.exists())
            return false;

        if (!folder.isDirectory())
            return false;

        File[] files = folder.listFiles();

        if (files != null && files.length > 0){
            for (File f : files) {
                if (f.isDirectory())
                    deleteFolder(f);
                else
                    if (!f.delete())
                        DebugLog("XOneAndroidFramework", "Error, cannot delete " + f.getAbsolutePath());
            }

            return true;
        }

        return false;
    }

    public static void deleteFolder(String sPath){
        deleteFolder(new File(sPath));
    }

    public static int getRelativeLeft(View myView) {
        // Offsets are added up the parent chain until the parent is the root view, so the result
        // is relative to the root view. Every parent on the way must be a View for the cast to
        // hold.
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    public static int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    public static int getRelativeBottom(View myView){
        if (myView.getParent() == myView.getRootView())
            return myView.getBottom();
        else
            return myView.getBottom() + getRelativeBottom((View) myView.getParent());
    }

    public static String getFileExtension(File f){
        if (f == null)
            return "";

        return getFileExtension(f.getAbsolutePath());
    }

    public static String getFileExtension(String sPath){
        if (TextUtils.isEmpty(sPath))
            return "";

        int dotPos = sPath.lastIndexOf(".");

        // The text after the last dot is returned in lower case, so "photo.JPG" gives "jpg"; with
        // no dot the result is "".
        if (dotPos >= 0)
            return sPath.substring(dotPos + 1).toLowerCase();

        return "";
    }

    public static String getSafeStringIntentExtra(Intent i, String name){
        return (i.hasExtra(name)) ? i.getStringExtra(name) : null;
    }

    public static String getFieldFromFile(String path, String filename, String fieldname){
        File f = new File(path + "/" + filename);
        return getFieldFromFile(f, fieldname);
    }

    public static String getFieldFromFile(File f, String fieldname){
        // A missing file gives null rather than an empty value.
        if (!f.exists())
            return null;

        IniFileHandler iniFieldsHandler = new IniFileHandler();
        iniFieldsHandler.LoadFile(f);
        return iniFieldsHandler.getValue(fieldname);
    }

    public static boolean isReplicatorServiceRunning(Context c){
        ActivityManager manager = getService(c, Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service, so the match is not cut short by a
        // limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.pelvera.replicator.ReplicatorIntentService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static <T> T SafeGetParameter(Object[] Parametros, int iIdxParam, T Default){
        if (Parametros == null)
            return Default;
        // iIdxParam must not be negative; only indexes past the end fall back to Default.
        if (Parametros.length <= iIdxParam)
            return Default;

        // The cast is unchecked, so a wrong type only fails where the caller assigns the result. A
        // null element is returned as null, not as Default.
        return (T) Parametros[iIdxParam];
    }

    public static int SafeGetInteger(Object[] Parametros, int iIdxParam, int Default){
        if (Parametros == null)
            return Default;
        if (Parametros.length <= iIdxParam)
            return Default;

        Object o = Parametros[iIdxParam];

        if (o == null)
            return Default;

        return NumberUtils.SafeToInt(o, Default);
    }

    public static boolean SafeGetBoolean(Object[] Parametros, int iIdxParam, boolean Default){
        if (Parametros == null)
            return Default;
        if (Parametros.length <= iIdxParam)
            return Default;

        Object o = Parametros[iIdxParam];

        if (o == null)
            return Default;

        return StringUtils.ParseBoolValue(o.toString(), Default);
    }

    public static String SafeGetString(Object[] Parametros, int iIdxParam, String Default){
        if (Parametros == null)
            return Default;
        if (Parametros.length <= iIdxParam)
            return Default;

        Object o = Parametros[iIdxParam];

        if (o == null)
            return Default;

        return StringUtils.SafeToString(o, Default);
    }

    public static void SafeDismissDialog(Dialog d){
        if (d == null)
            return;

        // Any exception from dismiss is printed and swallowed, so callers never see it.
        try{
            if (d.isShowing())
                d.dismiss();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void CheckNullParameters(String sScript, Object[] Parameters){
        if (Parameters == null)
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. Faltan par\u00e1metros para '" + sScript + "'");
    }

    public static void CheckIncorrectParamCount(String sScript, Object[] Parameters, int iParamCount){
        // Comprobar itemCount
        if (Parameters == null){
            // A null array counts as zero parameters, so it passes only when iParamCount is 0.
            if (iParamCount != 0)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sScript + "'");
        }
        else{
            if (Parameters.length != iParamCount)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sScript + "'");
        }
    }

    public static void CheckIfUserInterfaceThread(String sScript){
        // Comprueba que no se ejecute en el thread de la UI
        if (isUiThread())
            throw new IllegalStateException(sScript + " cannot be called from the UI thread");
    }

    public static void CheckIncorrectParamRange(String sScript, Object[] Parameters, int iMinValue, int iMaxValue){
        // Comprobar itemCount
        if (Parameters == null){
            if (iMinValue != 0)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sScript + "'");
        }
        else{
            if (Parameters.length < iMinValue)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sScript + "'");

            // An iMaxValue of -1 means there is no upper limit on the count.
            if (Parameters.length > iMaxValue && iMaxValue != -1)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sScript + "'");
        }
    }

    public static void CheckMinimumParamCount(String sScript, Object[] Parameters, int iMin){
        if (Parameters == null){
            if (iMin != 0)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. Se necesita un m\u00ednimo de " + iMin + " par\u00e1metros para '" + sScript + "'");
        }
        else{
            if (Parameters.length < iMin)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. Se necesita un m\u00ednimo de " + iMin + " par\u00e1metros para '" + sScript + "'");
        }
    }

    public static void takeScreenshotFromView(final View view, final File output) throws Exception {
        Bitmap bmp;

        boolean restore = view.isDrawingCacheEnabled();

        // The drawing cache must be built on the UI thread, so calls from other threads hand the
        // work over and wait for the bitmap.
        if (isUiThread()){
            // Get the screen shot
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            bmp = view.getDrawingCache();
        }
        else {
            bmp = runOnUiThreadAndWait(new RunnableWithException<Bitmap>() {
                @Override
                public void run() {
                    // Get the screen shot
                    view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    view.setDrawingCacheEnabled(true);
                    view.buildDrawingCache();
                    setResult(view.getDrawingCache());
                }
            });
        }

        // When the cache yields no bitmap, no output file is created.
        if (bmp != null) {
            FileOutputStream out = new FileOutputStream(output);

            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            finally {
                closeSafely(out);
            }
        }

        // The drawing cache is switched off again only if it was off before this call.
        if (!restore)
            view.setDrawingCacheEnabled(false);
    }

    public static void takeScreenshotFromView(View view,
                                              Bitmap.CompressFormat compressFormat,
                                              int iWidth,
                                              int iHeight,
                                              String outputPath) throws FileNotFoundException {
        // Get the screen shot
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = view.getDrawingCache();

        if (bmp == null)
            return;

        //TODO: Implement some real quality magic
        if (bmp.getWidth() != iWidth || bmp.getHeight() != iHeight){
            Bitmap resized = Bitmap.createScaledBitmap(bmp,
                    iWidth,
                    iHeight,
                    false);
            if (!bmp.isRecycled())
                bmp.recycle();
            bmp = resized;
        }

        File output = new File(outputPath);
        FileOutputStream out = new FileOutputStream(output);

        try{
            bmp.compress(compressFormat, 100, out);
        }
        finally{
            closeSafely(out);
        }

        // This overload always leaves the drawing cache disabled, whatever state it had before.
        view.setDrawingCacheEnabled(false);
        if (!bmp.isRecycled())
            bmp.recycle();
    }

    public static Bitmap takeScreenshotFromView(View view){
        boolean restore = view.isDrawingCacheEnabled();

        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = view.getDrawingCache();
        // The copy is taken before the cache state is restored, because turning the cache off can
        // release the cache bitmap.
        Bitmap cpy = Bitmap.createBitmap(bmp);

        view.setDrawingCacheEnabled(restore);
        PicturesUtils.recycleBitmapSafely(bmp);
        return cpy;
    }

    public static void downloadFileSync(String sUrl, File outputFile) throws IOException, InterruptedException {
        downloadFileSync(Uri.parse(sUrl), outputFile);
    }

    public static void downloadFileSync(String sUrl, String outputPath) throws IOException, InterruptedException {
        File f = new File(outputPath);
        downloadFileSync(Uri.parse(sUrl), f);
    }

    public static void downloadFileSync(URL url, String outputPath) throws IOException, InterruptedException {
        File f = new File(outputPath);
        downloadFileSync(Uri.parse(url.toString()), f);
    }

    public static void downloadFileSync(URL url, File outputFile) throws IOException, InterruptedException {
        downloadFileSync(Uri.parse(url.toString()), outputFile);
    }

    public static void downloadFileSync(Uri uri, String outputPath) throws IOException, InterruptedException {
        downloadFileSync(uri, new File(outputPath));
    }

    public static void downloadFileSync(Uri uri, File outputFile) throws IOException, InterruptedException {
        File parentFolder = outputFile.getParentFile();

        // Parent folders are created before the request so the response can be written straight to
        // outputFile.
        if (parentFolder != null && !parentFolder.exists()) {
            if (!parentFolder.mkdirs()){
                throw new IOException("Download failed! Cannot create parent folder " + parentFolder.getAbsolutePath());
            }
        }

        String sUrl = uri.toString();

        // Only http and https URLs are downloaded; any other scheme throws
        // IllegalArgumentException.
        if (sUrl.startsWith("http://") || sUrl.startsWith("https://")) {
            DebugLog("XOneAndroidFramework", "Downloading file " + sUrl + " to " + outputFile.getAbsolutePath() + "...");

            AsyncHttpGet httpGet = new AsyncHttpGet(uri);

            //*** Timeout: 15 seconds
            httpGet.setTimeout(15000);

            DownloadFileCallback cb = new DownloadFileCallback();
            Future<File> f = AsyncHttpClient.getDefaultInstance().executeFile(httpGet, outputFile, cb);
            File result;

            try{
                result = f.get();
            }
            catch (ExecutionException executionException){
                // The cause of the failed download is rethrown unchecked, so it can reach the
                // caller without being declared here.
                throw ExceptionUtils.throwUnchecked(executionException);
            }

            // The future can complete before the callback has finished, so this polls every 100 ms
            // until the callback says it is done. There is no upper bound on the wait.
            while (!cb.isFinished()){
                Thread.sleep(100);
            }

            if (result == null)
                throw new NullPointerException("Download failed, file == null");
            if (!result.exists())
                throw new IOException("Download failed, file doesn't exist");
            if (!result.isFile())
                throw new NullPointerException("Download failed, path " + result.getAbsolutePath() + " is not a file");

            DebugLog("XOneAndroidFramework", "Download OK!");
        }
        else {
            throw new IllegalArgumentException("Invalid URL");
        }
    }

    public static Intent getFrameworkIntent(Context context, String customBasePackageName, String sAppName) throws PackageManager.NameNotFoundException {
        String packageName;
        String mainEntryPointClass;

        Intent intent = new Intent();

        // A custom package name is used as given, without looking up the framework package.
        if (TextUtils.isEmpty(customBasePackageName)) // Standard framework package
            packageName = getFrameworkPackageName(context);
        else
            packageName = customBasePackageName; // Custom package name specified: let's avoid getFrameworkPackageName

        mainEntryPointClass = getFrameworkEntryPointClass(context, packageName, "mainEntry", 1);

        // Without an entry point class no component can be set, so this fails instead of returning
        // an incomplete intent.
        if (TextUtils.isEmpty(mainEntryPointClass))
            throw new NullPointerException("Cannot get framework entry point class");

        intent.setComponent(new ComponentName(packageName, mainEntryPointClass));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("appname", sAppName);

        return intent;
    }

    public static Bitmap getShortcutBitmap(Context context, File iconSource){
        Bitmap bmp;

        if (iconSource.exists() && iconSource.isFile()){
            bmp = BitmapFactory.decodeFile(iconSource.getAbsolutePath());
        }
        else {
            //Default icon
            Drawable dw = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);

            if (dw != null){
                bmp = PicturesUtils.toBitmap(dw);

                if (bmp == null)
                    return null;
            }
            else{
                return null;
            }
        }

        // Step 1: getting the shortcut icon size
        int iIconSize;
        Bitmap scaled;
        WindowManager windowService = getService(context, Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowService.getDefaultDisplay().getMetrics(displayMetrics);
        bmp.setDensity(displayMetrics.densityDpi);

        // Icon size by density bucket: low 36, medium 48, high 72, xhigh 96, xxhigh and above 144
        // pixels.
        if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
            iIconSize = 36; //Base 48
            scaled = Bitmap.createScaledBitmap(bmp, iIconSize, iIconSize, true);
        }
        else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            iIconSize = 48;
            scaled = Bitmap.createScaledBitmap(bmp, iIconSize, iIconSize, true);
        }
        else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            iIconSize = 72;
            scaled = Bitmap.createScaledBitmap(bmp, iIconSize, iIconSize, true);
        }
        else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            iIconSize = 96;
            scaled = Bitmap.createScaledBitmap(bmp, iIconSize, iIconSize, true);
        }
        else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XXHIGH){
            iIconSize = 144; //Base 48
            scaled = Bitmap.createScaledBitmap(bmp, iIconSize, iIconSize, true);
        }
        else{
            iIconSize = 144;
            scaled = Bitmap.createScaledBitmap(bmp, iIconSize, iIconSize, true);
        }

        // Bitmap.sameAs is only available from HONEYCOMB_MR1, so on older versions the source
        // bitmap is never recycled here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
            // Release the source bitmap if scaling produced a new one
            if (!scaled.sameAs(bmp))
                bmp.recycle();
        }

        return scaled;
    }

    public static ArrayList<IconCreationResult> createAllAppsShortcut(Context c, String shortcutType)
            throws PackageManager.NameNotFoundException, IOException {
        String sPackageName;
        final Context context = c;
        File iconSource;

        // Step 1: find all app folders
        File packageFolder = new File(context.getFilesDir().getParent());
        File[] packageFolderContents = packageFolder.listFiles();

        ArrayList<IconCreationTask> tasks = new ArrayList<IconCreationTask>();

        if (packageFolderContents != null){
            for (File f : packageFolderContents){
                if (isXoneAppFolder(f)){
                    // substring(4) strips the "app_" prefix, which isXoneAppFolder has already
                    // required.
                    sPackageName = f.getName().substring(4);
                    iconSource = getAppIcon(context, shortcutType, sPackageName);

                    tasks.add(new IconCreationTask(sPackageName, iconSource));
                }
            }
        }

        // Step 2: Create shortcuts
        ArrayList<IconCreationResult> results = new ArrayList<IconCreationResult>();

        for (IconCreationTask task : tasks){
            sPackageName = task.getAppName();
            iconSource = task.getIcon();

            // An app without an icon file is reported as failed and no shortcut is attempted.
            if (!iconSource.exists() || !iconSource.isFile())
                results.add(new IconCreationResult(sPackageName, false));
            else
                results.add(createAppShortcut(context, iconSource, shortcutType, sPackageName)
                        ? new IconCreationResult(sPackageName, true) : new IconCreationResult(sPackageName, false));
        }

        return results;
    }

    public static boolean isXoneAppFolder(File folder){
        //Comprueba todos los requisitos necesarios para que una carpeta sea una App XO1
        if (folder == null)
            return false;
        if (!folder.exists())
            return false;
        // A folder counts as an app only if it is named "app_..." and contains a license.ini file.
        if (!folder.getName().startsWith("app_"))
            return false;

        // folder : subcarpeta de la base
        // 1) <package>/files
        // 2) <package>/app_<appName>
        File licenseFile = new File(folder, "license.ini");

        return licenseFile.exists() && licenseFile.isFile();
    }

    public static File getAppIcon(Context context, String shortcutType, String sPackageName) throws PackageManager.NameNotFoundException {
        // When embedded, icons come from this package's own data folder; otherwise from the data
        // folder of the package named by shortcutType, which throws NameNotFoundException if that
        // package is not installed.
        String basePath = isXOneLiveEmbedded(context)
                ? context.getFilesDir().getParent()
                : context.getPackageManager().getPackageInfo(shortcutType, 0).applicationInfo.dataDir;

        basePath += "/app_" + sPackageName;
        File iconSource = new File(basePath, "icon.png");
        return iconSource;
    }

}
