/*
 * Runs app-level work when the platform reports that the user has unlocked the device with the
 * ACTION_USER_PRESENT broadcast. It first queues the current company's "onuserunlocked" node on a
 * background executor. It then calls WatchDogService.launchFramework only when both
 * isWatchDogRunning and isMainEntryDestroyed return true. Intents with an empty or different
 * action are logged and dropped.
 */
package com.pelvera.android.framework.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.framework.services.WatchDogService;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.IntentUtils;

public class UserUnlockedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.DebugLog("XOneAndroidFramework", "UserUnlockedReceiver.onReceive()");

        // The null default makes a missing action fall into the same empty check as a blank one.
        String intentAction = IntentUtils.SafeGetAction(intent, null);
        if (TextUtils.isEmpty(intentAction)) {
            Utils.DebugLog("XOneAndroidFramework", "UserUnlockedReceiver.onReceive(): Empty intent action received");
            return;
        }

        if (!intentAction.equals(Intent.ACTION_USER_PRESENT)) {
            Utils.DebugLog("XOneAndroidFramework", "UserUnlockedReceiver.onReceive(): Unknown intent action: " + intentAction);
            return;
        }

        // The node is only queued here, so the relaunch check below runs right away and never
        // waits for the node to finish.
        runOnUserUnlocked();

        if (WatchDogService.isWatchDogRunning() && WatchDogService.isMainEntryDestroyed()) {
            Utils.DebugLog("XOneAndroidFramework", "UserUnlockedReceiver.onReceive(): WatchDog is running and MainEntry activity is not running. " +
                    "Relaunching app");

            WatchDogService.launchFramework();
        }
    }

    private void runOnUserUnlocked() {
        // AsyncTask.SERIAL_EXECUTOR only exists from API 11, so older platforms return before
        // reaching it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Utils.DebugLog("XOneAndroidFramework", "UserUnlockedReceiver.runOnUserUnlocked(): Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB");
            return;
        }

        IXoneApp appData = xoneApp.get().appData();
        if (appData == null) {
            Utils.DebugLog("XOneAndroidFramework", "UserUnlockedReceiver.runOnUserUnlocked(): AppData is null");
            return;
        }

        // Declared final so the anonymous Runnable below can capture it.
        final IXoneObject company = appData.getCurrentCompany();
        if (company == null) {
            Utils.DebugLog("XOneAndroidFramework", "UserUnlockedReceiver.runOnUserUnlocked(): Company is null");
            return;
        }

        // The serial executor runs queued tasks one at a time in submission order, so rapid
        // repeated unlocks queue node runs instead of overlapping them. Exceptions are printed and
        // swallowed so a failing node does not escape the worker thread.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    company.ExecuteNode("onuserunlocked");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
