package com.pelvera.android.threading;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.pelvera.android.utils.Utils;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A background job written as a Callable, with helpers to start it and to reach the UI thread
 * from it.
 */
public interface XOneTask<T> extends Callable<T> {

    /**
     * Starts call() on the shared thread pool, next to other tasks.
     */
    default FutureTask<T> runParallel() {
        final FutureTask<T> task = new FutureTask<>(this);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }

    /**
     * Starts call() on the serial executor, after the tasks queued before it.
     */
    default FutureTask<T> runSerial() {
        final FutureTask<T> task = new FutureTask<>(this);
        AsyncTask.SERIAL_EXECUTOR.execute(task);
        return task;
    }

    default <V> V runOnUiThreadAndWait(RunnableWithException<V> runnable) {
        return Utils.runOnUiThreadAndWait(runnable);
    }

    default void postToUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
