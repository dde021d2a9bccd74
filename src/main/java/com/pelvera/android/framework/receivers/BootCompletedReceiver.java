/*
 * Starts the hotswap server once the device reports boot completed. Empty or other actions are
 * ignored, and exceptions from startup are printed and dropped.
 */
package com.pelvera.android.framework.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import xone.utils.IntentUtils;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String sAction = IntentUtils.SafeGetAction(intent);

        if (TextUtils.isEmpty(sAction)) return;

        try {
            // A compareTo result of zero means the action equals the boot completed action.
            if (sAction.compareTo(Intent.ACTION_BOOT_COMPLETED) == 0) {
                Utils.DebugLog("XOneAndroidFramework", "Device boot completed");
                xoneApp.get().startHotswapServer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
