package com.pelvera.android.script.threads;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads that run fingerprint authentication script callbacks.
 */
public class FingerprintManagerThreadFactory implements ThreadFactory {

    private final AtomicInteger nThreadCount = new AtomicInteger(0);

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        Thread thread = new Thread(runnable, "FingerprintManagerThread-" + nThreadCount.incrementAndGet());
        // Background work must not keep the process alive on its own.
        thread.setDaemon(true);
        return thread;
    }
}
