/*
 * Bridges an HTTP upload's string callback to three optional JavaScript functions for success,
 * progress and error. Each is run through invokeCallback, which binds "self" in the function's
 * scope to the given object for the length of the call and then restores it. Exceptions raised by
 * the scripts are passed to the application's last edit view, or printed.
 */
package com.pelvera.android.script.callbacks;

import android.content.Context;

import com.norsarix.interfaces.AsyncHttpResponse;
import com.norsarix.interfaces.StringCallback;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class UploadFileStringCallback implements StringCallback {
    private final Context context;
    private final Function jsOnSuccess;
    private final Function jsOnProgress;
    private final Function jsOnError;
    private final IXoneObject selfObject;

    public UploadFileStringCallback(
            Context context,
            Function jsOnSuccess,
            Function jsOnProgress,
            Function jsOnError,
            IXoneObject selfObject) {
        this.context = context;
        this.jsOnSuccess = jsOnSuccess;
        this.jsOnProgress = jsOnProgress;
        this.jsOnError = jsOnError;
        this.selfObject = selfObject;
    }

    public void onCompleted(Exception ex,AsyncHttpResponse response, String result) {
        try {
            if (ex != null) {
                ex.printStackTrace();
                // On any failure the error function gets a fixed code and message, not the
                // exception itself.
                invokeCallback(jsOnError, 404, "No hay fichero");
            }
            else {
                invokeCallback(jsOnSuccess, result);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void onConnect(AsyncHttpResponse response) {
    }

    @Override
    public void onProgress(AsyncHttpResponse response,
                           long downloaded, long total) {
        try {
            // Integer percentage: 512 of 2048 gives 51200 / 2048 = 25, and 1 of 3 truncates to 33;
            // a total of 0 makes the division throw ArithmeticException, which the catch hands to
            // handleError.
            long percent = downloaded * 100 / total;
            invokeCallback(jsOnProgress, percent);
        } catch (Exception e) {
            handleError(e);
        }

    }

    private void invokeCallback(Function function, Object... args) {
        // A callback that was not supplied is skipped silently.
        if (function == null) {
            return;
        }
        final Scriptable owner = function.getParentScope();
        if (owner == null) {
            XOneJavascript.run(function, args);
            return;
        }
        // Saves the current self so the finally block can put it back.
        final Object objOldSelf = ScriptableObject.getProperty(owner, "self");
        ScriptableObject.putProperty(owner, "self", selfObject);
        try {
            XOneJavascript.run(function, args);
        } finally {
            ScriptableObject.putProperty(owner, "self", objOldSelf);
        }
    }

    private Context getContext() {
        return context.getApplicationContext();
    }

    private IXoneAndroidApp getApp() {
        // Assumes the application object implements IXoneAndroidApp; otherwise the cast throws
        // ClassCastException.
        return (IXoneAndroidApp)getContext();
    }

    private void handleError(Throwable e) {
        if (e == null) return;
        final IXoneActivity activity = (IXoneActivity) getApp().getLastEditView();
        if (activity == null) {
            e.printStackTrace();
            return;
        }

        activity.handleError(e);
    }
}
