/*
 * Runnable that fires the application's "onnfctagdiscovered" node on the current company, passing
 * the prepared tag wrapper as its only argument. The constructor rejects null collaborators so run
 * depends only on runtime state; when no company is current, run does nothing.
 */
package com.pelvera.android.nfc.callbacks;

import android.app.Activity;

import com.pelvera.android.nfc.runtimeobjects.NfcTagScriptWrapper;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

public class OnTagDiscoveredRunScriptRunnable implements Runnable {

    private final IXoneAndroidApp app;
    private final IXoneApp appData;
    private final NfcTagScriptWrapper scriptTag;

    public OnTagDiscoveredRunScriptRunnable(IXoneAndroidApp app,
                                            IXoneApp appData,
                                            NfcTagScriptWrapper scriptTag){

        if (app == null)
            throw new IllegalArgumentException("App argument cannot be null");

        if (appData == null)
            throw new IllegalArgumentException("AppData argument cannot be null");

        if (scriptTag == null)
            throw new IllegalArgumentException("Script tag argument cannot be null");

        this.app = app;
        this.appData = appData;
        this.scriptTag = scriptTag;
    }

    @Override
    public void run() {

        try {
            IXoneObject company = appData.getCurrentCompany();
            if (company == null)
                return;

            Object[] parameters = new Object[] { scriptTag };
            company.ExecuteNode("onnfctagdiscovered", parameters);
        } catch (Exception e) {
            // Errors from the node go to the current activity if it implements IErrorHandler;
            // otherwise they are only printed, so a failure never escapes run.
            handleError(e);
        }
    }

    private void handleError(Throwable throwable) {

        Activity activity = app.getCurrentActivity();
        // A null current activity also fails instanceof and falls to the stack-trace branch.
        if (activity instanceof IErrorHandler)
            ((IErrorHandler)activity).handleError(throwable);
        else
            throwable.printStackTrace();
    }
}
