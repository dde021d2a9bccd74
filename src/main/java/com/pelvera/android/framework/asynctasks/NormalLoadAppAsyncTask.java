/*
 * Loads the application on a background thread and reports the outcome on the UI thread.
 * doInBackground first requires the license file, copying a bundled default into place on
 * debuggable builds. It then applies app.ini display settings to the load activity and initialises
 * master data from the license. After that it runs the mapping, optional wizard and database steps
 * in order, blocking on each before starting the next. Any exception is returned instead of
 * thrown, so onPostExecute alone picks the database-not-found path, the error path or the success
 * path. The load activity is held only through a weak reference.
 */
package com.pelvera.android.framework.asynctasks;

import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.callables.LoadAppWizardCallable;
import com.pelvera.android.framework.callables.LoadDatabaseCallable;
import com.pelvera.android.framework.callables.LoadMappingsCallable;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

import xone.utils.IniFileHandler;

public class NormalLoadAppAsyncTask extends LoadAppAsyncTask {

    @Override
    protected Throwable doInBackground(Void... unused) {
        logTaskEvent("doInBackground");

        Thread.currentThread().setName("NormalLoadAppAsyncTask");

        xoneApp xOneApp = xoneApp.get();
        try {
            IXoneApp xOneAppData = xoneApp.getAppData();
            // Thrown inside the try, so it is caught below and returned like every other failure.
            if (xOneAppData == null) {
                throw new NullPointerException("AppData is not loaded yet");
            }

            xOneAppData.setDatemask("ymd");

            // Both ini paths go through the locale file-name lookup under the execution path, so a
            // translated variant may be chosen when translation is on.
            File xLicenseFile = new File(LocalizationUtils.getLocaleFileName(xOneApp, xOneApp.getExecutionPath() + "license.ini", xOneApp.useTranslation()));

            File xAppFile = new File(LocalizationUtils.getLocaleFileName(xOneApp, xOneApp.getExecutionPath() + "app.ini", xOneApp.useTranslation()));

            // A missing license is only recovered on debuggable builds. Release builds, or a copy
            // that leaves no file, end in FileNotFoundException.
            if (!xLicenseFile.isFile()) {
                if (Utils.isDebuggable(xOneApp))
                    Utils.copyRawResource(xOneApp, R.raw.default_license, xLicenseFile);

                if (!xLicenseFile.isFile())
                    throw new FileNotFoundException(getString(R.string.errorloadinglicensefilenotfound));
            }

            IniFileHandler xLicenseFileHandler = new IniFileHandler(xLicenseFile);

            // app.ini is optional. With no app.ini the splash and progress views keep their
            // current state. With an app.ini but no keys set, the progress bar is hidden and the
            // splash is shown.
            if (xAppFile.exists()) {
                final IniFileHandler xAppFileHandler = new IniFileHandler(xAppFile);
                LoadAppActivity xLoadAppActivity = getLoadAppActivity();

                // Null when the activity has been collected or destroyed, and then the display
                // settings are skipped.
                if (xLoadAppActivity != null) {
                    if (xAppFileHandler.getBooleanValue("HideLoadAppProgressBar", true)) {
                        xLoadAppActivity.hideProgressViews();
                    } else {
                        xLoadAppActivity.showProgressViews();
                    }

                    if (xAppFileHandler.getBooleanValue("HideSplash", false)) {
                        xLoadAppActivity.hideSplash();
                    } else {
                        xLoadAppActivity.showSplash();
                    }
                }
            }

            String license = xLicenseFileHandler.getValue("License");
            // An absent or empty License value starts the replicator before master data is
            // initialised.
            if (TextUtils.isEmpty(license)) {
                Utils.startReplicator(xOneApp, "NormalLoadAppAsyncTask", null, null);
            }

            int Retval = xOneAppData.InitMasterData(xLicenseFileHandler);
            // Only -1 and -2 are failures; any other return value lets loading continue.
            switch (Retval) {
                case -1:
                    throw new IOException(getString(R.string.errorloadinglicense));
                case -2:
                    throw new IllegalArgumentException(getString(R.string.errorloadinglicenseincorrectlicensenumberlength));
            }

            resetExecutor();

            // App data is fetched again before each step instead of reusing xOneAppData.
            IXoneApp xXoneAppData = getAppData();
            Future<?> xLoadMappings = addNewTask(new LoadMappingsCallable(xXoneAppData, getLoadAppActivityReference()));
            blockUntilFinished(xLoadMappings);

            xXoneAppData = getAppData();
            String file = xXoneAppData.getEntryPointCollection(xXoneAppData.GetCurrentVisualConditions());
            // The wizard step runs only when no entry point collection exists for the current
            // visual conditions.
            if (TextUtils.isEmpty(file)) {
                Future<?> xLoadWizard = LoadAppAsyncTask.addNewTask(new LoadAppWizardCallable());
                blockUntilFinished(xLoadWizard);
            }

            xXoneAppData = getAppData();
            Future<?> xLoadDatabase = addNewTask(new LoadDatabaseCallable(xOneApp, xXoneAppData));
            blockUntilFinished(xLoadDatabase);

        } catch (Exception e) {
            return e;
        }

        return null;
    }

    /**
     * A weak reference does not stop the activity from being garbage collected while the task
     * runs.
     */
    private final WeakReference<LoadAppActivity> loadAppActivityReference;

    public WeakReference<LoadAppActivity> getLoadAppActivityReference() {
        return loadAppActivityReference;
    }

    @Override
    protected void onPostExecute(Throwable throwable) {
        logTaskEvent("onPostExecute");

        xoneApp xOneApp = xoneApp.get();

        // Here the app starts the live update check and quits through the main entry when one
        // exists.
        if (isDatabaseNotFoundException(throwable)) {
            xOneApp.startXOneLive(R.string.database_not_found_checking_updates);
            mainEntry xMainEntry = xOneApp.getMainEntry();
            if (xMainEntry != null)
                xMainEntry.quitApp(true);

        } else {
            // Failure path: the stack trace is printed and the throwable is passed to the activity
            // through handleError.
            if (throwable != null) {
                StringBuilder sBuilder = new StringBuilder();
                throwable.printStackTrace();
                String exMessage = throwable.getMessage();
                if (TextUtils.isEmpty(exMessage))
                    sBuilder.append(throwable.getClass().getSimpleName());
                else
                    sBuilder.append(exMessage);
                handleError(throwable);

            } else {
                // Success path: the load flags are set on the app before the activity side is
                // notified.
                getApp().runDebugguerIfNeeded();
                xOneApp.setAppisLoad(true);
                xOneApp.bLoadAppFinished = true;
                LoadAppActivity.notifyLoadAppFinished();
            }

        }
    }

    public NormalLoadAppAsyncTask(LoadAppActivity aLoadAppActivity) {
        loadAppActivityReference = new WeakReference<>(aLoadAppActivity);
    }

    @Override
    protected void handleError(Throwable t) {
        LoadAppActivity xLoadAppActivity = getLoadAppActivity();
        // With no live activity the error is dropped.
        if (xLoadAppActivity == null) {
            return;
        }
        xLoadAppActivity.handleError(t);
    }

    /**
     * Returns null for both a collected and a destroyed activity, so every caller must null-check.
     */
    public LoadAppActivity getLoadAppActivity() {
        LoadAppActivity loadAppActivity = loadAppActivityReference.get();
        if (loadAppActivity == null) {
            return null;
        }
        if (loadAppActivity.isDestroyedCompat()) {
            return null;
        }
        return loadAppActivity;
    }

}
