package com.pelvera.android.script.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.utils.Utils;

import xone.utils.IntentUtils;

public class ScriptOauth2Receiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        final Context appContext = context.getApplicationContext();

        if (Utils.isDebuggable(appContext)) {
            IntentUtils.inspectIntent("XOneAndroidFramework", intent);
        }

        final String action = IntentUtils.SafeGetAction(intent, "");

        if (TextUtils.isEmpty(action)) {
            return;
        }

        // Forward the received intent locally to the results receiver
        final Intent wrappedIntent = new Intent("com.pelvera.android.script.runtimeobjects.ScriptOauth2.ResultsReceiver.ACTION_RESULTS");

        // The whole original intent is nested as a Parcelable extra, so its action and extras
        // reach the results receiver intact.
        wrappedIntent.putExtra("wrapped_intent", intent);
        // Local broadcasts reach only receivers registered with LocalBroadcastManager in this
        // process.
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(wrappedIntent);
    }
}
