/*
 * Passes each received broadcast's extras to a script callback on a separate thread. onReceive
 * wraps the intent extras in a ScriptBundleWrapper and starts a ScriptBroadcastReceiverThread with
 * the stored callback. The local flag does not affect delivery here; it is only stored and
 * reported through isLocal and toString.
 */
package com.pelvera.android.script.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.script.threads.ScriptBroadcastReceiverThread;

import org.mozilla.javascript.Function;

import xone.utils.IntentUtils;

public class AppBroadcastReceiver extends BroadcastReceiver {
    private final boolean bLocal;
    private final Function jsCallback;

    public AppBroadcastReceiver(final Function jsCallback, final boolean bLocal) {
        this.jsCallback = jsCallback;
        this.bLocal = bLocal;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Bundle extras = IntentUtils.SafeGetExtras(intent);
        final ScriptBundleWrapper wrapper = new ScriptBundleWrapper(extras);

        // A new thread is created and started for every broadcast, and onReceive returns without
        // waiting for it.
        new ScriptBroadcastReceiverThread(context, jsCallback, wrapper).start();
    }

    public String toString() {
        final StringBuilder builder = new StringBuilder();

        // For example, a local receiver with a callback yields "Local: true" followed by a line
        // "Callback: " and the callback's own toString. The second line appears only when a
        // callback is set.
        builder.append("Local: ").append(bLocal);

        if (jsCallback != null) {
            builder.append("\nCallback: ").append(jsCallback.toString());
        }

        return builder.toString();
    }

    public boolean isLocal() {
        return bLocal;
    }
}
