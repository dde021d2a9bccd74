/*
 * Reader-mode callback that hands each discovered tag to a JavaScript function, wrapping the tag
 * in an NfcTagScriptWrapper as the sole argument. While the function runs, the global script
 * property "self" points at the supplied IXoneObject and is afterwards restored to its previous
 * value, so the script sees its owner object without disturbing any outer binding. Any exception,
 * from wrapping or from the script, goes to lastEditView's error handler.
 */
package com.pelvera.android.nfc.callbacks;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.nfc.runtimeobjects.NfcTagScriptWrapper;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

public class OnTagDiscoveredCallback implements NfcAdapter.ReaderCallback {

    private final Context context;
    private final IXoneObject selfObject;
    private final IXoneApp appData;
    private final IXoneActivity lastEditView;
    private final org.mozilla.javascript.Function jsCallback;

    public OnTagDiscoveredCallback(Context context,
                                   IXoneApp appData,
                                   IXoneActivity lastEditView,
                                   IXoneObject selfObject,
                                   Function jsCallback){

        this.context = context;
        this.appData = appData;
        this.lastEditView = lastEditView;
        this.selfObject = selfObject;
        this.jsCallback = jsCallback;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        try {
            Object[] parameters = new Object[]{new NfcTagScriptWrapper(context, appData, tag)};
            invokeCallback(jsCallback, selfObject, parameters);

        } catch (Exception e) {
            lastEditView.handleError(e);
        }
    }

    private static void invokeCallback(org.mozilla.javascript.Function jsCallback, IXoneObject selfObject, Object... parameters) {

        ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        // Without a global scope there is nowhere to bind "self", so the function runs with
        // whatever binding the runtime provides.
        if (globalScope == null) {
            XOneJavascript.run(jsCallback, parameters);
            return;
        }

        Object oldSelf = ScriptableObject.getProperty(globalScope, "self");
        ScriptableObject.putProperty(globalScope, "self", selfObject);
        try {
            XOneJavascript.run(jsCallback, parameters);
        }
        finally {
            // Restoring in finally puts back the previous "self" even when the script throws.
            ScriptableObject.putProperty(globalScope, "self", oldSelf);
        }
    }
}
