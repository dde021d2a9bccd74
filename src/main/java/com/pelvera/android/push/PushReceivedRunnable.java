/*
 * Runs the app's onpushreceived node for one received push bundle on a background thread started
 * by launch(). run() first classifies the framework state. If no app is loaded, it loads the app
 * from its files, logs in the last user stored in lastexecuted.ini, runs the node and closes the
 * app again. If data exists with no user while this app's own activity is on top, it logs in that
 * user before running the node; otherwise it runs the node against the current session.
 * doOnPushReceived marks the app busy around the script, opens any object the script leaves on the
 * value stack, and shows script errors on the last edit view.
 */
package com.pelvera.android.push;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.enums.FrameworkStatus;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.threading.StateRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

/**
 * Built with the application, the name to set if the app must be loaded from scratch, and the push
 * payload; started through launch().
 */
public class PushReceivedRunnable extends RunnableWithException<Void>
{
    private static final String TAG = "XOnePushReceivedRunnable";
    private static final String NODE_TAG = "onpushreceived";

    private final IXoneAndroidApp app;
    /**
     * Read only by loadApp, when app data has to be created for this push.
     */
    private final String sAppName;
    /**
     * Push payload, handed unchanged to the script wrapped in a ScriptBundleWrapper.
     */
    private final Bundle bundle;

    public PushReceivedRunnable(final IXoneAndroidApp app, final String sAppName, final Bundle bundle)
    {
        this.app = app;
        this.sAppName = sAppName;
        this.bundle = bundle;
    }

