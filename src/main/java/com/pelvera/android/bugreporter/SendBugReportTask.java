/*
 * Builds a bug report and uploads it to a log server as a multipart/form-data POST. The report
 * holds optional device info, the error message, the stack trace and a logcat dump, written to a
 * log file in a temp directory. That file is zipped with an optional screenshot of a weakly held
 * root view. When run as an AsyncTask, doInBackground names the thread and calls
 * sendBugReportSync, and onPostExecute turns the boolean result into a notification.
 * sendBugReportSync can also be called directly: on the UI thread it loosens StrictMode to allow
 * network use, and doSendBugReport restores the saved policy in its finally block. The device-info
 * decision is cached in a static field shared by every instance, and getLogServerUrl switches http
 * to https when the platform's network security policy forbids cleartext.
 */
package com.pelvera.android.bugreporter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import xone.utils.ByteArrayBuffer;

/**
 * Each constructor delegates to the six-argument one; unless a URL is passed, the log server comes
 * from the default_log_server_url string resource.
 */
public class SendBugReportTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "SendBugReportTask";

    /**
     * Looked for among the app's requested manifest permissions; its presence decides whether
     * BasicInfo goes into the log.
     */
    private static final String MANIFEST_PERMISSION_LOG_INCLUDE_DEVICE_INFO = "com.pelvera.android.permission.LOG_INCLUDE_DEVICE_INFO";

    private static final int SEND_BUG_REPORT_NOTIFICATION_ID = 3000;
    /**
     * Upper bound of each logcat read, 64 KB.
     */
    private static final int MAX_BUFFER_SIZE = 65536; /*1024 * 64*/
    /**
     * Null means not yet checked; once isIncludeDeviceInfoPermissionGranted stores true or false,
     * every later instance in the process reuses it without asking the PackageManager again.
     */
    private static Boolean bIncludeDeviceInfo = null;
    /**
     * Milliseconds, used for both the connect and the read timeout of the upload.
     */
    private static final int DEFAULT_TIMEOUT = 60000; //1 minuto.

    /**
     * Application context, so the task never keeps a caller's Activity alive while it runs in the
     * background.
     */
    private final Context appContext;
    private final boolean bShowNotification;
    private final String sLogServerUrl;

    /**
     * Null when the device-info permission is not declared; getBasicInfo then hands out a freshly
     * built empty BasicInfo instead.
     */
    private final BasicInfo basicInfo;

    private final CharSequence sErrorMessage;
    private final CharSequence sStackTrace;

    /**
     * Thread policy saved by sendBugReportSync before permitting network; typed Object and checked
     * with instanceof before being restored in doSendBugReport.
     */
    private Object oldThreadPolicy;

    public SendBugReportTask(@NonNull Context context, @NonNull Throwable exception) {
        this(context, null, Utils.getThrowableMessage(exception),
             Utils.getThrowableStackTrace(exception), context.getString(R.string.default_log_server_url), true);
    }

    public SendBugReportTask(@NonNull Context context, @NonNull String stackTrace) {
        this(context, null, null, stackTrace, context.getString(R.string.default_log_server_url), true);
    }

    /**
     * The cast requires the app object to be a Context, otherwise a ClassCastException is thrown
     * here.
     */
    public SendBugReportTask(@NonNull IXoneAndroidApp app, @NonNull String errorMessage, @NonNull  String stackTrace) {
        this((Context) app, null, errorMessage, stackTrace, app.getString(R.string.default_log_server_url), true);
    }

    public SendBugReportTask(@NonNull IXoneAndroidApp app,
                             @Nullable View rootView,
                             @NonNull CharSequence errorMessage,
                             @Nullable CharSequence stackTrace,
                             boolean bShowNotification) {
        // A null view still yields a reference, whose get() returns null, so getRootView skips the
        // screenshot.
        this((Context) app, new WeakReference<>(rootView), errorMessage, stackTrace,
            app.getString(R.string.default_log_server_url),
             bShowNotification);
    }

    public SendBugReportTask(@NonNull Context context,
                             @Nullable WeakReference<View> rootView,
                             @NonNull CharSequence errorMessage,
                             @Nullable CharSequence stackTrace) {
        this(context, rootView, errorMessage, stackTrace, context.getString(R.string.default_log_server_url), true);
    }

    public SendBugReportTask(@NonNull IXoneAndroidApp app,
                             @NonNull CharSequence errorMessage,
                             @Nullable CharSequence stackTrace,
                             String logServer) {
        this((Context) app, null, errorMessage, stackTrace, logServer, true);
    }

    /**
     *
     * @param logServer URL of the log server
     */
    public SendBugReportTask(@NonNull Context context,
                             @Nullable WeakReference<View> rootView,
                             @NonNull CharSequence errorMessage,
                             @Nullable CharSequence stackTrace,
                             String logServer,
                             boolean bShowNotification) {
        // Must be assigned before the permission check below, because
        // isIncludeDeviceInfoPermissionGranted reads the context through getContext.
        appContext = context.getApplicationContext();

        rootViewReference = rootView;

        sErrorMessage = errorMessage;
        sStackTrace = stackTrace;

        // BasicInfo is built from the context passed in, not the application context.
        if(isIncludeDeviceInfoPermissionGranted())
            basicInfo = new BasicInfo(context);
        else
            basicInfo = null;

        sLogServerUrl = logServer;

        this.bShowNotification = bShowNotification;
    }

    /**
     * Runs on the AsyncTask worker thread, so the StrictMode branch in sendBugReportSync is not
     * taken here.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        // Name the thread for later reference.
        Thread.currentThread().setName(TAG);

        return sendBugReportSync();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result, for example from a cancelled task, shows no notification.
        if(bShowNotification) {
            if(result != null) {
                if (result) {
                    Utils.showNotification(getContext(),
                                           "XOneAndroidFrameworkLowPriority",
                                           SEND_BUG_REPORT_NOTIFICATION_ID,
                                           getString(R.string.message),
                                           getString(R.string.bug_report_successfully_sent),
                                           R.drawable.iconfornotifications);
                } else {
                    Utils.showNotification(getContext(), "XOneAndroidFrameworkLowPriority",
                                           SEND_BUG_REPORT_NOTIFICATION_ID,
                                           getString(R.string.error),
                                           getString(R.string.bug_report_error_sending),
                                           R.drawable.iconfornotifications);
                }
            }
        }
    }

    public boolean sendBugReportSync() {
        return sendBugReportSync(DEFAULT_TIMEOUT);
    }

    public boolean sendBugReportSync(int timeout) {
        // Below Gingerbread there is no StrictMode, and off the UI thread network access is
        // allowed, so both cases send at once.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || !Utils.isUiThread()) {
            return doSendBugReport(timeout);
        }

        /* NetworkOnMainThread fix */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy.Builder builder;
            // Saved so doSendBugReport can put the caller's policy back once the upload is over.
            oldThreadPolicy = StrictMode.getThreadPolicy();

            if(oldThreadPolicy instanceof StrictMode.ThreadPolicy) {
                // Starting from the current policy keeps every other detection; only the network
                // check is lifted.
                builder = new StrictMode.ThreadPolicy.Builder((StrictMode.ThreadPolicy)oldThreadPolicy);
            } else {
                builder = new StrictMode.ThreadPolicy.Builder();
            }

            builder.permitNetwork();
            StrictMode.setThreadPolicy(builder.build());
        }

        return doSendBugReport(timeout);
    }

    /**
     * Multipart delimiters: each part opens with "--" + BOUNDARY + CRLF and the body closes with
     * "--" + BOUNDARY + "--" + CRLF, and BOUNDARY must match the Content-Type header.
     */
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPENS = "--";
    private static final String BOUNDARY = "*****";


    /**
     * Steps run in order: resolve the URL, collect screenshot and log into files, zip them, stream
     * the zip as one form field, then judge the HTTP status. Any exception ends the send with
     * false.
     */
    private boolean doSendBugReport(int timeout) {
        URL logServer;
        File logFile;
        File screenshotFile;
        File zippedFilePath;

        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        BufferedInputStream bis = null;
        FileInputStream fileInputStream = null;

        try {
            // Resolved first, so a malformed URL aborts before any file is written.
            logServer = getLogServerUrl();

            logFile = new File(getTempDirectory(), "log.txt");
            screenshotFile = new File(getTempDirectory(), "screenshot.png");
            // Removes a screenshot left by an earlier run, so it cannot be zipped when no view is
            // available or capture fails.
            screenshotFile.delete();
            // The name carries a timestamp, so each report gets its own zip while log.txt is
            // overwritten every time.
            zippedFilePath = getZippedFilePath();

            View rootView = getRootView();
            if(rootView != null) {
                // A failed screenshot is only printed; the report is still sent with the log
                // alone.
                try {
                    Utils.takeScreenshotFromView(rootView, screenshotFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            StringBuilder log;
            try {
                // Falls back to the same header sections without logcat when the logcat process
                // cannot be started.
                log = getDetailedLogcat();
            } catch (IOException e) {
                // No logcat to run (restricted or non-Android system): the report goes without it.
                log = getLogNoConsole();
            }
            // FileWriter truncates any existing log.txt, so the file holds only this report.
            FileWriter fileWriter = new FileWriter(logFile);

            try {
                fileWriter.write(log.toString());
                fileWriter.flush();
            } finally {
                Utils.closeSafely(fileWriter);
            }

            ArrayList<File> files = new ArrayList<>();
            if(logFile.exists())
                files.add(logFile);

            if(screenshotFile.exists())
                files.add(screenshotFile);

            // The zip receives only the files that actually exist on disk.
            Utils.zipFiles(zippedFilePath, files);

            conn = (HttpURLConnection) logServer.openConnection();

            // Allow Inputs
            conn.setDoInput(true);

            // Allow Outputs
            conn.setDoOutput(true);

            // Don't use a cached copy.
            conn.setUseCaches(false);

            // Use a post method.
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Encoding", "");
            // The boundary here must be the same one written between parts below, or the server
            // cannot split the body.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);

            // getOutputStream opens the connection with the settings above, so they must all be
            // set before this call.
            dos = new DataOutputStream(conn.getOutputStream());

            // Part header: opening delimiter, Content-Disposition naming the field uploadedfile
            // with the zip's name, then an empty line before the raw bytes.
            dos.writeBytes(TWO_HYPENS + BOUNDARY + LINE_END);
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
                           + "/" + zippedFilePath.getName() + "\"" + LINE_END);
            dos.writeBytes(LINE_END);

            fileInputStream = new FileInputStream(zippedFilePath);

            bis = new BufferedInputStream(fileInputStream);

            int bytesRead;

            // Each pass allocates a fresh 128 KB buffer and copies only the bytes actually read.
            int size = 1024 * 128;

            ByteArrayBuffer byteArrayBuffer;
            do {
                byteArrayBuffer = new ByteArrayBuffer(size);
                bytesRead = bis.read(byteArrayBuffer.buffer());

                // read returns -1 at end of file, which ends the copy loop.
                if(bytesRead <= 0)
                    break;

                dos.write(byteArrayBuffer.buffer(), 0, bytesRead);
            } while (true);

            Thread.sleep(100);

            // The CRLF ends the file data, and the closing delimiter with its trailing "--" ends
            // the whole body.
            dos.write(LINE_END.getBytes());
            dos.writeBytes(TWO_HYPENS + BOUNDARY + TWO_HYPENS + LINE_END);

            dos.flush();

            // Responses from the server (code and message)
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();

            // Only status 200 counts as success; any other code, even another 2xx, returns false.
            if(serverResponseCode == 200) {
                InputStream is = conn.getInputStream();

                try {
                    // The body is read in 255-byte pieces only to log it; its content does not
                    // change the result.
                    byteArrayBuffer = new ByteArrayBuffer(0);
                    byte[] partialBuffer = new byte[255];
                    int read;

                    while (-1 != (read = is.read(partialBuffer))) {
                        byteArrayBuffer.append(partialBuffer, 0, read);
                    }

                    String response = byteArrayBuffer.toString();
                    if(!TextUtils.isEmpty(response))
                        DebugLog("Response: " + response);
                } finally {
                    Utils.closeSafely(is);
                }

                return true;
            } else {
                // Reads the server's error stream so the status, message and error body can be
                // logged together.
                String serverErrorMessage = getErrorMessage(conn);
                StringBuilder logProcess = new StringBuilder();
                logProcess.append("HTTP status code: " + serverResponseCode);

                if(!TextUtils.isEmpty(serverResponseMessage)) {
                    logProcess.append("\nServer response: ");
                    logProcess.append(serverResponseMessage);
                }

                if(!TextUtils.isEmpty(serverErrorMessage)) {
                    logProcess.append("\nServer error message: ");
                    logProcess.append(serverErrorMessage);
                }

                DebugLog(logProcess);

                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every path: streams closed, connection dropped, and a saved thread policy
            // put back.
            Utils.closeSafely(dos, bis, fileInputStream);
            Utils.disconnectSafely(conn);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if(oldThreadPolicy instanceof StrictMode.ThreadPolicy) {
                    StrictMode.setThreadPolicy((StrictMode.ThreadPolicy) oldThreadPolicy);
                }
            }
        }
    }

    private URL getLogServerUrl() throws MalformedURLException {
        URL logServer = new URL(sLogServerUrl);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String protocol = logServer.getProtocol();
            // The comparison ignores case, so "HTTP" is handled like "http"; any other scheme is
            // returned unchanged.
            if (TextUtils.isEmpty(protocol)) return logServer;

            if (protocol.compareToIgnoreCase("http") != 0) return logServer;

            NetworkSecurityPolicy networkSecurityPolicy = null;

            networkSecurityPolicy = NetworkSecurityPolicy.getInstance();
            if(networkSecurityPolicy == null) return logServer;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //noinspection ConstantConditions
                if(!networkSecurityPolicy.isCleartextTrafficPermitted(logServer.getHost())) {
                    return toSsl(logServer);
                }
            } else {
                //noinspection deprecation
                if(!networkSecurityPolicy.isCleartextTrafficPermitted()) {
                    return toSsl(logServer);
                }
            }
        }

        return logServer;
    }

    private URL toSsl(URL logServer) throws MalformedURLException {
        final String url = logServer.toString();
        // Only the first "http" in the string is replaced, which is the scheme because the URL
        // starts with it.
        return new URL(url.replaceFirst("http", "https"));
    }

    /**
     * Writes the success or failure text to the debug log; nothing in this class calls it.
     */
    public void doLogResult(boolean bResult) {
        if (bResult) {
            Utils.DebugLog("XOneAndroidFramework", getString(R.string.bug_report_successfully_sent));
        } else {
            Utils.DebugLog("XOneAndroidFramework", getString(R.string.bug_report_error_sending));
        }
    }

    /**
     * Builds names like framework_<deviceId>_<appName>_<millis>.zip. The device id appears only
     * with READ_PHONE_STATE granted, and the app name only when the context is an IXoneAndroidApp
     * with a non-empty name. Example: app "Demo", no permission, millis 12345 gives
     * framework_Demo_12345.zip.
     */
    private File getZippedFilePath() throws IOException {
        Context context = getContext();
        StringBuilder sb = new StringBuilder();

        sb.append("framework_");

        if (PermissionManager.isPermissionGrantedFullCheck(context, android.Manifest.permission.READ_PHONE_STATE)) {
            sb.append(Utils.getDeviceId(getContext()));
            sb.append('_');
        }

        // The context is the application context, so the name is added only when the Application
        // object itself implements IXoneAndroidApp.
        if(context instanceof IXoneAndroidApp) {
            String appName = ((IXoneAndroidApp) context).getAppName();

            if (!TextUtils.isEmpty(appName)) {
                sb.append(appName);
                sb.append('_');
            }
        }

        sb.append(System.currentTimeMillis());
        sb.append(".zip");

        return new File(getTempDirectory(), sb.toString());
    }

    private Context getContext() {
        return appContext;
    }

    /**
     * Weak, so a pending report does not keep a destroyed view hierarchy in memory.
     */
    private final WeakReference<View> rootViewReference;
    private View getRootView() {
        if(rootViewReference == null)
            return null;

        return rootViewReference.get();
    }

    private String getString(int id) {
        return getContext().getString(id);
    }

    /**
     * tempLogs under the app's files directory, created on demand; if it cannot be created, the
     * IOException makes doSendBugReport return false.
     */
    private File getTempDirectory() throws IOException {
        File tempDirectory = new File(getContext().getFilesDir(), "tempLogs");
        if(tempDirectory.exists()) return tempDirectory;

        if (tempDirectory.mkdirs()) {
            return tempDirectory;
        } else {
            throw new IOException("Cannot create temporary directory" + tempDirectory.getAbsolutePath());
        }
    }

    /**
     * Returns an empty string for a null connection or on any read failure, so callers can test it
     * with TextUtils.isEmpty.
     */
    private String getErrorMessage(HttpURLConnection conn) {
        if(conn == null)
            return "";

        InputStream es = null;
        String response = "";

        try {
            es = conn.getErrorStream();
            ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(0);
            byte[] partialBuffer = new byte[255];
            int read;

            while (-1 != (read = es.read(partialBuffer))) {
                byteArrayBuffer.append(partialBuffer, 0, read);
            }

            response = byteArrayBuffer.toString();
            if(!TextUtils.isEmpty(response))
                DebugLog("Response: " + response);

            response = byteArrayBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            response = "";
        } finally {
            Utils.closeSafely(es);
        }
        return response;
    }

    /**
     * Never returns null: without cached device info, an empty BasicInfo is built on each call.
     */
    public BasicInfo getBasicInfo() {
        return basicInfo != null ? basicInfo : new BasicInfo();
    }

    /**
     * Unlike the log builders, the header is appended even when the message is empty.
     */
    public StringBuilder getExceptionMessage() {
        StringBuilder sb = new StringBuilder();

        sb.append("----------- EXCEPTION MESSAGE -----------");
        sb.append("\r\n");
        sb.append(sErrorMessage);

        return sb;
    }

    public StringBuilder getStackTrace() {
        StringBuilder sb = new StringBuilder();

        sb.append("----------- FULL STACK TRACE -----------");
        sb.append("\r\n");
        sb.append(sStackTrace);

        return sb;
    }

    /**
     * Runs logcat -d, which dumps the buffer and exits, with timestamps; an exec failure surfaces
     * as IOException.
     */
    public StringBuilder getLogcatOnly() throws IOException {
        String[] command = new String[]{"logcat", "-d", "-v", "time"};
        Process process = Runtime.getRuntime().exec(command);
        InputStream inputStream = process.getInputStream();
        byte[] buffer;

        try {
            int availableSize = Math.min(inputStream.available(), MAX_BUFFER_SIZE);

            StringBuilder log = new StringBuilder();

            // Read in 64 KB chunks
            if (availableSize >= 0) {
                int readedBytes;
                buffer = new byte[MAX_BUFFER_SIZE];

                // The loop ends when read hits end of stream or when nothing is available after
                // the 100 ms pause, so output arriving later than that pause is not read.
                while ((readedBytes = inputStream.read(buffer, 0, MAX_BUFFER_SIZE)) > 0) {
                    // Bytes are decoded with the platform default charset.
                    log.append(new String(buffer, 0, readedBytes));

                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    if (inputStream.available() == 0)
                        break;

                    buffer = new byte[MAX_BUFFER_SIZE];
                }
            }

            return log;
        } finally {
            Utils.closeSafely(inputStream);
        }
    }

    /**
     * Produces, in order: device info, exception message, stack trace, then the logcat dump, each
     * section followed by two CRLFs.
     */
    public StringBuilder getDetailedLogcat() throws IOException {
        String[] command = new String[]{"logcat", "-d", "-v", "time"};
        Process process = Runtime.getRuntime().exec(command);
        InputStream inputStream = process.getInputStream();
        byte[] buffer;

        try {
            int availableSize = Math.min(inputStream.available(), MAX_BUFFER_SIZE);

            StringBuilder log = new StringBuilder();
            // Device info appears only when the manifest declares the device-info permission,
            // decided in the constructor.
            if(basicInfo != null) {
                log.append(basicInfo.toString());


                log.append(LINE_END);
                log.append(LINE_END);
            }

            // Add exception messages and stack traces.
            if(!TextUtils.isEmpty(sErrorMessage)) {
                log.append("----------- EXCEPTION MESSAGE -----------");
                log.append(LINE_END);
                log.append(sErrorMessage);

                log.append(LINE_END);
                log.append(LINE_END);
            }

            if(!TextUtils.isEmpty(sStackTrace)) {
                log.append("----------- FULL STACK TRACE -----------");
                log.append(LINE_END);
                log.append(sStackTrace);

                log.append(LINE_END);
                log.append(LINE_END);
            }

            // Read in 64 KB chunks
            if (availableSize >= 0) {
                int readedBytes;
                buffer = new byte[MAX_BUFFER_SIZE];

                while ((readedBytes = inputStream.read(buffer, 0, MAX_BUFFER_SIZE)) > 0) {
                    log.append(new String(buffer, 0, readedBytes));

                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    if (inputStream.available() == 0)
                        break;

                    buffer = new byte[MAX_BUFFER_SIZE];
                }
            }

            return log;
        } finally {
            Utils.closeSafely(inputStream);
        }
    }

    /**
     * Same sections as getDetailedLogcat minus logcat, used when the logcat process cannot be run.
     */
    public StringBuilder getLogNoConsole() {
        StringBuilder log = new StringBuilder();
        if(basicInfo != null) {
            log.append(basicInfo.toString());


            log.append(LINE_END);
            log.append(LINE_END);
        }

        // Add exception messages and stack traces.
        if(!TextUtils.isEmpty(sErrorMessage)) {
            log.append("----------- EXCEPTION MESSAGE -----------");
            log.append(LINE_END);
            log.append(sErrorMessage);

            log.append(LINE_END);
            log.append(LINE_END);
        }

        if(!TextUtils.isEmpty(sStackTrace)) {
            log.append("----------- FULL STACK TRACE -----------");
            log.append(LINE_END);
            log.append(sStackTrace);

            log.append(LINE_END);
            log.append(LINE_END);
        }

        return log;
    }

    /**
     * Checks whether the permission is requested in the manifest (GET_PERMISSIONS), not whether it
     * is granted at runtime. Any failure, a missing package info or an absent list counts as
     * false, and the answer is cached in the static field for every later instance.
     */
    public boolean isIncludeDeviceInfoPermissionGranted() {
        if(bIncludeDeviceInfo != null)
            return bIncludeDeviceInfo;

        try {
            Context context = getContext();
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            if (packageInfo == null || packageInfo.requestedPermissions == null) {
                bIncludeDeviceInfo = false;
                return false;
            }

            for (String perm : packageInfo.requestedPermissions) {

                if(TextUtils.equals(MANIFEST_PERMISSION_LOG_INCLUDE_DEVICE_INFO, perm)) {
                    bIncludeDeviceInfo = true;
                    return true;
                }
            }

            bIncludeDeviceInfo = false;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        bIncludeDeviceInfo = false;
        return false;
    }

    /**
     * Every message from this class goes to the debug log under the same framework tag.
     */
    private static void DebugLog(CharSequence sMessage) {
        Utils.DebugLog("XOneAndroidFramework", sMessage);
    }
}
