/*
 * Packs the replica-files SQLite database (files.db with its -shm and -wal companions) from the
 * app's databases folder into a zip in a temporary folder, and uploads it as a multipart POST to
 * the URL in a string resource. The constructor checks only that app is non-null. doInBackground
 * does the find, zip, upload and delete work off the UI thread, and onPostExecute shows an
 * optional success or error notification. Path building is split among getDatabasesDirectory,
 * getZippedFilePath and getTempDirectory, and the finally block removes the zip after it has been
 * named.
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

public class SendReplicaFilesDatabaseTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "SendReplicaFilesDatabaseTask";
    private final IXoneAndroidApp app;
    private final boolean bShowNotification;

    /**
     * The field is assigned first, and a null app then throws IllegalArgumentException.
     */
    public SendReplicaFilesDatabaseTask(IXoneAndroidApp app, boolean bShowNotification) {
        this.app = app;
        this.bShowNotification = bShowNotification;
        if (this.app == null) {
            throw new IllegalArgumentException("SendDatabaseTask(): Empty context object parameter");
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Naming the worker thread after TAG makes this upload identifiable in thread listings.
        Thread.currentThread().setName(TAG);
        final String attachmentName = "uploadedfile";
        final String crlf = "\r\n";
        final String twoHyphens = "--";
        // The body is "--*****", CRLF, the Content-Disposition line, a blank line, the zip bytes,
        // CRLF, then "--*****--" and CRLF.
        final String boundary = "*****";

        URL url;
        HttpURLConnection connection;
        DataOutputStream outputStream = null;
        FileInputStream fileInputStream = null;
        InputStream responseStream;
        File compressedFile = null;
        try {
            // Every file is looked up in <dataDir>/databases, and no per-app folder is involved.
            File databasesDir = getDatabasesDirectory();
            File dbFile = new File(databasesDir, "files.db");
            File shmFile = new File(databasesDir, "files.db-shm");
            // SQLite WAL mode may hold recent writes in the -wal file, so each of the three files
            // that exists is zipped together.
            File walFile = new File(databasesDir, "files.db-wal");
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

            // If none of the three files exists, the task returns true without connecting, and
            // onPostExecute still reports success.
            if (arrFiles2Zip.size() <= 0) {
                DebugLog("Replica files database not found. Nothing to do");
                return true;
            }
            // The size comes from files.db alone, so it is 0 if only companion files exist.
            // Integer division truncates, for example 3145727 bytes gives 2.
            DebugLog("Uncompressed file size: " + dbFile.length() + " bytes, " + dbFile.length() / 1024 / 1024 + " megabytes.");

            // If zipping produces no file, FileNotFoundException leads to the catch and a false
            // result.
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
            // 300000 ms equals five minutes and limits connecting only.
            connection.setConnectTimeout(300000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            // The output stream is requested only after every request property is set, since it
            // opens the request.
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + crlf);
            // The file part is named "uploadedfile", and its filename is the zip name with a
            // leading "/".
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + attachmentName
                    + "\";filename=\"" + "/" + compressedFile.getName() +"\"" + crlf);
            outputStream.writeBytes(crlf);
            // read file and write it into form...
            BufferedInputStream bufInput = null;
            try {
                fileInputStream = new FileInputStream(compressedFile);
                bufInput = new BufferedInputStream(fileInputStream);

                int iAddedBytes;
                // Each pass reads into baf.buffer() and writes only the iAddedBytes read. A read
                // of -1 at end of file ends the loop.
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

            // The CRLF closes the file part, and the trailing-hyphen delimiter ends the multipart
            // body.
            outputStream.writeBytes(crlf);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

            // getResponseCode finishes the exchange. A status other than 200 throws IOException,
            // which the catch maps to false.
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
                // The reply is read to end of stream, 255 bytes at a time, into baf.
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
            // Any failure along the way yields false instead of propagating.
            e.printStackTrace();
            return false;
        }
        finally {
            // Runs on every exit. The delete is a no-op while compressedFile is null.
            Utils.closeSafely(outputStream);
            deleteZippedDatabase(compressedFile);
        }
    }

    /**
     * Yields "replicafiles_<deviceId>_<millis>.db.zip" in tempLogs, for example
     * replicafiles_<deviceId>_1234.db.zip at time 1234. The cast needs app to be a Context.
     */
    private File getZippedFilePath() throws IOException {
        String sFileName = "replicafiles_" + Utils.getDeviceIdForPath((Context) app) +
                "_" + System.currentTimeMillis() + ".db.zip";
        return new File(getTempDirectory(), sFileName);
    }

    private File getDatabasesDirectory() {
        return new File(app.getApplicationInfo().dataDir, "databases");
    }

    /**
     * Ignores null and removes only an existing regular file whose absolute path ends with ".zip".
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
     * Creates <filesDir>/tempLogs when absent, and throws IOException if it cannot be made.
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
     * The success and error notifications use this same ID.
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
        // Nothing is shown unless bShowNotification was set. True picks the success texts and
        // false the error texts.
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

	private String getString(int iIdResource) {
		return app.getResources().getString(iIdResource);
	}

    private void DebugLog(CharSequence msg) {
		Utils.DebugLog("XOneAndroidFramework", msg);
	}
}
