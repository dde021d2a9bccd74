/*
 * Runs a foreground service whose only visible sign is a minimal, silent notification that is
 * hidden on the lock screen. Title and text travel through SharedPreferences: start stores them
 * and then starts the service, and onCreate reads them back while building the notification. stop
 * stops the service and onDestroy removes the notification. Tapping the notification sends a
 * broadcast to a click receiver.
 */
package com.pelvera.android.framework.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.receivers.AppForegroundServiceClickReceiver;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.Random;

public class AppForegroundService extends Service {

    /**
     * Channel created on Android O and later and named in the builder; both must use this same id.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "AppForegroundService2";
    /**
     * Fixed id so that startForeground and any later post address the same notification.
     */
    private static final int NOTIFICATION_ID = 19149;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, so calling start again while the service runs
        // stores the new title and text but does not show them.
        startForeground(NOTIFICATION_ID, getNewNotification());
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    private Notification getNewNotification() {
        final String sTitle = getNotificationTitle();
        final String sInfo = getNotificationText();

        PendingIntent contentIntent = PendingIntent.getActivity(xoneApp.get(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

        // Below Honeycomb a blank Notification is returned without a channel or builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Utils.DebugLog("XOneAndroidFramework",
                    "SDK is " + Build.VERSION.SDK_INT + ", foreground service may not work.");
            return new Notification();
        }
        // On Android O and later the channel must exist before a notification is posted to it.
        addNotificationChannel(sInfo);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(xoneApp.get(), NOTIFICATION_CHANNEL_ID);
        builder.setSmallIcon(R.drawable.iconfornotifications);
        builder.setContentTitle(sTitle);
        builder.setContentText(sInfo);
        builder.setContentIntent(contentIntent);
        builder.setVibrate(null);
        builder.setSound(null);
        // Minimum priority, no sound and no vibration control how it shows before Android O; from
        // O on the channel's importance applies.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setContentIntent(getNotificationOnClick());
        return builder.build();
    }

    /**
     * A private preferences file named after this class.
     */
    private static SharedPreferences getSharedPreferences() {
        return xoneApp.get().getSharedPreferences(AppForegroundService.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private static void putNewNotificationTitle(final String sNewTitle) {
        final SharedPreferences prefSharedPreferences = getSharedPreferences();
        final SharedPreferences.Editor ed = prefSharedPreferences.edit();
        ed.putString("sNotificationTitle", sNewTitle);
        // commit writes synchronously, so the value is stored before start launches the service
        // that reads it.
        ed.commit();
    }

    private static void putNewNotificationText(final String sNewInfo) {
        final SharedPreferences prefSharedPreferences = getSharedPreferences();
        final SharedPreferences.Editor ed = prefSharedPreferences.edit();
        ed.putString("sNotificationText", sNewInfo);
        ed.commit();
    }

    private static String getNotificationTitle() {
        // A single space is the default when nothing was stored.
        return getSharedPreferences().getString("sNotificationTitle", " ");
    }

    private static String getNotificationText() {
        return getSharedPreferences().getString("sNotificationText", " ");
    }

    public static void start(final String sTitle,
                             final String sInfo) {
        final xoneApp app = xoneApp.get();
        putNewNotificationTitle(sTitle);
        putNewNotificationText(sInfo);
        Intent intent = new Intent();
        intent.setClass(app, AppForegroundService.class);
        // On Android O and later this requires the service to call startForeground soon after
        // starting, which onCreate does.
        ContextCompat.startForegroundService(app, intent);
    }

    public static void stop() {
        Intent intent = new Intent();
        intent.setClass(xoneApp.get(), AppForegroundService.class);
        xoneApp.get().stopService(intent);
    }

    /**
     * Does nothing below Android O. A null or empty name falls back to the string resource. The
     * channel has minimum importance, no badge and is secret on the lock screen.
     */
    private void addNotificationChannel(final String sTitle) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final String sChannelTitle =
                TextUtils.isEmpty(sTitle) ?
                        getString(R.string.app_foreground_service_notification_channel_title) :
                        sTitle;

        final NotificationManager notificationManager =
                xoneApp.getNotificationManager();

        final NotificationChannel notificationChannel =
                new NotificationChannel(
                        NOTIFICATION_CHANNEL_ID,
                        sChannelTitle,
                        NotificationManager.IMPORTANCE_MIN);

        notificationChannel.setShowBadge(false);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * A random request code gives each call its own PendingIntent in most cases;
     * FLAG_UPDATE_CURRENT updates an existing one whose code happens to match.
     */
    private PendingIntent getNotificationOnClick() {
        final Intent onTap = new Intent(getApplicationContext(), AppForegroundServiceClickReceiver.class);
        return PendingIntent.getBroadcast(
                getApplicationContext(),
                new Random().nextInt(),
                onTap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
