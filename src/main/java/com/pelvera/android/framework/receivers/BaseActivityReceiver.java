/*
 * Closes its activity when the finish-all-activities broadcast arrives, except in some cases for
 * the entry point activity. The activity is held weakly and treated as absent once it is
 * destroyed, so the receiver never keeps it alive or acts on a dead one. Empty and other actions
 * are ignored.
 */
package com.pelvera.android.framework.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;

import java.lang.ref.WeakReference;

import xone.utils.IntentUtils;

public class BaseActivityReceiver extends BroadcastReceiver {
    /**
     * Weak, so a registered receiver does not hold the activity in memory after it is gone.
     */
    private final WeakReference<XoneBaseActivity> weakReferenceBaseActivity;

    public BaseActivityReceiver(XoneBaseActivity baseActivity) {
        weakReferenceBaseActivity = new WeakReference<XoneBaseActivity>(baseActivity);
    }

    private XoneBaseActivity getBaseActivity() {
        final XoneBaseActivity baseActivity = weakReferenceBaseActivity.get();
        if (null == baseActivity) return null;
        return baseActivity.isDestroyedCompat() ? null : baseActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final XoneBaseActivity baseActivity = getBaseActivity();
        if (null == baseActivity) return;

        final String sAction = IntentUtils.SafeGetAction(intent);
        if (TextUtils.isEmpty(sAction)) return;
        switch (sAction) {
            case "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION":
                final boolean bExcludeEntryPoint = IntentUtils.SafeGetBoolean(intent, "bExcludeEntryPoint", false);
                final boolean bExcludeMainEntry = IntentUtils.SafeGetBoolean(intent, "bExcludeMainEntry", false);
                // The -1 default sends an activity with no request code to the plain finish
                // branch.
                final int iRequestCode = IntentUtils.SafeGetInteger(baseActivity, "requestCode", -1);
                // 511 is the request code of the entry point activity
                if (iRequestCode == 511) {
                    // For the entry point, with bExcludeMainEntry set and bExcludeEntryPoint
                    // clear, it returns RESULT_OK with the bExcludeMainEntry flag to its caller
                    // before finishing. With bExcludeEntryPoint set it stays open, and with both
                    // clear it simply finishes.
                    if (bExcludeMainEntry && !bExcludeEntryPoint) {
                        final Intent data = new Intent();
                        data.putExtra("bExcludeMainEntry", true);
                        baseActivity.setResultCodeAndData(Activity.RESULT_OK, data);
                        baseActivity.finish();
                        return;
                    }
                    if (!bExcludeEntryPoint)
                        baseActivity.finish();
                } else
                    baseActivity.finish();
                break;
        }
    }
}
