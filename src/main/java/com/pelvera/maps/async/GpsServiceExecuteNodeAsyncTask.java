package com.pelvera.maps.async;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the GPS service's callback node on the company object. The service counts the task in
 * nCounter before starting it; the count is released here when the node ends, whatever its
 * outcome, so the next location can run the node again. There is no screen to show errors on, so
 * they are logged and the app's error is cleared.
 */
public class GpsServiceExecuteNodeAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "GpsServiceExecuteNodeAsyncTask";

    private final IXoneAndroidApp app;
    private final IXoneObject company;
    private final String sNodeName;
    private final AtomicInteger nCounter;

    public GpsServiceExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneObject company, String sNodeName, AtomicInteger nCounter) {
        this.app = app;
        this.company = company;
        this.sNodeName = sNodeName;
        this.nCounter = nCounter;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Thread.currentThread().setName(TAG);

        try {
            final IXoneApp appData = app.appData();
            if (appData == null || company == null || TextUtils.isEmpty(sNodeName)) {
                return null;
            }

            try {
                company.ExecuteNode(sNodeName);
            } catch (Exception e) {
                Utils.DebugLog(TAG, e);
            }

            final IXoneError error = appData.getError();
            if (error != null && !TextUtils.isEmpty(error.getDescription())) {
                Utils.DebugLog(TAG, "Node " + sNodeName + ": " + error.getDescription());
                error.Clear();
            }
        } finally {
            nCounter.decrementAndGet();
        }

        return null;
    }
}
