package com.pelvera.android.threading;

import android.os.AsyncTask;

/**
 * Runs a Callback's update() off the UI thread, then onSuccessfulUpdate() or onError() on the UI
 * thread. An exception thrown by onSuccessfulUpdate() also goes to onError().
 */
public class UpdateFieldAsyncTask extends AsyncTask<Void, Void, Exception> {

    public static abstract class Callback {
        /**
         * Runs on the UI thread before update().
         */
        public void init() {
        }

        /**
         * The work itself, run on a background thread.
         */
        public abstract void update() throws Exception;

        public void onSuccessfulUpdate() throws Exception {
        }

        public void onError(Exception e) {
        }
    }

    private final Callback callback;
    private volatile boolean bFinished;

    public UpdateFieldAsyncTask(Callback callback) {
        if (callback == null)
            throw new NullPointerException("callback == null");
        this.callback = callback;
    }

    /**
     * Starts the task on the thread pool.
     */
    public void run() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the task on the serial executor, so it runs after the tasks queued before it.
     */
    public void runSerial() {
        executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * true once the callback has been told the outcome, or the task was cancelled.
     */
    public boolean isFinished() {
        return bFinished;
    }

    @Override
    protected void onCancelled(Exception e) {
        bFinished = true;
    }

    @Override
    protected void onPreExecute() {
        callback.init();
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            callback.update();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        try {
            if (e != null) {
                callback.onError(e);
                return;
            }
            try {
                callback.onSuccessfulUpdate();
            } catch (Exception ex) {
                callback.onError(ex);
            }
        } finally {
            bFinished = true;
        }
    }
}
