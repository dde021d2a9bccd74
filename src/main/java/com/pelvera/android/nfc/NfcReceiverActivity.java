/*
 * Handles an NDEF-discovered intent by taking its tag and passing it to a script runnable when the
 * app's data object already exists. Otherwise it relaunches the app's launch activity with the tag
 * attached. The runnable runs on AsyncTask.SERIAL_EXECUTOR. onCreate finishes the activity in
 * every path through its finally block. Errors go to the current activity when it implements
 * IErrorHandler, and are printed otherwise.
 */
package com.pelvera.android.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.nfc.callbacks.OnTagDiscoveredRunScriptRunnable;
import com.pelvera.android.nfc.runtimeobjects.NfcTagScriptWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import xone.utils.IntentUtils;

public class NfcReceiverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent initialIntent = getIntent();
            String sIntentAction = IntentUtils.SafeGetAction(initialIntent);
            // Any other action, or a missing tag, returns early, and the finally block still
            // finishes the activity.
            if(!TextUtils.equals(sIntentAction, NfcAdapter.ACTION_NDEF_DISCOVERED))
                return;
            Tag tag = initialIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if(tag == null)
                return;

            // A null result means the app had no data object, or no launch intent was found. In
            // that case no script runs here, and the relaunch carries the tag instead.
            IXoneApp appData = runAppIfDead(tag);
            if(appData != null) {
                NfcTagScriptWrapper runtimeObject = new NfcTagScriptWrapper(getApplicationContext(), appData, tag);
                // SERIAL_EXECUTOR runs queued runnables one at a time off the main thread, so
                // scripts from successive taps run in the order the tags arrived.
                AsyncTask.SERIAL_EXECUTOR.execute(
                        new OnTagDiscoveredRunScriptRunnable(getApp(), appData, runtimeObject));
            }
        } catch (Exception e) {
            handleError(e);
        } finally {
            // Runs after success, early return or error alike, so the activity closes after each
            // tap.
            finish();
        }
    }

    private IXoneAndroidApp getApp() {
        // The application object must implement IXoneAndroidApp, or this cast throws
        // ClassCastException.
        return (IXoneAndroidApp)getApplicationContext();
    }

    public IXoneApp runAppIfDead(Tag tag) {
        IXoneAndroidApp app = getApp();
        IXoneApp appData = app.appData();
        if(appData != null)
            return appData;

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if(intent == null) {
            Utils.DebugLog("XOneAndroidFramework", "NfcReceiverActivity.runAppIfDead(): Cannot find launch intent. Aborting.");
            return null;
        }
        // NEW_TASK is needed to start an activity from the application context. On Honeycomb and
        // later, CLEAR_TASK also clears any task the app already has.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // These extras, including the tag under "nfcTag", are left for the launched activity to
        // read.
        intent.putExtra("executeOnRecovery", true);
        intent.putExtra("executeOnMessage", false);
        intent.putExtra("nfcTag", tag);
        app.startActivity(intent);
        return null;
    }

    private void handleError(Throwable t) {
        // Errors go to whatever activity is current, not to this one, because this activity
        // finishes straight after onCreate.
        Activity activity = ((IXoneAndroidApp)getApplicationContext()).getCurrentActivity();
        if(activity instanceof IErrorHandler)
            ((IErrorHandler)activity).handleError(t);
        else
            t.printStackTrace();
    }
}
