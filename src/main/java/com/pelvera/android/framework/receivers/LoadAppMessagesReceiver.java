/*
 * Relays progress messages from app loading to LoadAppActivity. A broadcast must carry the
 * "LoadAppActivityReceiver" action and a "loadAppCommand" extra. "updateMessages" passes the whole
 * extras bundle to the activity and "finished" tells it loading is done, while empty or unknown
 * values are only logged. The activity is held weakly, and once it is gone or destroyed the
 * receiver unregisters itself.
 */
package com.pelvera.android.framework.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;

import xone.utils.IntentUtils;

public final class LoadAppMessagesReceiver extends BroadcastReceiver {
    private final WeakReference<LoadAppActivity> weakReferenceActivity;

    public LoadAppMessagesReceiver(LoadAppActivity activity) {
        weakReferenceActivity = new WeakReference<LoadAppActivity>(activity);
    }

    public LoadAppActivity getActivity() {
        final LoadAppActivity activity = weakReferenceActivity.get();
        return activity != null && !activity.isDestroyedCompat() ? activity : null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final LoadAppActivity activity = getActivity();
        // Unregistering here stops later broadcasts from reaching a receiver whose activity no
        // longer exists.
        if (null == activity) {
            LoadAppActivity.unregisterMessagesReceiver(context, this);
            return;
        }
        final String strAction = IntentUtils.SafeGetAction(intent);
        if (TextUtils.isEmpty(strAction)) {
            Utils.DebugLog("XOneAndroidFramework", "LoadAppActivityReceiver(): Empty action received");
            return;
        }
        if (!strAction.equals("LoadAppActivityReceiver")) {
            Utils.DebugLog("XOneAndroidFramework", "LoadAppActivityReceiver(): Invalid receiver action: " + strAction);
            return;
        }

        final Bundle extras = intent.getExtras();
        if (null == extras) {
            Utils.DebugLog("XOneAndroidFramework", "LoadAppActivityReceiver(): Empty extras received");
            return;
        }

        // A missing key gives null, which the empty check below rejects together with an empty
        // string.
        final String command = extras.getString("loadAppCommand");
        if (TextUtils.isEmpty(command)) {
            Utils.DebugLog("XOneAndroidFramework", "LoadAppActivityReceiver(): Empty command received");
            return;
        }
        switch (command) {
            case "updateMessages":
                activity.doUpdateMessages(extras);
                break;
            case "finished":
                activity.doLoadFinished();
                break;
            default:
                Utils.DebugLog("XOneAndroidFramework", "LoadAppActivityReceiver(): Unknown command received: " + command);
                break;
        }
    }
}
