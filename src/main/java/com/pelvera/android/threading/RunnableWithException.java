package com.pelvera.android.threading;

/**
 * A piece of work that may throw and may hand back a result through setResult. Run it through
 * StateRunnable (or Utils.runOnUiThreadAndWait), which catches what it throws.
 */
public abstract class RunnableWithException<T> {
    private volatile T result;

    public abstract void run() throws Exception;

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
