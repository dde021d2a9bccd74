package com.pelvera.android.script.callables;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.Callable;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs a web worker's script function with "self" bound to the worker's data object. Unlike
 * ScriptCallable, errors are not handled here: they reach the Future, so the script sees them
 * through the wrapper returned by Start().
 */
public class WebWorkerCallable implements Callable<Object> {

    private final Function jsCallback;
    private final IXoneObject selfObject;

    public WebWorkerCallable(Function jsCallback, IXoneObject selfObject) {
        this.jsCallback = jsCallback;
        this.selfObject = selfObject;
    }

    @Override
    public Object call() {
        final Scriptable owner = jsCallback.getParentScope();

        if (owner == null || selfObject == null) {
            return XOneJavascript.run(jsCallback);
        }

        // The previous "self" is put back afterwards, even when the script throws.
        final Object objOldSelf = ScriptableObject.getProperty(owner, "self");
        ScriptableObject.putProperty(owner, "self", selfObject);
        try {
            return XOneJavascript.run(jsCallback);
        } finally {
            ScriptableObject.putProperty(owner, "self", objOldSelf);
        }
    }
}
