/*
 * Fills the replicator console on a background thread. It first finds the most recently modified
 * replicator log in the app files directory and publishes it line by line to the adapter on the UI
 * thread. It then reads the transfer counters from per-app shared preferences and counts the
 * pending rows in master_replica_queue. Finally it sends all of these as one local broadcast.
 * Cancellation is checked between steps, and any check that finds the task cancelled returns null
 * at once. Exceptions are returned, not thrown, and reach the adapter's handleError in
 * onPostExecute. start() queues the task on the serial executor.
 */
package com.pelvera.android.framework.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.framework.adapters.ReplicaConsoleAdapter;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import xone.runtime.core.XoneApplication;

public class ReplicaConsoleDataAsyncTask extends AsyncTask<Void, String, Exception> {
    private static final String TAG = "ReplicaConsoleDataAsyncTask";
    /**
     * Marker text that is removed from the log lines containing it before they are shown.
     */
    private static final String INIT_LOG_TAG = "##XONEREPLICATORTAG##";
    private final ReplicaConsoleAdapter logMessagesAdapter;
    private final String sAppName;

    public ReplicaConsoleDataAsyncTask(ReplicaConsoleAdapter aLogMessagesAdapter, String aAppName) {
        logMessagesAdapter = aLogMessagesAdapter;
        sAppName = aAppName;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before background work, so lines from an earlier run never mix
        // with the new ones.
        logMessagesAdapter.clearAllLines();
    }

    @Override
    protected Exception doInBackground(Void... Voids) {
        File xFirstElement = null;
        try {
            Thread.currentThread().setName(TAG);


            if (isCancelled()){
                return null;
            }

            // Matches any name that contains the text, so names with a prefix or suffix around it
            // are also candidates.
            FilenameFilter xFilenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File Directory, String name) {
                    return name.contains("log_replicator.log");
                }
            };
            if (isCancelled()){
                return null;
            }

            //Busco el último archivo modificado
            File[] lListFiles = getFilesDirectory().listFiles(xFilenameFilter);
            // Keeps the file with the strictly greatest lastModified and skips directories; on a
            // tie the file listed first wins. Example: times 100, 250, 250 pick the second file.
            long xLastModifiedMilliseconds = 0;
            // listFiles returns null when the directory cannot be listed; then no log is read, but
            // counters are still sent.
            if (lListFiles != null) {
                for (File xFile : lListFiles) {
                    long xCurrentLastModified = xFile.lastModified();
                    if (xCurrentLastModified > xLastModifiedMilliseconds &&
                            !xFile.isDirectory()) {
                        xFirstElement = xFile;
                        xLastModifiedMilliseconds = xFile.lastModified();
                    }
                }
            }
        } catch (Exception e) {
            return e;
        }

        if (xFirstElement != null) {

            //Encontré el último. Lo leo línea a línea
            FileInputStream xFileInputStream = null;
            InputStreamReader xInputStreamReader = null;
            BufferedReader xBufferedReader = null;
            try {
                if (isCancelled()){
                    return null;
                }
                xFileInputStream = new FileInputStream(xFirstElement);
                // Both branches decode as UTF-8; StandardCharsets is only available from API 19.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    xInputStreamReader = new InputStreamReader(xFileInputStream, StandardCharsets.UTF_8);
                } else {
                    xInputStreamReader = new InputStreamReader(xFileInputStream, "UTF-8");
                }
                xBufferedReader = new BufferedReader(xInputStreamReader);
                String mLine;
                while ((mLine = xBufferedReader.readLine()) != null) {
                    // Example: "##XONEREPLICATORTAG## Sync null" loses " null" and then the
                    // marker, leaving " Sync" with its leading space.
                    if (mLine.contains(INIT_LOG_TAG)) {
                        mLine = mLine.trim().replace(" null", "").replace(INIT_LOG_TAG, "");
                    }
                    if (isCancelled()){
                        return null;
                    }
                    // Each line is published separately, so onProgressUpdate adds them to the
                    // adapter one at a time, in file order.
                    publishProgress(mLine);
                    if (isCancelled()){
                        return null;
                    }
                }
            } catch (Exception e) {
                return e;
            } finally {
                // Closes the readers in the reverse order of opening, even after an early return
                // on cancellation.
                Utils.closeSafely(xBufferedReader, xInputStreamReader, xFileInputStream);
            }
        }

        // The counters stay 0 if preferences fail to load only through the exception path, which
        // returns before broadcasting.
        int xtx = 0;
        int xrx = 0;
        int xtxsession = 0;
        int xrxsession = 0;
        try {
            if (isCancelled()){
                return null;
            }
            xoneApp xXoneApp = xoneApp.get();
            SharedPreferences xSharedPreferences = xXoneApp
                    .getSharedPreferences("com.pelvera.replicator.shared." + sAppName, Context.MODE_PRIVATE);
            xtx = xSharedPreferences.getInt("tx", 0);
            xrx = xSharedPreferences.getInt("rx", 0);
            xtxsession = xSharedPreferences.getInt("txsession", 0);
            xrxsession = xSharedPreferences.getInt("rxsession", 0);
            if (isCancelled()){
                return null;
            }
        } catch (Exception e) {
            return e;
        }

        int xRecordsPending = 0;
        ResultSet xResultSet = null;
        Connection xConnection = null;
        try {
            // A non-XoneApplication app data object raises ClassCastException here, which is
            // returned like other failures.
            XoneApplication xXoneApplication = (XoneApplication) xoneApp.getAppData();
            // Sin datos de aplicación se envían los contadores con 0 registros pendientes
            if (xXoneApplication != null) {
                xConnection = xXoneApplication.GetConnection().GetNewConnection(true);
                if (isCancelled()){
                    return null;
                }
                xResultSet = xConnection.executeQuery("Select count(id) AS N from master_replica_queue");
                if (isCancelled()){
                    return null;
                }
                // An empty result leaves the pending count at 0.
                if (xResultSet.next()) {
                    xRecordsPending = xResultSet.getInt("N");
                }
            }
        } catch (Exception e) {
            return e;
        } finally {
            // Close failures are only printed, so they never replace the value already being
            // returned.
            if (xResultSet != null) {
                try {
                    xResultSet.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (xConnection != null) {
                try {
                    xConnection.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            if (isCancelled()){
                return null;
            }

            // Receivers registered with LocalBroadcastManager for this action get the five
            // counters under these extra keys.
            Intent xIntent = new Intent("replicaConsoleRefreshCounters");
            xIntent.putExtra("rxsession", xrxsession);
            xIntent.putExtra("recpend", xRecordsPending);
            xIntent.putExtra("rx", xrx);
            xIntent.putExtra("txsession", xtxsession);
            xIntent.putExtra("tx", xtx);

            xoneApp xXoneApp = xoneApp.get();
            LocalBroadcastManager
                    .getInstance(xXoneApp)
                    .sendBroadcast(xIntent);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onProgressUpdate(String... aLines) {
        for (String line : aLines) {
            logMessagesAdapter.addLine(line);
        }
    }

    @Override
    protected void onPostExecute(Exception ex) {
        // Null means the task finished normally. After a cancellation AsyncTask calls onCancelled
        // instead of this method.
        if (ex != null) {
            logMessagesAdapter.handleError(ex);
        }
    }

    private File getFilesDirectory() {
        xoneApp xXoneApp = xoneApp.get();
        return xXoneApp.getFilesDir();
    }

    /**
     * On the serial executor this task runs only after tasks queued earlier on that executor have
     * finished.
     */
    public void start(){
        executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
