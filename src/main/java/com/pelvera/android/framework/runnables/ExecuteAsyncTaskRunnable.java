/*
 * Calls execute on the given AsyncTask when run, so the start can be posted to the thread
 * AsyncTask requires; a null task is ignored.
 */
package com.pelvera.android.framework.runnables;

import android.os.AsyncTask;

public class ExecuteAsyncTaskRunnable implements Runnable {

    private final AsyncTask<?, ?, ?> oAsyncTask;
    public ExecuteAsyncTaskRunnable (AsyncTask<?, ?, ?> oAsyncTask) {
        this.oAsyncTask=oAsyncTask;
    }

    @Override
    public void run() {
        if (oAsyncTask==null)
            return;

        oAsyncTask.execute();
    }
}
