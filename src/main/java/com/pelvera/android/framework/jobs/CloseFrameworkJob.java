/*
 * Background job that asks the app to quit and then drains the replicator queue for a database,
 * notifying a live receiver once that succeeds. scheduleNew packs the database path, package,
 * receiver, app name and task id into the job's extras and schedules a one-off run at an exact
 * delay. onRunJob reads them back under the same keys, calls exitFramework(true), then processes
 * the queue and returns SUCCESS or FAILURE from its outcome.
 */
package com.pelvera.android.framework.jobs;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.XoneReplicaConsole;
import com.pelvera.android.utils.Utils;

public class CloseFrameworkJob extends Job
{

    public final static String CLOSE_FRAMEWORK_JOB_TAG = "CloseFrameworkJob";
    private static final String EXTRA_DATABASE_PATH = "database-path";
    public static final String EXTRA_LIVE_PACKAGE_NAME = "live-package-name";
    public static final String EXTRA_LIVE_RECEIVER = "live-receiver";
    public static final String EXTRA_APP_NAME = "app-name";
    public static final String EXTRA_ID_TASK = "id-task";
    /**
     * Application context, so the job does not keep a reference to whatever context created it.
     */
    private final Context context;

    public CloseFrameworkJob(Context context)
    {
        this.context = context.getApplicationContext();
    }


    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params)
    {
        PersistableBundleCompat bundle = params.getExtras();

        String sDatabasePath = bundle.getString(EXTRA_DATABASE_PATH, null);
        String sLivePackageName = bundle.getString(EXTRA_LIVE_PACKAGE_NAME, null);
        String sLiveReceiver = bundle.getString(EXTRA_LIVE_RECEIVER, null);
        String sAppName = bundle.getString(EXTRA_APP_NAME, null);
        String sId = bundle.getString(EXTRA_ID_TASK, null);

        // The quit request comes before queue processing; with no main entry this only logs and
        // carries on.
        exitFramework(true);


        // Only a true result leads to notifying live and SUCCESS; false returns FAILURE with no
        // notification.
        if (XoneReplicaConsole.processReplicatorQueue(xoneApp.get(), sDatabasePath, -1))
        {
            DebugLog("Replicator queue is empty. Notifiying live and finishing job.");

            XoneReplicaConsole.notifyLive(context, sLivePackageName, sLiveReceiver, sAppName, sId);

            return success();
        }
        else
        {
            DebugLog("Failure processing replicator queue!");

            return failure();
        }
    }

    private static Result success()
    {
        return Result.SUCCESS;
    }

    private static Result failure()
    {
        return Result.FAILURE;
    }

    /**
     * delay is the exact run time in milliseconds. setUpdateCurrent(false) adds another request
     * under the same tag rather than replacing a pending one; backoff is linear with a 10000 ms
     * base.
     */
    public static void scheduleNew(long delay, String sDatabasePath, String sPackageName, String receiver, String appName, String id)
    {
        PersistableBundleCompat bundle = new PersistableBundleCompat();
        bundle.putString(EXTRA_DATABASE_PATH, sDatabasePath);
        bundle.putString(EXTRA_LIVE_PACKAGE_NAME, sPackageName);
        bundle.putString(EXTRA_LIVE_RECEIVER, receiver);
        bundle.putString(EXTRA_APP_NAME, appName);
        bundle.putString(EXTRA_ID_TASK, id);

        new JobRequest.Builder(CLOSE_FRAMEWORK_JOB_TAG)
                .setExact(delay)
                .setExtras(bundle)
                .setBackoffCriteria(10_000, JobRequest.BackoffPolicy.LINEAR)
                .setUpdateCurrent(false)
                .build()
                .schedule();
    }

    /**
     * force goes straight to quitApp; with no main entry, meaning the app is already closed, this
     * logs and returns.
     */
    public static void exitFramework(boolean force)
    {
        mainEntry MainEntry = xoneApp.get().getMainEntry();

        if ( MainEntry == null )
        {
            DebugLog("No mainEntry activity found. App is already closed.");
            return;
        }

        MainEntry.quitApp(force);
    }

    /**
     * Null or empty messages are dropped before reaching Utils.DebugLog.
     */
    private static void DebugLog(CharSequence sMessage)
    {
        if (TextUtils.isEmpty(sMessage))
            return;

        Utils.DebugLog(CLOSE_FRAMEWORK_JOB_TAG, sMessage);
    }

}
