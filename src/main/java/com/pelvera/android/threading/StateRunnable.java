package com.pelvera.android.threading;

/**
 * Runs a RunnableWithException as a plain Runnable and records how it ended: whether it finished,
 * what it threw and what result it set.
 */
public class StateRunnable<T> implements Runnable {
    private final RunnableWithException<T> runnable;
    private final Object lock = new Object();
    private volatile boolean bFinished;
    private volatile Exception exception;

    public StateRunnable(RunnableWithException<T> runnable) {
        if (runnable == null)
            throw new NullPointerException("runnable == null");
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (Exception e) {
            exception = e;
        } catch (Throwable t) {
            exception = new RuntimeException(t);
        } finally {
            synchronized (lock) {
                bFinished = true;
                lock.notifyAll();
            }
        }
    }

    public boolean isFinished() {
        return bFinished;
    }

    /**
     * What the work threw, or null.
     */
    public Exception getException() {
        return exception;
    }

    public T getResult() {
        return runnable.getResult();
    }

    /**
     * Blocks the calling thread until the work has finished.
     */
    public void blockThreadUntilFinished() throws InterruptedException {
        synchronized (lock) {
            while (!bFinished)
                lock.wait();
        }
    }
}
