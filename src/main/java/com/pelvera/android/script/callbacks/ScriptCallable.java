/*
 * Runs a Rhino JavaScript function with fixed arguments as a Callable, so it can be submitted to
 * an executor. While the function runs, the "self" property of its parent scope is set to the
 * given object and afterwards put back. Any exception goes to the app's last edit view, or is
 * printed, and call then returns null.
 */
package com.pelvera.android.script.callbacks;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.Callable;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptCallable implements Callable<Object> {
    private final IXoneAndroidApp app;
    private final IXoneObject selfObject;
    private final Function jsCallback;
    private final Object[] params;

    public ScriptCallable(IXoneAndroidApp app, IXoneObject selfObject, Function jsCallback, Object... params) {
        this.app = app;
        this.selfObject = selfObject;
        this.jsCallback = jsCallback;
        this.params = params;
    }

    @Override
    public Object call() {
        try {
            final Scriptable owner = jsCallback.getParentScope();
            // With no parent scope there is no place to bind self, so the function runs as is.
            if (owner == null) {
                return XOneJavascript.run(jsCallback, params);
            }
            final Object objOldSelf = ScriptableObject.getProperty(owner, "self");
            ScriptableObject.putProperty(owner, "self", selfObject);
            try {
                return XOneJavascript.run(jsCallback, params);
            } finally {
                // Restoring in finally brings back the previous self even when the function
                // throws.
                ScriptableObject.putProperty(owner, "self", objOldSelf);
            }
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    private void handleError(Exception e) {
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
