/*
 * Reads the query parameters of the launching intent's data URI into a Bundle, queues the current
 * company's ondeeplinkclicked script node with that Bundle on a background executor, and finishes
 * straight away. A missing URI, app data, company, owner collection or node ends the chain early,
 * with a debug log in some cases.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.Set;
import java.util.concurrent.Executor;

import xone.utils.IntentUtils;
import xone.utils.UriUtils;

public class DeepLinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processDeepLink();
        // Runs even when nothing was processed, and does not wait for the queued script.
        finish();
    }

    private void processDeepLink() {
        Uri uri = IntentUtils.SafeGetDataUri(this);
        if (uri == null)
            return;

        Set<String> vSet = UriUtils.getQueryParameterNames(uri);

        Bundle vExtras = new Bundle();
        // getQueryParameter returns the first decoded value, so ?id=5&id=7 stores id as 5.
        for (String iParameter : vSet)
            vExtras.putString(iParameter, uri.getQueryParameter(iParameter));

        runOnDeepLinkClicked(vExtras);
    }

    private void runOnDeepLinkClicked(final Bundle bundle) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Utils.DebugLog("XOneAndroidFramework",
                    "runOnDeepLinkClicked(): Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB");
            return;
        }
        IXoneApp _appData = xoneApp.get().appData();
        if (_appData == null) {
            Utils.DebugLog("XOneAndroidFramework",
                    "runOnDeepLinkClicked(): AppData is null");
            return;
        }

        final IXoneObject company = _appData.getCurrentCompany();
        if (company == null){
            Utils.DebugLog("XOneAndroidFramework",
                    "runOnDeepLinkClicked(): Company is null");
            return;
        }

        IXoneCollection ownerCollection = company.getOwnerCollection();
        if (ownerCollection == null)
            return;

        // The node is looked up on the owner collection, but it is executed on the company object
        // itself.
        if (ownerCollection.GetNode("ondeeplinkclicked") == null)
            return;

        // The serial executor runs tasks one at a time, in order and off the main thread, so two
        // quick deep links run their scripts in arrival order.
        Executor executor = AsyncTask.SERIAL_EXECUTOR;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    company.ExecuteNode("ondeeplinkclicked", new ScriptBundleWrapper[]{
                            new ScriptBundleWrapper(bundle)
                    });
                } catch (Exception e) {
                    // Script errors are printed and dropped; nothing reports them to the user.
                    e.printStackTrace();
                }
            }
        };

        executor.execute(task);
    }
}
