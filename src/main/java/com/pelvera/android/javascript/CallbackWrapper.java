/*
 * Adapts a script function into a Callable so Java code can run it later, for example on an
 * executor. call() runs the function through XOneJavascript.run with a result object, temporarily
 * pointing the global "self" at the given object and restoring the old value afterwards. Failures
 * are reported to the owning activity while it is still alive, otherwise printed, and in both
 * cases call() returns null.
 */
package com.pelvera.android.javascript;

import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

public class CallbackWrapper<T> implements Callable<T> {
    private final Function jsCallback;
    private final IXoneObject selfObject;
    private final NativeObject jsResult;
    /**
     * Held weakly so a pending callback does not keep a finished activity from being garbage
     * collected.
     */
    private final WeakReference<IXoneActivity> weakReferenceActivity;

    public CallbackWrapper(IXoneActivity activity, Function jsCallback, IXoneObject selfObject, NativeObject jsResult) {
        this.weakReferenceActivity = new WeakReference<>(activity);
        this.jsCallback = jsCallback;
        this.selfObject = selfObject;
        this.jsResult = jsResult;
    }

    private IXoneActivity getActivity() {
        IXoneActivity activity = this.weakReferenceActivity.get();
        if (activity == null)
            return null;
        // A destroyed activity counts as gone, so errors are never sent to it.
        if (activity.isDestroyedCompat())
            return null;
        return activity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T call() {
        try {
            ScriptableObject scope = XOneJavascript.getGlobalScope();
            // Without a global scope there is nowhere to bind "self", so the function runs
            // unchanged.
            if (scope == null)
                return XOneJavascript.run(jsCallback, jsResult);

            // Bind "self" to the callback's object while it runs, then restore the previous value
            Object oldSelf = ScriptableObject.getProperty(scope, "self");
            ScriptableObject.putProperty(scope, "self", selfObject);
            try {
                return XOneJavascript.run(jsCallback, jsResult);
            } finally {
                ScriptableObject.putProperty(scope, "self", oldSelf);
            }
        } catch (Exception e) {
            // Any exception from the run, including one thrown while restoring "self", ends here
            // and the callable yields null.
            IXoneActivity activity = getActivity();
            if (activity != null)
                activity.handleError(e);
            else
                e.printStackTrace();
        }
        return null;
    }
}
