/*
 * Listens for broadcasts on behalf of one file browser activity and finishes that activity when
 * the finish-all action arrives. The activity is held weakly, so the receiver does not keep it
 * alive. Each broadcast first resolves the activity and is dropped if it has been collected or
 * reports itself destroyed.
 */
package com.pelvera.android.browser.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.browser.activities.FileBrowserBaseActivity;

import java.lang.ref.WeakReference;

import xone.utils.IntentUtils;

public class FileBrowserActivityReceiver extends BroadcastReceiver {

    /**
     * Weak so that a receiver still registered after the activity ends does not keep the activity
     * from being garbage collected.
     */
    private final WeakReference<FileBrowserBaseActivity> weakReferenceActivity;

    public FileBrowserActivityReceiver(FileBrowserBaseActivity activity) {
        weakReferenceActivity = new WeakReference<>(activity);
    }

    private FileBrowserBaseActivity getActivity() {
        FileBrowserBaseActivity activity = weakReferenceActivity.get();

        if (activity == null)
            return null;

        if (activity.isDestroyedCompat())
            return null;

        return activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FileBrowserBaseActivity activity = getActivity();
        if (activity == null)
            return;

        String action = IntentUtils.SafeGetAction(intent);
        if (TextUtils.isEmpty(action))
            return;

        switch (action) {
            case "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION": {
                activity.finish();
                break;
            }
        }
    }
}
