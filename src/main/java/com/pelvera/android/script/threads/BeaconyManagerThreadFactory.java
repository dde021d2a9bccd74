package com.pelvera.android.script.threads;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads that read values from a Beacony device after the device MAC address, so each
 * device's read cycle can be told apart in logs and thread dumps.
 */
public class BeaconyManagerThreadFactory implements ThreadFactory {

    private final String sMacAddress;
    private final AtomicInteger nThreadCount = new AtomicInteger(0);

    public BeaconyManagerThreadFactory(String sMacAddress) {
        this.sMacAddress = sMacAddress;
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        Thread thread = new Thread(runnable, "BeaconyManagerThread-" + sMacAddress + "-" + nThreadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
