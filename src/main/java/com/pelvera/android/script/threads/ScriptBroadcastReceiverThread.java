package com.pelvera.android.script.threads;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.Function;

/**
 * Runs a broadcast receiver's script callback with the broadcast extras, off the main thread.
 */
public class ScriptBroadcastReceiverThread extends Thread {

    private final Context context;
    private final Function jsCallback;
    private final ScriptBundleWrapper extras;

    public ScriptBroadcastReceiverThread(Context context, Function jsCallback, ScriptBundleWrapper extras) {
        super("ScriptBroadcastReceiverThread");
        this.context = context.getApplicationContext();
        this.jsCallback = jsCallback;
        this.extras = extras;
    }

    @Override
    public void run() {
        if (jsCallback == null) {
            return;
        }

        try {
            XOneJavascript.run(jsCallback, extras);
        } catch (Exception e) {
            handleError(e);
        }
    }

    private void handleError(Exception e) {
        FragmentActivity lastEditView = null;
        if (context instanceof IXoneAndroidApp) {
            lastEditView = ((IXoneAndroidApp) context).getLastEditView();
        }

        if (lastEditView instanceof IXoneActivity) {
            ((IXoneActivity) lastEditView).handleError(e);
        } else {
            e.printStackTrace();
        }
    }
}
