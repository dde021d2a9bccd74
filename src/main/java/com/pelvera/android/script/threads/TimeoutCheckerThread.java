package com.pelvera.android.script.threads;

import com.pelvera.android.script.runtimeobjects.BeaconyManager;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Watches one Beacony read task. A task still running after the interval is cancelled and
 * reported to the script's onValueReadError. While the device stays connected, the next read is
 * posted one interval after this one started, so reads repeat every interval.
 */
public class TimeoutCheckerThread extends Thread {

    private final BeaconyManager beaconyManager;
    private final Future<?> future;
    private final long nInterval;

    public TimeoutCheckerThread(BeaconyManager beaconyManager, Future<?> future, long nInterval) {
        super("TimeoutCheckerThread");
        this.beaconyManager = beaconyManager;
        this.future = future;
        this.nInterval = nInterval;
        setDaemon(true);
    }

    @Override
    public void run() {
        final long nStart = System.currentTimeMillis();

        try {
            future.get(nInterval, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            BeaconyManager.log("Read value task timed out after " + nInterval + " ms");
            future.cancel(true);
            beaconyManager.invokeOnValueReadError(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof InterruptedException) {
                // The read cycle was stopped
                return;
            }
            Throwable cause = e.getCause();
            beaconyManager.invokeOnValueReadError(cause instanceof Exception ? (Exception) cause : e);
        } catch (CancellationException | InterruptedException e) {
            return;
        }

        try {
            long nRemaining = nInterval - (System.currentTimeMillis() - nStart);
            if (nRemaining > 0) {
                Thread.sleep(nRemaining);
            }
        } catch (InterruptedException e) {
            return;
        }

        if (beaconyManager.isConnected()) {
            beaconyManager.postNewReadValueTask();
        }
    }
}
