/*
 * Updates the replica console's pending, received and sent counters from a
 * "replicaConsoleRefreshCounters" broadcast; other actions do nothing. It looks up each TextView
 * on the activity it was built with, writes the text through ReplicaConsoleActivity.setTextData,
 * and prints any exception.
 */
package com.pelvera.android.framework.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.ReplicaConsoleActivity;

import xone.utils.BundleUtils;
import xone.utils.IntentUtils;

public class ReplicaConsoleActivityMessagesReceiver extends BroadcastReceiver {
    /**
     * A strong reference, unlike the weakly held activities in the other receivers, so the
     * activity stays reachable as long as this receiver is.
     */
    private final ReplicaConsoleActivity replicaConsoleActivity;

    public ReplicaConsoleActivityMessagesReceiver(ReplicaConsoleActivity replicaConsoleActivity) {
        this.replicaConsoleActivity = replicaConsoleActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String sAction = IntentUtils.SafeGetAction(intent);
        if (TextUtils.isEmpty(sAction)) return;
        final Bundle bundle = IntentUtils.SafeGetExtras(intent);
        try {
            switch (sAction) {
                case "replicaConsoleRefreshCounters": {
                    // A counters broadcast with no extras is ignored.
                    if (null == bundle) return;
                    // Each missing counter reads as 0.
                    final int rxSession = BundleUtils.SafeGetInteger(bundle, "rxsession", 0);
                    final int intpend = BundleUtils.SafeGetInteger(bundle, "recpend", 0);
                    final int rx = BundleUtils.SafeGetInteger(bundle, "rx", 0);
                    final int txSession = BundleUtils.SafeGetInteger(bundle, "txsession", 0);
                    final int tx = BundleUtils.SafeGetInteger(bundle, "tx", 0);
                    ReplicaConsoleActivity.setTextData((TextView) replicaConsoleActivity.findViewById(R.id.repconpend), String.valueOf(intpend));
                    // The received and sent lines show the session count, then the total:
                    // rxsession 3 and rx 40 give "3 Total: 40".
                    final String rxData = rxSession + " Total: " + rx;
                    ReplicaConsoleActivity.setTextData((TextView) replicaConsoleActivity.findViewById(R.id.repconrec), rxData);
                    final String txData = txSession + " Total: " + tx;
                    ReplicaConsoleActivity.setTextData((TextView) replicaConsoleActivity.findViewById(R.id.repconsend), txData);
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
