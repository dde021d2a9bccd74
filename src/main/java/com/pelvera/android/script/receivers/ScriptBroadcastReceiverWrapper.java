package com.pelvera.android.script.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.script.threads.ScriptBroadcastReceiverThread;

import org.mozilla.javascript.Function;

import xone.utils.IntentUtils;

/**
 * Receiver registered by scripts through AndroidIntent.RegisterBroadcastReceiver. Each broadcast
 * runs the script's onReceive function with the intent extras, on its own thread.
 */
public class ScriptBroadcastReceiverWrapper extends BroadcastReceiver {

    private final Function jsOnReceive;

    public ScriptBroadcastReceiverWrapper(Function jsOnReceive) {
        this.jsOnReceive = jsOnReceive;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle extras = IntentUtils.SafeGetExtras(intent);
        new ScriptBroadcastReceiverThread(context, jsOnReceive, new ScriptBundleWrapper(extras)).start();
    }
}
