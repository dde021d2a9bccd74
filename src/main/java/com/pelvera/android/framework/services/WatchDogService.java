/*
 * Keeps the framework alive with a repeating inexact alarm that starts this service about every
 * ten seconds. Each start checks whether the main entry activity still exists. If it does not, the
 * alarm is cancelled and a relaunch of the main entry is scheduled. The alarm's PendingIntent also
 * serves as the running flag: stopWatchdog and isWatchDogRunning look it up with FLAG_NO_CREATE
 * using the same request code and an equal intent from getServiceLaunchIntent. While a managed
 * work profile is active and the device is locked, the restart is skipped for that cycle.
 */
package com.pelvera.android.framework.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.XOne;

import xone.utils.BundleUtils;

public class WatchDogService extends Service {

    /**
     * Request code shared by startWatchdog, stopWatchdog and isWatchDogRunning; the lookups only
     * find the alarm if it matches.
     */
    private static final int nAlarmId = 12538;
    /**
     * 10 000 ms, used both as the delay before the first check and as the repeat interval; the
     * inexact alarm can drift from it.
     */
    private static final long nWatchDogCheckInterval = 10 * 1000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no marker, so no check is made.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        Bundle bExtras = intent.getExtras();
        //This normally should never be false here, but let's make sure
        if (!BundleUtils.SafeGetBoolean(bExtras, "isFrameworkDeadScheduledTask", false)) {
            return super.onStartCommand(intent, flags, startId);
        }

        // When the main entry still exists the alarm is left running and this cycle ends.
        if (!needsRestart(bExtras)) {
            Utils.DebugLog("XOneAndroidFramework", "WatchDog service: Framework OK...");
            return super.onStartCommand(intent, flags, startId);
        }

        Context ctx = xoneApp.getContext();
        if (XOne.isMdmManagedProfileActive(ctx)) {
            if (Utils.isDeviceLocked(ctx)) {
                Utils.DebugLog("XOneAndroidFramework",
                        "WatchDog service: Someone has killed the framework, but work profile lock screen is still active. Skipping this cycle.");

                return super.onStartCommand(intent, flags, startId);
            }
        }

        Utils.DebugLog("XOneAndroidFramework",
                "WatchDog service: Someone has killed the framework, restarting.");

        // The alarm is cancelled before the relaunch is scheduled, so no further checks run until
        // startWatchdog is called again.
        stopWatchdog();
        launchFramework();
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean needsRestart(final Bundle extras) {
        // A different process id is only logged; the decision rests solely on the main entry's
        // state.
        if (extras.getInt("nOriginalProcessId", -1) != android.os.Process.myPid()) {
            Utils.DebugLog("XOneAndroidFramework", "WatchDog service: Process ID is different from the saved one");
        }

        return isMainEntryDestroyed();
    }

    /**
     * True when there is no main entry or it reports itself destroyed.
     */
    public static boolean isMainEntryDestroyed() {
        mainEntry mainEntry = xoneApp.get().getMainEntry();

        if (mainEntry == null) {
            return true;
        }

        return mainEntry.isDestroyedCompat();
    }

    /**
     * Extras do not count when PendingIntents are matched, so an intent built with a newer process
     * id still finds the alarm created earlier.
     */
    private static Intent getServiceLaunchIntent(final Context ctx) {
        Intent intent = new Intent(ctx, WatchDogService.class);
        intent.putExtra("isFrameworkDeadScheduledTask", true);
        //Put current process ID, so that we know whether app has been killed
        intent.putExtra("nOriginalProcessId", android.os.Process.myPid());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    /**
     * FLAG_UPDATE_CURRENT reuses any existing PendingIntent and refreshes its extras, and setting
     * an alarm with an equal PendingIntent replaces the old one, so repeated calls keep a single
     * alarm.
     */
    public static void startWatchdog() {
        Context ctx = xoneApp.getContext();
        PendingIntent pintent = PendingIntent.getService(ctx, nAlarmId,
                getServiceLaunchIntent(ctx), PendingIntent.FLAG_UPDATE_CURRENT);

        getAlarmManager().setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + nWatchDogCheckInterval,
                nWatchDogCheckInterval, pintent);
    }

    public static void stopWatchdog() {
        Context ctx = xoneApp.getContext();
        Intent intent = getServiceLaunchIntent(ctx);

        PendingIntent pintent = PendingIntent.getService(ctx, nAlarmId,
                intent, PendingIntent.FLAG_NO_CREATE);

        // FLAG_NO_CREATE gives null when no alarm intent exists, leaving nothing to cancel.
        if (pintent == null) {
            return;
        }

        // The alarm is removed with the existing PendingIntent, which is then cancelled so later
        // lookups no longer find it.
        getAlarmManager().cancel(pintent);
        // Cancelling the PendingIntent as well makes isWatchDogRunning return false afterwards.
        pintent.cancel();
    }

    public static void launchFramework() {
        Context ctx = xoneApp.getContext();
        Intent intent = new Intent(ctx, mainEntry.class);

        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_CANCEL_CURRENT drops any earlier pending launch, and SINGLE_TOP reuses the main
        // entry if it is already on top.
        PendingIntent pintent = PendingIntent.getActivity(ctx,
                R.id.launch_framework_pendingintent_id,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // RTC is not a wakeup alarm, so a sleeping device runs the launch 70 ms later or at its
        // next wake.
        getAlarmManager().set(AlarmManager.RTC, System.currentTimeMillis() + 70, pintent);
    }

    private static AlarmManager getAlarmManager() {
        final Object service = xoneApp.get().getSystemService(Context.ALARM_SERVICE);
        if (service == null) {
            // Throws instead of returning null, so callers never get a null manager.
            throw new NullPointerException("Cannot obtain alarm manager service");
        }

        return (AlarmManager) service;
    }

    public static boolean isWatchDogRunning() {
        final Context ctx = xoneApp.getContext();
        final PendingIntent pintent = PendingIntent.getService(ctx, nAlarmId,
                getServiceLaunchIntent(ctx), PendingIntent.FLAG_NO_CREATE);

        // True only while the watchdog's PendingIntent exists.
        return pintent != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
