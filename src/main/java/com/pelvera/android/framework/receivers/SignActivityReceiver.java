/*
 * Closes the signature activity when the finish-all-activities broadcast arrives, with no
 * exclusion flags and no result set. The activity is held weakly and ignored once collected or
 * destroyed, and empty or other actions do nothing.
 */
package com.pelvera.android.framework.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneSignActivity;

import java.lang.ref.WeakReference;

import xone.utils.IntentUtils;

public class SignActivityReceiver extends BroadcastReceiver {
    private final WeakReference<XoneSignActivity> weakReferenceSignActivity;

    public SignActivityReceiver(XoneSignActivity signActivity) {
        weakReferenceSignActivity = new WeakReference<XoneSignActivity>(signActivity);
    }

    private XoneSignActivity getSignActivity() {
        final XoneSignActivity signActivity = weakReferenceSignActivity.get();
        if (null == signActivity) return null;
        // A destroyed activity is reported as null, so finish is never called on it.
        return signActivity.isDestroyedCompat() ? null : signActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final XoneSignActivity signActivity = getSignActivity();
        if (null == signActivity) return;

        final String sAction = IntentUtils.SafeGetAction(intent);
        if (TextUtils.isEmpty(sAction)) return;
        switch (sAction) {
            case "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION":
                signActivity.finish();
                break;
        }
    }
}
