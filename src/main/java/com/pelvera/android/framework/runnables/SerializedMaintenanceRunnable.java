package com.pelvera.android.framework.runnables;

import com.evernote.android.job.Job;
import com.pelvera.android.framework.jobs.MaintenanceJob;
import com.pelvera.android.threading.RunnableWithException;

/**
 * Runs a maintenance job on the serial executor, so serialized maintenances never overlap.
 */
public class SerializedMaintenanceRunnable extends RunnableWithException<Job.Result> {

    private final MaintenanceJob job;

    public SerializedMaintenanceRunnable(MaintenanceJob job) {
        this.job = job;
    }

    @Override
    public void run() throws Exception {
        setResult(job.runMaintenanceInternal());
    }
}