    @Override
    public void run()
    {
        try{
            // Names the worker thread after TAG so it can be told apart in thread dumps and logs.
            Thread.currentThread().setName(TAG);

            FrameworkStatus frameworkStatus = getFrameworkStatus();
            switch(frameworkStatus){
                case NotRunning:
                    try{
                        // Gives this thread a Looper for the load path; prepare throws if the
                        // thread already has one, for example an executor thread reused from an
                        // earlier run, and that is ignored.
                        Looper.prepare();
                    } catch (Exception ignored){}

                    final IXoneObject appObj = doNotifyLogon();
                    if(appObj == null){
                        Utils.DebugLog(TAG, "Cannot create application scope, skipping " + NODE_TAG + " node execution");
                        // The app was brought up only for this push, so it is closed both when
                        // logon fails and after the node has run.
                        getApp().closeApplication("PushReceivedRunnable.run()", false);

                        return;
                    }

                    doOnPushReceived();
                    getApp().closeApplication("PushReceivedRunnable.run()", false);
                    break;
                case NotLoggedInYet:
                    // getFrameworkStatus only returns NotLoggedInYet with app data present, but
                    // the data is read again here and may have gone in between.
                    IXoneApp appData = getAppData();
                    if(appData == null){
                        Utils.DebugLog("XOneDebug.log", "PushReceivedRunnable.run(): FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, inconsistent state, appData is null");
                        break;
                    }

                    // With no user recorded the node is skipped; unlike NotRunning, nothing is
                    // closed because the app was already running.
                    final String sLastUserName = getAppLastUserName();
                    if(sLastUserName == null){
                        Utils.DebugLog(TAG, "PushReceivedRunnable.run(): User has never loggued in the app before, skipping " + NODE_TAG + " node execution");
                        return;
                    }

                    // Logs in the recorded user with empty credential strings; a null result means
                    // logon failed and falls through to the log and break.
                    final IXoneObject obj = appData.LogonUser(sLastUserName, "", "", true);
                    if(obj != null){
                        doOnPushReceived();
                        return;
                    }

                    Utils.DebugLog("XOneDebug.log", "PushReceivedRunnable.run(): FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, cannot login");
                    break;
                case Running:
                    // Running also covers app data with no user while another package's activity
                    // is on top, so the node runs without a logon in that case.
                    doOnPushReceived();
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private IXoneAndroidApp getApp(){
        return app;
    }

    private IXoneApp getAppData(){
        return getApp().appData();
    }

    /**
     * Null when lastexecuted.ini is absent from the files directory; an IOException from reading
     * it propagates to the caller.
     */
    private IniFileHandler getLastAppExecutedIni() throws IOException
    {
        final File fLastExecutedIni = new File(getApp().getFilesDir(), "lastexecuted.ini");
        if(!fLastExecutedIni.exists()) return null;

        return new IniFileHandler(fLastExecutedIni);
    }

    /**
     * Looks up the key "<app name>##user"; a missing file, missing key, empty value or any
     * exception all give null, which callers treat as "never logged in".
     */
    private String getAppLastUserName()
    {
        try{
            final IniFileHandler iniFile = getLastAppExecutedIni();
            if(iniFile == null) return null;

            final String sKey = getApp().getAppName() + "##user";
            if(!iniFile.hasValue(sKey)) return null;

            final String sLastUserName = iniFile.getValue(sKey);
            return TextUtils.isEmpty(sLastUserName) ? null: sLastUserName;
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * getRunningTasks(1) returns at most the most recent task; since API 21 it is deprecated and
     * reports only the caller's own tasks. Any failure gives null.
     */
    private String getVisibleActivityPackageName(){
        try{
            final List<ActivityManager.RunningTaskInfo> taskInfo = getActivityManager().getRunningTasks(1);
            if((taskInfo == null) || (taskInfo.size() <= 0)){
                Utils.DebugLog("XOneAndroidFramework", "PushReceivedRunnable.getVisibleActivityPackageName(): No running tasks found");
                return null;
            }

            final ComponentName componentInfo = taskInfo.get(0).topActivity;
            if(componentInfo == null){
                Utils.DebugLog("XOneAndroidFramework", "PushReceivedRunnable.getVisibleActivityPackageName(): Top activity is null");
                return null;
            }

            return componentInfo.getPackageName();
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    @SuppressWarnings("deprecation")
    private ActivityManager getActivityManager()
    {
        final ActivityManager activityManager = (ActivityManager)getApp().getSystemService(Context.ACTIVITY_SERVICE);
        // The thrown exception is caught in getVisibleActivityPackageName, which then returns
        // null.
        if(activityManager == null) throw new NullPointerException("Cannot obtain ActivityManager service");

        return activityManager;
    }

    /**
     * Order of checks: no app data gives NotRunning; a logged user gives Running; no top package
     * gives NotRunning; this app's package on top gives NotLoggedInYet; any other package gives
     * Running. Example: data loaded, no user, another package on top, so the result is Running.
     */
    private FrameworkStatus getFrameworkStatus(){
        final IXoneApp appData = getAppData();
        if(appData == null) return FrameworkStatus.NotRunning;

        final String sPackageName = getVisibleActivityPackageName();
        if(appData.getUser() != null) return FrameworkStatus.Running;
        else if(TextUtils.isEmpty(sPackageName)) return FrameworkStatus.NotRunning;
        else if(sPackageName.compareTo(getApp().getPackageName()) == 0) return FrameworkStatus.NotLoggedInYet;

        return FrameworkStatus.Running;
    }

    /**
     * Loads the license, configuration and database of the application.
     */
    private boolean loadApp()
    {
        final IXoneAndroidApp appView = getApp();

        IXoneApp appData = getAppData();

        try {
            // First-time setup: initAllApp creates the app data, which then gets the app name and
            // a UI object created by reflection. UseTranslation is read from app.ini, with true as
            // the default.
            if (appData == null) {
                appView.initAllApp();
                appData = getAppData();

                appView.setAppName(sAppName);

                appData.setUserInterface(WrapReflection.SafeNewInstance("com.pelvera.android.framework.XoneGlobalUI"));

                final String useTranslation = Utils.getFieldFromFile(appView.getExecutionPath(), "app.ini", "UseTranslation");
                appView.setUseTranslation(StringUtils.ParseBoolValue(useTranslation, true));
            }
        } catch(Exception e) {
            e.printStackTrace();
            // A failed setup returns false, so doNotifyLogon returns null and run closes the app.
            return false;
        }

        InputStream isMaster = null, isConfig = null, isMappingsFile = null;

        try {
            appData.setDatemask("ymd");

            // The license is loaded first; a missing file or a status of -1 or -2 stops the load,
            // and any other status continues.
            isMaster = appView.LoadFileThrowsFileNotFoundException((Context) appView, "license.ini");
            if (isMaster == null) return false;

            final int nLicenceStatus = appData.InitMasterData(isMaster);

            switch (nLicenceStatus) {
                case -1:
                    return false;
                case -2:
                    return false;
            }

            // Nulled after closing so the finally block only closes streams still open after an
            // early return or an exception.
            Utils.closeSafely(isMaster);
            isMaster = null;

            final boolean bUseTranslation = appView.useTranslation();

            final String sConfigFile = appView.getFormatPathFile("mappings.xml");
            // The localized mappings.xml or a mappings.xne must exist.
            final File fConfigFile = new File(LocalizationUtils.getLocaleFileName((Context) appView, sConfigFile, bUseTranslation));
            // Loading continues only if the localized mappings.xml or an encrypted-aware
            // mappings.xne exists.
            if (!fConfigFile.exists() && !appView.FileExist("mappings.xne", appData.isEncryptFiles())) return false;

            final String sExecutionPath = appView.getExecutionPath();

            // With encryption on, the app file name gets a ".sec" suffix; if the file is absent,
            // isConfig stays null and is passed as null to LoadConfigFile.
            final String sAppFile = appView.getFormatPathFile("app.xml" + (appData.isEncryptFiles()? ".sec": ""));

            final File fAppFile = new File(LocalizationUtils.getLocaleFileName((Context) appView, sAppFile, getApp().useTranslation()));
            if (fAppFile.exists()) isConfig = appView.LoadFile("app.xml", appData.isEncryptFiles());

            int nType;
            String sXmlMappings = "mappings.xml";

            // mappings.xne wins when both mapping files exist and is loaded as type 2;
            // mappings.xml is type 1.
            if (appView.FileExist("mappings.xne", appData.isEncryptFiles())){
                nType = 2;
                sXmlMappings = "mappings.xne";
            }else nType = 1;

            isMappingsFile = appView.LoadFile(sXmlMappings, appData.isEncryptFiles());
            appData.LoadConfigFile(sExecutionPath, isConfig, isMappingsFile, appView.useTranslation(), nType);

            Utils.closeSafely(isMappingsFile);
            isMappingsFile = null;

            Utils.closeSafely(isConfig);
            isConfig = null;

            appData.setObjectPrefix("gen");
            final String sDataBasePath = appData.getDataBasePath();
            // The database path from the config is resolved through getFormatPathFile; a missing
            // file aborts. Otherwise a path such as /x/db becomes the URI "sqlite:/x/db".
            final File fDataBasePath = new File(appView.getFormatPathFile(sDataBasePath));
            if (!fDataBasePath.exists()) return false;

            final String sDatabasePathURI = "sqlite:" + fDataBasePath.getAbsolutePath();
            appData.Initialize(sDatabasePathURI);
            appView.runDebugguerIfNeeded();

            // The app is flagged as loaded only after every step above has succeeded.
            appView.setAppisLoad(true);
            return true;
        } catch(Exception e) {
            // Errors once the application scope exists are logged and abort the load
            e.printStackTrace();
            return false;
        } finally {
            Utils.closeSafely(isMaster);
            Utils.closeSafely(isMappingsFile);

            Utils.closeSafely(isConfig);
        }
    }

    /**
     * Calls loadApp only when there is no app data, then logs in the user from lastexecuted.ini;
     * returns null on any failure.
     */
    private IXoneObject doNotifyLogon(){
        if((getAppData() == null) && (!loadApp())) return null;

        final IXoneApp appData = getAppData();
        if(appData == null) return null;

        try{
            final String sLastUserName = getAppLastUserName();
            if(sLastUserName == null){
                Utils.DebugLog(TAG, "User has never loggued in the app before");
                return null;
            }

            return appData.LogonUser(sLastUserName, "", "", true);
        }catch(Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns quietly when there is no app data, no config file, no current company, or the
     * company has no onpushreceived node.
     */
    private void doOnPushReceived()
    {
        try{
            final IXoneApp appData = getAppData();
            if(appData == null) return;
            else if(appData.getConfigFile() == null) return;

            final IXoneObject appObj = appData.getCurrentCompany();
            if(appObj == null) return;

            if(appObj.GetNode(NODE_TAG) == null) return;

            Utils.DebugLog("XOneAndroidFramework", "OnPushReceived node execution");

            final IXoneAndroidApp app = getApp();
            try{
                // The busy flag is cleared in finally on whatever app data exists at that point,
                // even if the script threw.
                appData.setisbusy(true);
                appObj.ExecuteNode(NODE_TAG, new Object[]{ new ScriptBundleWrapper(bundle)});

                // The value left on the app's stack after the script runs is opened with
                // editCustomObject when it is not null.
                final IXoneObject newObj = (IXoneObject)appData.PopValue();
                if(newObj != null) app.editCustomObject(newObj);
            }catch(Exception e){
                e.printStackTrace();
                final String sErrorDescription = e.getMessage();

                // Error text precedence: the app error's description replaces the exception
                // message when an app error exists. If the final text is empty, the exception
                // object itself goes to handleError.
                String sError = TextUtils.isEmpty(sErrorDescription) ? "": sErrorDescription;

                final IXoneApp appDataError = getAppData();
                if(appDataError == null) return;

                final IXoneError error = appDataError.getError();
                if(error != null) sError = error.getDescription();

                final FragmentActivity activity = app.getLastEditView();
                // The error is shown only when the last edit view is an IXoneActivity; otherwise
                // only the stack trace is printed.
                if((activity != null) && (activity instanceof IXoneActivity)){
                    final IXoneActivity iXoneActivity = (IXoneActivity)activity;
                    if(!TextUtils.isEmpty(sError)) iXoneActivity.handleError(sError);
                    else iXoneActivity.handleError(e);
                }
            }finally{
                final IXoneApp currentAppData = getAppData();
                if(currentAppData != null) currentAppData.setisbusy(false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * From API 11 the task runs on AsyncTask's process-wide serial executor, so pushes run one at
     * a time in submission order; older versions get a new thread for each push.
     */
    public void launch()
    {
        final StateRunnable stateRunnable = new StateRunnable<>(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            AsyncTask.SERIAL_EXECUTOR.execute(stateRunnable);
        else new Thread(stateRunnable).start();
    }
}
