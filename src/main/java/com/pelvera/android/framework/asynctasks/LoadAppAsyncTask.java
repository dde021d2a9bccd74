/*
 * Base for application-loading tasks, with one static single-thread executor shared by every
 * subclass and helpers to reach the app, log debug events and route errors. addNewTask creates the
 * executor on first use and queues work on it, and blockUntilFinished waits for a queued task.
 * resetExecutor interrupts whatever is running, waits for it to end and installs a fresh executor.
 * Both executor methods are static synchronized, so neither sees the field mid-replacement.
 */
package com.pelvera.android.framework.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvera.android.framework.exceptions.DatabaseNotFoundException;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneApp;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class LoadAppAsyncTask extends AsyncTask<Void, String, Throwable> {
    private static ExecutorService executor;
    private String sSubClassName;

    protected static synchronized Future<?> addNewTask(Callable<?> c) {
        if (executor == null) executor = Executors.newSingleThreadExecutor();
        return executor.submit(c);
    }

    /**
     * Waits on the calling thread; a failure inside the task arrives as ExecutionException and,
     * like an interrupt, goes through ExceptionUtils.throwUnchecked, so the method declares no
     * checked exceptions.
     */
    protected static void blockUntilFinished(Future<?> f) {
        try {
            f.get();
        } catch (ExecutionException | InterruptedException e) {
            throw ExceptionUtils.throwUnchecked(e);
        }
    }

    /**
     * True only for a DatabaseNotFoundException while the app reports isXOneLivePresent; null or
     * any other throwable gives false.
     */
    protected static boolean isDatabaseNotFoundException(Throwable t) {
        if(t == null) return false;

        final xoneApp app = xoneApp.get();
        return t instanceof DatabaseNotFoundException && app.isXOneLivePresent();
    }

    protected final xoneApp getApp() {
        return xoneApp.get();
    }

    protected final IXoneApp getAppData() {
        return xoneApp.getAppData();
    }

    @SuppressWarnings("SameParameterValue")
    protected static String getString(int nResId, Object... args) {
        return xoneApp.getContext().getString(nResId, args);
    }

    protected static synchronized void resetExecutor() {
        if (executor == null) return;

        try {
            // shutdownNow interrupts running tasks and drops queued ones; the loop then keeps
            // waiting in 5-second rounds until they end.
            if (!executor.isShutdown()) executor.shutdownNow();

            final int nWaitSeconds = 5;
            boolean bFinished = executor.awaitTermination(nWaitSeconds, TimeUnit.SECONDS);
            while (!bFinished) {
                bFinished = executor.awaitTermination(nWaitSeconds, TimeUnit.SECONDS);
            }

            // The replacement is again a single thread, so tasks submitted after a reset still
            // run one at a time in submission order.
            executor = Executors.newSingleThreadExecutor();
        } catch (InterruptedException e) {
            throw ExceptionUtils.throwUnchecked(e);
        }

    }

    protected void logTaskEvent(String sMessage) {
        if(!Utils.isDebuggable()) return;

        StringBuilder sb = new StringBuilder();
        // The name is cached on first use; an anonymous subclass has an empty simple name, hence
        // the fallback. For example, a subclass Foo with message done logs "Foo done event fired."
        if(TextUtils.isEmpty(sSubClassName)) sSubClassName = getClass().getSimpleName();
        if(TextUtils.isEmpty(sSubClassName)) sSubClassName = "LoadAppAsyncTask";
        sb.append(sSubClassName);
        if(TextUtils.isEmpty(sMessage)) {
            sb.append(" unknown event fired.");
        }
        else {
            sb.append(' ');
            sb.append(sMessage);
            sb.append(" event fired.");
        }

        Utils.DebugLog("XOneAndroidFramework", sb);
    }

    protected void handleError(Throwable t) {
        // Errors go to the current activity when it implements IErrorHandler; otherwise only the
        // stack trace is printed.
        final Activity activity = xoneApp.get().getCurrentActivity();
        if(activity instanceof IErrorHandler) ((IErrorHandler)activity).handleError(t);
        else t.printStackTrace();
    }
}
