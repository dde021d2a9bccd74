/*
 * Receives four broadcast actions and sends each to its own handler. Replica completion refreshes
 * the visible list and launches ReplicaOkThread. A system message either starts a
 * SystemMessageAsyncTask or schedules a CloseFrameworkJob, sometimes with a countdown
 * notification. The secure-provisioning action stores a lock flag in SharedPreferences, and a
 * special command either exits the framework or closes and deletes a SQLite database before a
 * clean replicator restart. onReceive rejects a null intent, an empty action or missing extras,
 * then maps the action string to an int before switching on it. Any exception a handler throws is
 * printed and swallowed.
 */
package com.pelvera.android.framework.receivers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jaltemex.db.DriverManager;
import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.SystemMessageAsyncTask;
import com.pelvera.android.framework.jobs.CloseFrameworkJob;
import com.pelvera.android.framework.notify.ReplicaOkThread;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import xone.utils.BundleUtils;

public class XoneBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = "XoneBroadcastReceiver";

    // Actions
    public static final String ACTION_REPLICA_OK = "com.pelvera.replicator.replicaok";
    public static final String ACTION_SYSTEM_MESSAGE = "com.pelvera.framework.systemmessage";
    public static final String ACTION_COMMAND = "XONESPECIALCOMMAND";

    // Intent extras
    public static final String INTENT_EXTRA_COMMAND = "command";
    public static final String INTENT_EXTRA_FORCE_QUIT = "bForce";
    public static final String INTENT_EXTRA_CONNECTION_STRING = "connectionstring";

    // Commands
    public static final String COMMAND_EXIT_FRAMEWORK = "exitframework";
    public static final String COMMAND_CLOSE_DATABASE_CONNECTIONS = "closedatabaseconnections";

    /**
     * Compared against SystemMessageAsyncTask.getCode() to decide whether an unrunnable message
     * should close the framework.
     */
    public static final int SECURE_PROVISIONING_SYS_MESSAGE = 1003;
    /**
     * Serves both as the intent extra key and as the SharedPreferences key for the lock flag.
     */
    public static final String LOCKED = "locked";

    // Notifications
    private static final int NOTIFICATION_ID_COUNTDOWN = 652201;
    private static final String SECURE_PROVISIONING_NOTIFICATION_CHANNEL_ID = "XOneFrameworkSecureProvisioningNotificationChannel";
    private static final String SECURE_PROVISIONING_NOTIFICATION_CHANNEL_NAME = "XOneFramework secure provisioning notification channel";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (null == intent)
        {
            DebugLog("Invoked with null intent parameter, ignoring");
            return;
        }

        String intentAction = intent.getAction();
        if (TextUtils.isEmpty(intentAction))
        {
            DebugLog("Invoked with no action set, ignoring");
            return;
        }

        Bundle intentExtras = intent.getExtras();
        // Every action, commands included, needs extras, so an intent carrying only an action
        // never reaches the dispatch below.
        if (null == intentExtras)
        {
            DebugLog("Invoked with no extras set, ignoring");
            return;
        }

        try
        {
            // The action string is mapped to an int first. An unmatched action keeps -1 and lands
            // in the default branch, where it is logged.
            int callAction = -1;
            switch(intentAction)
            {
                case ACTION_COMMAND:
                    callAction = 3;
                    break;
                case ACTION_SYSTEM_MESSAGE:
                    callAction = 1;
                    break;
                case ACTION_REPLICA_OK:
                    callAction = 0;
                    break;
                case "com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING":
                    callAction = 2;
                    break;
            }

            switch(callAction)
            {
                case 0:
                    // Only replica broadcasts that name this package as their source go on. A
                    // missing name defaults to "", so an intent without the extra is ignored just
                    // like one from another package.
                    String sourcePackageName = BundleUtils.SafeGetString(intentExtras, "sourcePackageName", "");
                    String currentPackageName = context.getPackageName();

                    if (TextUtils.isEmpty(sourcePackageName))
                    {
                        DebugLog("Empty source package name, this intent comes from an old replicator client. Ignoring.");
                        return;
                    }

                    if (!sourcePackageName.equals(currentPackageName))
                    {
                        DebugLog("Source package name (" + sourcePackageName + ") does not match current proccess package name(" + currentPackageName + "). Ignoring.");
                        return;
                    }

                    // The table list may be null. refreshListCollectionActivities returns early on
                    // null, while doReplicaOk passes it unchanged to ReplicaOkThread.
                    ArrayList<String> tables = intent.getStringArrayListExtra("tables");
                    refreshListCollectionActivities(tables);
                    doReplicaOk(intentExtras, tables);
                    break;
                case 1: //ACTION_SYSTEM_MESSAGE
                    doSystemMessage(context, intentExtras);
                    break;
                case 2: //SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING
                    doSetFrameworkLockedBySecureProvisioning(intentExtras);
                    break;
                case 3: //ACTION_COMMAND
                    doCommand(context, intentExtras);
                    break;
                default:
                    DebugLog("Unknown action " + intentAction);
                    break;
            }
        }
        catch (Exception ex)
        {
            // This includes the NullPointerException that doReplicaOk throws for a missing app
            // name, so a bad intent only prints a trace and the receiver returns normally.
            ex.printStackTrace();
        }
    }

    /**
     * Restarts the progress thread of the foreground list only when its collection's fixed update
     * object was among the replicated tables. Any missing piece along the way, such as no list
     * activity, no collection name, no app data, no collection or no object name, returns
     * silently.
     */
    private void refreshListCollectionActivities(ArrayList<String> tables) throws Exception
    {
        if (tables == null)
            return;

        xoneApp app = xoneApp.get();
            
        Activity currentActivity = app.getCurrentActivity();
        if (!(currentActivity instanceof MainListCollectionActivity))
            return;

        MainListCollectionActivity activity = (MainListCollectionActivity) currentActivity;
        final String collectionName = activity.getCollectionName();

        if (TextUtils.isEmpty(collectionName))
            return;

        if (app.appData() == null)
            return;

        IXoneCollection collection = XoneBaseActivity.SafeGetCollection(collectionName);
        if (collection == null)
            return;

        final String fixedUpdateObjectName = collection.getFixedUpdateObjectName();
        if (TextUtils.isEmpty(fixedUpdateObjectName))
            return;

        // Only the object name is lowercased, with Locale.US to avoid locale-specific case rules,
        // so list entries must already be lowercase. For example, an object "Clientes" matches the
        // entry "clientes" but not "Clientes".
        if (tables.contains(fixedUpdateObjectName.toLowerCase(Locale.US)))
        {
            activity.startProgressThread();
        }
    }

    private void doReplicaOk(Bundle intentExtras, ArrayList<String> tables)
    {
        String appName = intentExtras.getString("appname");
        if (TextUtils.isEmpty(appName))
            throw new NullPointerException("doReplicaOk(): Malformed intent received, the app name cannot be null. Cancelling request.");

        new ReplicaOkThread(appName, tables).launch();
    }

    /**
     * Three outcomes. With no app data and code 1003, a close job is scheduled after 100 ms. When
     * the task cannot run and the code is 1003, a 30 second countdown notification is shown and a
     * close job is scheduled after the same delay. When the task can run, it is started. An
     * unrunnable task with any other code does nothing.
     */
    private void doSystemMessage(Context context, Bundle intentExtras)
    {
        String databasePath = intentExtras.getString("database-path");
        String liveReceiver = intentExtras.getString("live-receiver");
        String livePackageName = intentExtras.getString("live-package-name");
        String appName = intentExtras.getString("app-name");
        String idTask = intentExtras.getString("id-task");

        // Bundle.getInt returns 0 when "code" is absent, so such a message never takes the 1003
        // branches.
        SystemMessageAsyncTask systemMessageAsyncTask = new SystemMessageAsyncTask(
                intentExtras.getInt("code"),
                intentExtras.getString("message"),
                databasePath,
                livePackageName,
                liveReceiver,
                appName,
                idTask
        );

        if (xoneApp.getAppData() == null && systemMessageAsyncTask.getCode() == SECURE_PROVISIONING_SYS_MESSAGE)
        {
            CloseFrameworkJob.scheduleNew(
                    100L,
                    databasePath,
                    livePackageName,
                    liveReceiver,
                    appName,
                    idTask
            );
        }
        else
        {
            if (!systemMessageAsyncTask.canBeRun() && systemMessageAsyncTask.getCode() == SECURE_PROVISIONING_SYS_MESSAGE)
            {
                // 30 seconds becomes 30000 ms. The same value sets both the notification lifetime
                // and the job delay, so the notification disappears about when the close job is
                // due.
                long delay = TimeUnit.SECONDS.toMillis(30);

                showCountdownNotification(context, delay);

                CloseFrameworkJob.scheduleNew(
                        delay,
                        databasePath,
                        livePackageName,
                        liveReceiver,
                        appName,
                        idTask
                );
            }
            else if (systemMessageAsyncTask.canBeRun())
            {
                systemMessageAsyncTask.start();
            }
        }
    }

    /**
     * Ensures the channel exists before posting, since on API 26+ a notification on a missing
     * channel is not shown. It does not post again if the countdown is already visible, so
     * repeated messages keep the original chronometer start instead of resetting it.
     */
    private void showCountdownNotification(Context context, long delay)
    {
        Context appContext = context.getApplicationContext();

        addSecureProvisioningNotificationChannel();

        if (isNotificationAlreadyPosted())
            return;

        NotificationCompat.BigTextStyle big = new NotificationCompat.BigTextStyle()
                .bigText(appContext.getString(R.string.secure_provisioning_in_progress_please_close_app));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, SECURE_PROVISIONING_NOTIFICATION_CHANNEL_ID)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.iconfornotifications)
                .setWhen(System.currentTimeMillis())
                .setUsesChronometer(true)
                .setVibrate(new long[] { 100, 100, 100 })
                .setContentTitle(appContext.getString(R.string.warning))
                .setContentText(appContext.getString(R.string.secure_provisioning_in_progress_please_close_app))
                .setStyle(big);

        final NotificationManagerCompat notificationManagerCompat = getNotificationManagerCompat();
        Notification notification = builder.build();
        notificationManagerCompat.notify(NOTIFICATION_ID_COUNTDOWN, notification);

        // new Handler() binds to the calling thread's Looper, which for a manifest or
        // default-registered receiver is the main thread. If the process dies first, the cancel
        // never runs.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                notificationManagerCompat.cancel(NOTIFICATION_ID_COUNTDOWN);
            }
        }, delay);
    }

    private boolean isNotificationAlreadyPosted()
    {
        // NotificationManager.getActiveNotifications is API 23+. Below that this always reports
        // false, and a repeat post with the same id updates the existing notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        try
        {
            NotificationManager notificationManager = getNotificationManager();
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

            if (null == notifications)
                return false;

            for (StatusBarNotification notification : notifications)
            {
                if (null != notification && notification.getId() == NOTIFICATION_ID_COUNTDOWN)
                    return true;
            }

            return false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Any failure is treated as not posted, so the countdown is still shown.
            return false;
        }
    }

    private void doSetFrameworkLockedBySecureProvisioning(Bundle intentExtras)
    {
        // getBoolean defaults to false, so an intent without the extra clears the lock.
        boolean locked = intentExtras.getBoolean(LOCKED);

        SharedPreferences sharedPreferences = getApp().getSharedPreferences("com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(LOCKED, locked);
        // commit writes synchronously before onReceive returns, so a reader that runs next sees
        // the new value.
        editor.commit();
    }

    private void doCommand(Context context, Bundle intentExtras)
    {
        Context appContext = context.getApplicationContext();
        String command = intentExtras.getString(INTENT_EXTRA_COMMAND);

        if (TextUtils.isEmpty(command))
            return;

        switch (command)
        {
            case COMMAND_EXIT_FRAMEWORK:
                // When the extra is absent, a forced quit is assumed.
                boolean bForce = intentExtras.getBoolean(INTENT_EXTRA_FORCE_QUIT, true);

                Utils.DebugLog("XOneAndroidFramework", "Closing framework. " + INTENT_EXTRA_FORCE_QUIT + " = " + bForce);
                CloseFrameworkJob.exitFramework(bForce);
                break;
            case COMMAND_CLOSE_DATABASE_CONNECTIONS:
                String connectionString = intentExtras.getString(INTENT_EXTRA_CONNECTION_STRING);
                if (TextUtils.isEmpty(connectionString))
                {
                    Utils.DebugLog("XOneAndroidFramework", "No connection string sent to broadcast receiver, cancelling");
                    return;
                }

                Utils.DebugLog("XOneAndroidFramework", "Force closing connection to " + connectionString);

                // The WAL and SHM sidecar paths are formed by appending suffixes to the given
                // path. For example, "/data/app.db" gives "/data/app.db-wal" and
                // "/data/app.db-shm".
                File databaseFile = new File(connectionString);
                File databaseWalFile = new File(connectionString + "-wal");
                File databaseShmFile = new File(connectionString + "-shm");

                // A path that does not exist or is a directory returns before any connection is
                // disposed, any file is deleted or the replicator is restarted.
                if (!databaseFile.exists())
                    return;

                if (!databaseFile.isFile())
                    return;

                // The connection is disposed before the files are deleted, so the main file and
                // its sidecars are removed only after that connection is released.
                SqliteConnection connection = DriverManager.getConnection("sqlite:" + databaseFile.getAbsolutePath());
                if (connection != null)
                    connection.dispose();

                Utils.deleteFilesSafely(
                        databaseFile,
                        databaseWalFile,
                        databaseShmFile
                );

                // The replicator is restarted with "clean-restart" only after the deletion step.
                doCleanReplicatorRestart(appContext);
                break;
            default:
                Utils.DebugLog("XOneAndroidFramework", "Unknown command: " + command);
                break;
        }
    }

    private void doCleanReplicatorRestart(Context appContext)
    {
        Utils.startReplicator(appContext, "XOneBroadcastReceiver", "clean-restart", null);
    }

    /**
     * Empty messages are dropped, and everything else is logged under the "XoneBroadcastReceiver"
     * tag.
     */
    private void DebugLog(CharSequence message)
    {
        if (TextUtils.isEmpty(message))
            return;

        Utils.DebugLog("XoneBroadcastReceiver", message);
    }

    /**
     * Throws instead of returning null. isNotificationAlreadyPosted catches this and treats it as
     * not posted.
     */
    private static NotificationManager getNotificationManager()
    {
        Context context = getApp();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null == notificationManager)
            throw new NullPointerException("Cannot obtain NotificationManager service");

        return notificationManager;
    }

    /**
     * Any exception from here propagates through showCountdownNotification to the catch in
     * onReceive, so in that case neither the notification nor the close job is scheduled.
     */
    private static NotificationManagerCompat getNotificationManagerCompat()
    {
        Context context = getApp();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        if (null == notificationManagerCompat)
            throw new NullPointerException("Cannot obtain NotificationManagerCompat service");

        return notificationManagerCompat;
    }

    private static xoneApp getApp()
    {
        return xoneApp.get();
    }

    /**
     * Channels exist only on API 26+. If the channel is already registered, this returns and
     * leaves the first registered settings in place instead of recreating it.
     */
    private void addSecureProvisioningNotificationChannel()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        final NotificationManagerCompat notificationManagerCompat = getNotificationManagerCompat();
        NotificationChannel notificationChannel = notificationManagerCompat.getNotificationChannel(SECURE_PROVISIONING_NOTIFICATION_CHANNEL_ID);

        if (notificationChannel != null)
            return;

        notificationChannel = new NotificationChannel(SECURE_PROVISIONING_NOTIFICATION_CHANNEL_ID, SECURE_PROVISIONING_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationManagerCompat.createNotificationChannel(notificationChannel);
    }
}
