package com.pelvera.android.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The framework's shared executors, each created on first use and running named daemon threads.
 */
public class XOneExecutor {
    private static ExecutorService backgroundViewLoaderExecutor;
    private static ExecutorService viewDispatcherExecutor;
    private static ExecutorService accountManagerExecutor;
    private static ScheduledExecutorService executeActionAfterDelayExecutor;

    private XOneExecutor() {
    }

    /**
     * Loads images and other view contents, several at a time.
     */
    public static synchronized ExecutorService getBackgroundViewLoaderExecutor() {
        if (backgroundViewLoaderExecutor == null) {
            final int nThreads = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));
            backgroundViewLoaderExecutor = Executors.newFixedThreadPool(nThreads, newThreadFactory("XOneViewLoader"));
        }
        return backgroundViewLoaderExecutor;
    }

    /**
     * Builds the views of paged contents, one at a time and in order.
     */
    public static synchronized ExecutorService getViewDispatcherExecutor() {
        if (viewDispatcherExecutor == null)
            viewDispatcherExecutor = Executors.newSingleThreadExecutor(newThreadFactory("XOneViewDispatcher"));
        return viewDispatcherExecutor;
    }

    public static synchronized ExecutorService getAccountManagerExecutor() {
        if (accountManagerExecutor == null)
            accountManagerExecutor = Executors.newSingleThreadExecutor(newThreadFactory("XOneAccountManager"));
        return accountManagerExecutor;
    }

    /**
     * Runs actions scripts asked to run after a delay.
     */
    public static synchronized ScheduledExecutorService getExecuteActionAfterDelayExecutor() {
        if (executeActionAfterDelayExecutor == null || executeActionAfterDelayExecutor.isShutdown())
            executeActionAfterDelayExecutor = Executors.newSingleThreadScheduledExecutor(newThreadFactory("XOneDelayedAction"));
        return executeActionAfterDelayExecutor;
    }

    /**
     * Drops the pending delayed actions; the next get makes a new executor.
     */
    public static synchronized void disposeExecuteActionAfterDelayExecutor() {
        if (executeActionAfterDelayExecutor != null) {
            executeActionAfterDelayExecutor.shutdownNow();
            executeActionAfterDelayExecutor = null;
        }
    }

    private static ThreadFactory newThreadFactory(final String sName) {
        final AtomicInteger nCount = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                final Thread thread = new Thread(runnable, sName + "-" + nCount.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
