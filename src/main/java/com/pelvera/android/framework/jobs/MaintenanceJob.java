/*
 * Runs a named maintenance action of an app collection as a scheduled background job. scheduleNew
 * builds the extras from a MaintenanceData and schedules a first run 100 to 500 ms out under the
 * tag "maintenanceJob##" plus the name. onRunJob copies those extras into fields, then either
 * calls runMaintenanceInternal directly or queues the work on AsyncTask's serial executor and
 * blocks until it finishes. success() reschedules the same extras when the reschedule flag is set,
 * so a repeating task is a chain of one-off jobs. Errors reach an IErrorHandler only when
 * showErrors is set.
 */
package com.pelvera.android.framework.jobs;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.pelvera.android.framework.data.MaintenanceData;
import com.pelvera.android.framework.runnables.SerializedMaintenanceRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.StateRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

public class MaintenanceJob extends Job
{

    public static final String MAINTENANCE_JOB_TAG = "maintenanceJob";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_REFRESH = "refresh";
    public static final String EXTRA_RESCHEDULE = "reschedule";
    public static final String EXTRA_MAINTENANCE_COLL_NAME = "maintenanceCollName";
    public static final String EXTRA_SERIALIZE = "serialize";
    public static final String EXTRA_SHOW_ERRORS = "showErrors";
    public static final String EXTRA_START_MS = "startMs";
    public static final String EXTRA_END_MS = "endMs";

    /**
     * These fields are filled from the extras in onRunJob and read by runMaintenanceInternal,
     * success and handleMaintenanceErrors, so onRunJob must run first.
     */
    private boolean bReschedule;
    private String sMaintenanceCollName;
    private boolean bShowErrors;
    private static final String TAG = "MaintenanceJob";
    private String sName;

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params)
    {
        Thread.currentThread().setName(TAG);

        PersistableBundleCompat bundle = params.getExtras();

        bReschedule = bundle.getBoolean(EXTRA_RESCHEDULE, false);
        sName = bundle.getString(EXTRA_NAME, "");
        // A named task gets a thread name such as MaintenanceJob::cleanup.
        if ( TextUtils.isEmpty(sName) == false )
            Thread.currentThread().setName(TAG + "::" + sName);

        sMaintenanceCollName= bundle.getString(EXTRA_MAINTENANCE_COLL_NAME, null);
        bShowErrors= bundle.getBoolean(EXTRA_SHOW_ERRORS, false);
        boolean bSerialized = bundle.getBoolean(EXTRA_SERIALIZE, false);

        IXoneAndroidApp app = xoneApp.get();
        IXoneApp appData = app.appData();

        if (appData == null)
            return failure();

        // Without a name there is no action to run; failure() never reschedules, so the chain
        // stops here.
        if (TextUtils.isEmpty(sName))
            return failure();

        try
        {
            // The serial executor runs one queued task at a time, so serialized maintenance tasks
            // do not overlap; this thread waits and returns the runnable's result as the job's
            // result.
            if (bSerialized && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                StateRunnable runnable = new StateRunnable<>(new SerializedMaintenanceRunnable(this));
                AsyncTask.SERIAL_EXECUTOR.execute(runnable);
                runnable.blockThreadUntilFinished();
                return (Result) runnable.getResult();
            }
            else
            {
                return runMaintenanceInternal();
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt while waiting counts as success, which still reschedules a repeating
            // task.
            return success();
        }
    }
    
    public Result runMaintenanceInternal() 
    {
        try
        {
            IXoneAndroidApp app = xoneApp.get();
            IXoneApp appData;

            appData = app.appData();
            if (appData == null)
                return failure();

            // Runs the collection action named "maintenance" with the task name as its argument;
            // any exception from the lookup or the action lands in the catch below.
            appData.GetCollection(sMaintenanceCollName).ExecuteCollAction("maintenance", sName);

            // isCanceled is only checked after the action returns; the run is not cut short, just
            // logged as too slow.
            if (isCanceled())
                Utils.DebugLog("XOnePerformanceTests", "Maintenance task " + sName + " from collection " + sMaintenanceCollName
                        + " has finished OK, but it took too long to complete");

            // If the action left an IXoneObject on the app's value stack, it is popped and opened
            // for editing; otherwise the stack is left as is.
            if ( !appData.checkStackValueClass(IXoneObject.class) )
                return success();

            IXoneObject obj= (IXoneObject) appData.PopValue();
            if ( obj != null )
                app.editCustomObject(obj);

            return success();
        }
        catch (Exception e)
        {
            handleMaintenanceErrors(e);
            // Errors still return success, so a repeating task keeps being rescheduled after a
            // failed run.
            return success();
        }
    }

    /**
     * Prefers the last edit view as handler, falls back to the main entry, and prints the stack
     * trace when neither exists.
     */
    private void handleMaintenanceErrors(Throwable exception) 
    {
        if (bShowErrors == false)
            return;

        xoneApp app = xoneApp.get();
        IErrorHandler errorHandler = (IErrorHandler)app.getLastEditView();
        if (errorHandler == null)
            errorHandler = app.getMainEntry();

        if (errorHandler == null)
            exception.printStackTrace();
        else
            errorHandler.handleError(exception);
    }

    /**
     * Rescheduling reuses this job's own extras and the same tag form as scheduleNew; a stored
     * frequency of 60000 gives a window of exactly 60000 to 60000 ms.
     */
    private Result success()
    {
        if ( bReschedule )
        {
            PersistableBundleCompat bundle = getParams().getExtras();
	        new JobRequest.Builder(MAINTENANCE_JOB_TAG + "##" + bundle.getString(EXTRA_NAME, null))
	                .setExecutionWindow(bundle.getLong(EXTRA_START_MS, 0), bundle.getLong(EXTRA_END_MS, 0))
	                .setExtras(bundle)
	                .build()
	                .schedule();
    	}

        return Result.SUCCESS;
    }

    private Result failure()
    {
        return Result.FAILURE;
    }

    /**
     * setUpdateCurrent(true) replaces any pending request with the same tag, so scheduling one
     * name twice leaves a single job; the tag is returned to the caller.
     */
    public static String scheduleNew(MaintenanceData dataMaintenance)
    {
        final String jobReqTag = MAINTENANCE_JOB_TAG + "##" + dataMaintenance.getName();

        PersistableBundleCompat bundle = new PersistableBundleCompat();
        bundle.putBoolean(EXTRA_RESCHEDULE, dataMaintenance.getExecuteAlways());
        bundle.putString(EXTRA_NAME, dataMaintenance.getName());
        bundle.putString(EXTRA_MAINTENANCE_COLL_NAME, dataMaintenance.getMaintenanceCollName());
        bundle.putBoolean(EXTRA_SHOW_ERRORS, dataMaintenance.getShowErrors());
        bundle.putBoolean(EXTRA_SERIALIZE, dataMaintenance.getSerialize());
        bundle.putBoolean(EXTRA_REFRESH, dataMaintenance.getRefresh());
        // Frequency fills both window bounds; the first run uses the fixed 100 to 500 ms window
        // below, and each reschedule in success uses these bounds.
        bundle.putLong(EXTRA_START_MS, dataMaintenance.getFrequency());
        bundle.putLong(EXTRA_END_MS, dataMaintenance.getFrequency());

        new JobRequest.Builder(jobReqTag)
                .setExecutionWindow(100L, 500L)
                .setExtras(bundle)
                .setUpdateCurrent(true)
                .build()
                .schedule();

        return jobReqTag;
    }

}
