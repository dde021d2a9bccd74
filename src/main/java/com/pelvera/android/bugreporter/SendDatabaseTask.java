/*
 * Packs an app's SQLite database file and its -shm and -wal companion files into a zip in a
 * temporary folder, then uploads the zip as a multipart POST to the server URL held in a string
 * resource. The constructor checks its arguments. doInBackground then finds, zips, uploads and
 * deletes the files off the UI thread, and onPostExecute turns its Boolean result into an optional
 * notification. getDataDirectory, getZippedFilePath and getTempDirectory build the paths used
 * along the way, and the finally block deletes the zip once it has been named.
 */
package com.pelvera.android.bugreporter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import xone.utils.ByteArrayBuffer;

public class SendDatabaseTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "SendDatabaseTask";
    private final IXoneAndroidApp app;
    private final String sAppName;
    private final boolean bShowNotification;

    /**
     * Fields are assigned before the checks run. A null app, or a null or empty app name, throws
     * IllegalArgumentException, so later code can use both without checking again.
     */
    public SendDatabaseTask(IXoneAndroidApp app, String sAppName, boolean bShowNotification) {
        this.app = app;
        this.sAppName = sAppName;
        this.bShowNotification = bShowNotification;
        if (this.app == null) {
            throw new IllegalArgumentException("SendDatabaseTask(): Empty context object parameter");
        } else if (TextUtils.isEmpty(sAppName)) {
            throw new IllegalArgumentException("SendDatabaseTask(): Empty application name parameter");
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Naming the worker thread after TAG lets this upload be told apart in thread listings.
        Thread.currentThread().setName(TAG);
        final String attachmentName = "uploadedfile";
        final String crlf = "\r\n";
        final String twoHyphens = "--";
        // With this boundary the body reads "--*****", CRLF, the Content-Disposition line, a blank
        // line, the zip bytes, CRLF, "--*****--" and CRLF.
        final String boundary = "*****";

        URL url;
        HttpURLConnection connection;
        DataOutputStream outputStream = null;
        FileInputStream fileInputStream = null;
        InputStream responseStream;
        File compressedFile = null;
        try {
            // The database lives under <dataDir>/app_<sAppName>. A missing folder returns true, so
            // onPostExecute reports success even though nothing was sent.
            File appDirectory = new File(getDataDirectory(), "app_" + sAppName);
            if (!appDirectory.exists()) {
                DebugLog("No app directory found for app name " + sAppName + ". Nothing to do");
                return true;
            }

            // In SQLite WAL mode, recent writes can sit in the -wal file, so each of the three
            // files that exists goes into the zip to keep the copy complete.
            File dbFile = new File(appDirectory, "bd/gestion.db");
            File shmFile = new File(appDirectory, "bd/gestion.db-shm");
            File walFile = new File(appDirectory, "bd/gestion.db-wal");
            ArrayList<File> arrFiles2Zip = new ArrayList<File>();
            if (dbFile.exists()) {
                arrFiles2Zip.add(dbFile);
            }
            if (shmFile.exists()) {
                arrFiles2Zip.add(shmFile);
            }

            if (walFile.exists()) {
                arrFiles2Zip.add(walFile);
            }

            // When none of the three files exists, the method returns true without opening a
            // connection.
            if (arrFiles2Zip.size() <= 0) {
                DebugLog("No app database found. Nothing to do");
                return true;
            }
            // dbFile.length() is 0 if only the -shm or -wal file exists, and the megabyte figure
            // truncates: 1572864 bytes gives 1572864 / 1024 / 1024 = 1.
            DebugLog("Uncompressed file size: " + dbFile.length() + " bytes, " + dbFile.length() / 1024 / 1024 + " megabytes.");

            // The zip name carries the current time in milliseconds. If zipping leaves no file,
            // FileNotFoundException sends control to the catch and the task returns false.
            compressedFile = getZippedFilePath();
            Utils.zipFiles(compressedFile, arrFiles2Zip);
            if (!compressedFile.exists()) {
                throw new FileNotFoundException("File " + compressedFile.getAbsolutePath() + " doesn't exist");
            }
            DebugLog("Compressed file size: " + compressedFile.length() + " bytes, "
                    + compressedFile.length() / 1024 / 1024 + " megabytes.");

            String serverUrl = app.getResources().getString(R.string.default_log_server_url);
            url = new URL(serverUrl);
            connection = (HttpURLConnection) url.openConnection();
            // 300000 ms is five minutes, and it limits only the time to connect, not the time
            // spent reading.
            connection.setConnectTimeout(300000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // Getting the output stream opens the request, so all connection settings above must
            // be made before this line.
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + crlf);
            // The filename attribute is the zip's bare name with a leading "/", for example
            // "/framework_X_demo_1234.db.zip".
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName
                    + "\";filename=\"" + "/" + compressedFile.getName() +"\"" + crlf);
            outputStream.writeBytes(crlf);
            // read file and write it into form...
            BufferedInputStream bufInput = null;
            try {
                fileInputStream = new FileInputStream(compressedFile);
                bufInput = new BufferedInputStream(fileInputStream);

                int iAddedBytes;
                // Each pass reads up to the length of baf.buffer() and writes only the iAddedBytes
                // actually read. The loop stops when read returns -1 at end of file.
                do {
                    ByteArrayBuffer baf = new ByteArrayBuffer(128 * 1024);
                    iAddedBytes = bufInput.read(baf.buffer());
                    if (iAddedBytes > 0) {
                        outputStream.write(baf.buffer(), 0, iAddedBytes);
                    }
                } while (iAddedBytes > 0);
            }
            finally {
                Utils.closeSafely(bufInput, fileInputStream);
            }

            // The CRLF ends the file part, and the delimiter with trailing "--" closes the
            // multipart body.
            outputStream.writeBytes(crlf);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

            // getResponseCode completes the request. Any status other than 200, including other
            // 2xx codes, becomes an IOException, which the catch turns into false.
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                StringBuilder sMsgResponse = new StringBuilder("HTTP status code: ").append(responseCode);
                if (!TextUtils.isEmpty(responseMessage)) {
                    sMsgResponse.append("\nServer response: ").append(responseMessage);
                }
                DebugLog(sMsgResponse);
                throw new IOException(sMsgResponse.toString());
            } else {
                // The response body is read to end of stream in 255-byte chunks and gathered in
                // baf.
                responseStream = connection.getInputStream();
                try {
                    ByteArrayBuffer baf = new ByteArrayBuffer(0);

                    int ch;
                    byte[] buffer = new byte[255];
                    while ((ch = responseStream.read(buffer)) != -1) {
                        baf.append(buffer, 0, ch);
                    }
                }
                finally {
                    Utils.closeSafely(responseStream);
                }
            }
            outputStream.flush();
            return true;
        }
        catch (Exception e) {
            // Any exception, from path building, zipping, networking or a non-200 status, ends
            // here and yields false.
            e.printStackTrace();
            return false;
        }
        finally {
            // This runs on every return. deleteZippedDatabase does nothing while compressedFile is
            // still null, before a name was chosen.
            Utils.closeSafely(outputStream);
            deleteZippedDatabase(compressedFile);
        }
    }

    /**
     * Builds "framework_<deviceId>_<appName>_<millis>.db.zip" inside tempLogs. With app name
     * "demo" and time 1234 it gives framework_<deviceId>_demo_1234.db.zip. Casting app to Context
     * requires the IXoneAndroidApp implementation to be a Context.
     */
    private File getZippedFilePath() throws IOException {
        StringBuilder sbFileName = new StringBuilder();
        String sFileName;
        sbFileName.append("framework_").append(Utils.getDeviceIdForPath((Context) app)).append('_');
        if (!TextUtils.isEmpty(sAppName)) {
            sbFileName.append(sAppName).append('_');
        }

        sFileName = sbFileName
                .append(System.currentTimeMillis()).append(".db.zip").toString();
        return new File(getTempDirectory(), sFileName);
    }

    private File getDataDirectory() {
        return new File(app.getApplicationInfo().dataDir);
    }

    /**
     * Deletes only an existing regular file whose absolute path ends in ".zip", and ignores null.
     * A failed delete throws RuntimeException.
     */
    public static void deleteZippedDatabase(File filePath) {
        if (filePath == null) {
            return;
        }
        if (filePath.exists() && filePath.isFile() && filePath.getAbsolutePath().endsWith(".zip")) {
            if (!filePath.delete()) {
                throw new RuntimeException("Cannot delete file " + filePath.getAbsolutePath());
            }
        }
    }

    /**
     * Creates <filesDir>/tempLogs on first use and throws IOException if mkdirs fails.
     */
    private File getTempDirectory() throws IOException {
        File tempDirectory = new File(app.getFilesDir(), "tempLogs");
        if (!tempDirectory.exists()) {
            if (!tempDirectory.mkdirs()) {
                throw new IOException("Cannot create temporary directory" + tempDirectory.getAbsolutePath());
            }
        }

        return tempDirectory;
    }

    /**
     * Success and failure notifications share this ID.
     */
    private static final int SEND_BUG_REPORT_NOTIFICATION_ID = 3000;

    /**
     * Runs on the UI thread after {@link #doInBackground}. The
	 * specified result is the value returned by {@link #doInBackground}.
	 * 
	 * This method won't be invoked if the task was cancelled, see {@link #onCancelled()}.
	 *
     * @param success The result of the operation computed by {@link #doInBackground}.
	 *
     * @see #onPreExecute
     * @see #doInBackground
     * @see #onCancelled(Object) 
	 */
	@Override
	protected void onPostExecute(Boolean success) {
        // A notification appears only when the task was built with bShowNotification set. True,
        // including the nothing-to-send cases, gives the success text, and false gives the error
        // text.
        if (bShowNotification && success != null) {
            if (success.booleanValue()) {
                Utils.showNotification((Context) app,
                        "XOneAndroidFrameworkLowPriority",
                        SEND_BUG_REPORT_NOTIFICATION_ID,
                        getString(R.string.message),
                        getString(R.string.bug_report_successfully_sent),
                        R.drawable.iconfornotifications);
            } else {
                Utils.showNotification((Context) app,
                        "XOneAndroidFrameworkLowPriority",
                        SEND_BUG_REPORT_NOTIFICATION_ID,
                        getString(R.string.error),
                        getString(R.string.bug_report_error_sending),
                        R.drawable.iconfornotifications);
            }
        }
    }

	/**
	 * Resolves a string resource through the app's Resources.
	 */
	private String getString(int iIdResource) {
		return app.getResources().getString(iIdResource);
	}

	/**
	 * Every log line from this task uses the "XOneAndroidFramework" tag.
	 */
	private void DebugLog(CharSequence msg) {
		Utils.DebugLog("XOneAndroidFramework", msg);
	}
}
