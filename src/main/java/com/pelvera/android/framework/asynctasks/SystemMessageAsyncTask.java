/*
 * Runs the application's "sys-message" script node in the background for a system message code and
 * text, passing the script a provisioning response object built from the Live parameters. The
 * constructor resolves the company and its sys-message node on the calling thread. doInBackground
 * does nothing unless both were found. A script failure whose app error contains "##EXITAPP##"
 * quits the app and is swallowed; any other failure is returned and shown as a toast in
 * onPostExecute.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.LiveSecureProvisioningResponse;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;

public class SystemMessageAsyncTask extends AsyncTask<Void, Void, Exception> {

    private static final String NODE_SYS_MESSAGE = "sys-message";
    private static final String TAG = "SystemMessageAsyncTask";

    private final int nCode;
    private final CharSequence sMessage;

    private final String sDatabasePath;
    private final String sLivePackageName;
    private final String sLiveReceiver;
    private final String sAppName;
    private final String sIdTask;

    /**
     * Resolved in the constructor; it stays null when app data or the company is missing, which
     * disables the task.
     */
    private IXoneObject company;
    /**
     * Null when the application defines no sys-message node; canBeRun then reports false.
     */
    private IXmlNode sysMessageNode;

    public SystemMessageAsyncTask(int nCode, CharSequence sMessage, String sDatabasePath, String sLivePackageName, String sLiveReceiver, String sAppName, String sIdTask) {
        this.nCode = nCode;
        this.sMessage = sMessage;

        this.sDatabasePath = sDatabasePath;
        this.sLivePackageName = sLivePackageName;
        this.sLiveReceiver = sLiveReceiver;
        this.sAppName = sAppName;
        this.sIdTask = sIdTask;

        //Intentamos obtener el AppData
        IXoneApp appData = xoneApp.get().appData();
        if (appData == null)
            return;

        //Intentamos obtener la empresa
        company = appData.getCompany();
        if (company == null) {
            DebugLog("Company not found");
            return;
        }

        //Buscaremos el elemento sys-message
        sysMessageNode = company.getOwnerCollection().GetNode(NODE_SYS_MESSAGE);
        if (sysMessageNode == null)
            DebugLog("Message received, no sys-message node defined in application. Code: " + nCode + " Message: " + sMessage);
    }

    @Override
    protected Exception doInBackground(Void... params) {
        Thread.currentThread().setName("SystemMessageAsyncTask");

        // Checked again here because the task may be started without the caller consulting
        // canBeRun.
        if (!canBeRun())
            return null;

        try {

            final LiveSecureProvisioningResponse response = new LiveSecureProvisioningResponse((IScriptRuntime)xoneApp.getAppData(), sDatabasePath, sLivePackageName, sLiveReceiver, sAppName, sIdTask);
            // The script receives the code, the message and the response object, in that order.
            company.ExecuteNode(sysMessageNode, new Object[]{ nCode, sMessage, response });
            return null;
        }
        catch (Exception e) {
            // Only an "##EXITAPP##" error that leads to quitting counts as handled; returning null
            // then suppresses the toast.
            if (handleErrors())
                return null;
            return e;
        }

    }

    @Override
    protected void onPostExecute(Exception e) {
        if (e != null) {
            e.printStackTrace();
            CharSequence throwableMessage = Utils.getThrowableMessage(e);
            Utils.showToast(xoneApp.get(), throwableMessage);
        }
    }

    public boolean canBeRun() {
        return (company != null) && (sysMessageNode != null);
    }

    public int getCode() {
        return nCode;
    }

    private boolean handleErrors() {
        final xoneApp app = xoneApp.get();
        final IXoneApp appData = xoneApp.getAppData();

        if(appData == null)
            return false;

        final IXoneError error = appData.getError();

        if(error == null)
            return false;

        final String sErrorDescription = error.getDescription();

        if(TextUtils.isEmpty(sErrorDescription))
            return false;

        // Only "##EXITAPP##" is recognized here; with no main entry the error is treated as
        // unhandled and reaches the toast.
        if(sErrorDescription.contains("##EXITAPP##")) {
            app.setExitApp(true);
            final mainEntry main = app.getMainEntry();
            if(main == null)
                return false;
            main.quitApp(true);
            return true;
        }

        return false;
    }

    private void DebugLog(final CharSequence sMessage) {
        // Empty messages are dropped so the log holds only meaningful entries.
        if (TextUtils.isEmpty(sMessage))
            return;

        Utils.DebugLog(TAG, sMessage);
    }

    public void start() {
        // On Honeycomb and later the serial executor runs these tasks one at a time in submission
        // order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            execute();
    }
}
