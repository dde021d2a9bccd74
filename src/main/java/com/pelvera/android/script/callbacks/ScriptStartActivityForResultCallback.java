/*
 * Forwards an activity result to a JavaScript function. The result code is always passed, plus the
 * intent's extras wrapped in ScriptBundleWrapper when there are any. Script errors go to the last
 * edit view's error handler, or are printed when there is none.
 */
package com.pelvera.android.script.callbacks;

import android.content.Intent;
import android.os.Bundle;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IStartActivityForResultCallback;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.Function;

public class ScriptStartActivityForResultCallback implements IStartActivityForResultCallback {

    private final IXoneAndroidApp app;
    private final Function jsCallback;

    public ScriptStartActivityForResultCallback(IXoneAndroidApp app, Function jsCallback) {
        this.app = app;
        this.jsCallback = jsCallback;
    }

    @Override
    public void onActivityResult(int resultCode, Intent data) {
        try {
            // A null intent and an intent without extras both lead to the one-argument call.
            Bundle extras = (data != null) ? data.getExtras() : null;
            if (extras != null) {
                XOneJavascript.run(jsCallback, resultCode, new ScriptBundleWrapper(extras));
            }
            else {
                XOneJavascript.run(jsCallback, resultCode);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public int getRequestCode() {
        // The same request code is returned by every instance.
        return 4000;
    }

    public void handleError(Exception e) {
        if (e == null) return;
        final IXoneActivity activity = (IXoneActivity) app.getLastEditView();
        if (activity != null) {
            activity.handleError(e);
        }
        else {
            e.printStackTrace();
        }
    }
}
