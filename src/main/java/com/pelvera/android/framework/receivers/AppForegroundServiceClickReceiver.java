/*
 * Opens the system notification settings screen for this app when its broadcast arrives, as when a
 * foreground service notification is tapped. onReceive needs a context and Lollipop or later, then
 * passes the application context to openNotificationSettings, which builds and starts the settings
 * intent; any exception thrown there is printed and swallowed.
 */
package com.pelvera.android.framework.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public class AppForegroundServiceClickReceiver extends BroadcastReceiver {
    private static final String ACTION_APP_NOTIFICATION_SETTINGS = "android.settings.APP_NOTIFICATION_SETTINGS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == context) return;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        final Context appContext = context.getApplicationContext();
        if (null == appContext) return;
        try {
            openNotificationSettings(appContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void openNotificationSettings(final Context context) {
        final Context appContext = context.getApplicationContext();
        if (null == appContext) return;
        final String packageName = appContext.getPackageName();
        final Intent intent = new Intent(ACTION_APP_NOTIFICATION_SETTINGS);
        // The activity is started from an application context, not an activity, so startActivity
        // needs the new task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Oreo and later read the package from the public extra; older releases read the
        // "app_package" and "app_uid" extras, so those are filled instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        } else {
            intent.putExtra("app_package", packageName);
            intent.putExtra("app_uid", appContext.getApplicationInfo().uid);
        }
        appContext.startActivity(intent);
    }
}
