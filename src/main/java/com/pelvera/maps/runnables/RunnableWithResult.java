package com.pelvera.maps.runnables;

import android.os.Looper;

/**
 * A runnable posted to the UI thread whose caller waits for a value. run() stores the value in
 * result and then sets bFinished; getResult() blocks until then. On the UI thread itself it can't
 * wait for a posted run, so it answers with whatever result holds.
 */
public abstract class RunnableWithResult<T> implements Runnable {

    protected volatile boolean bFinished = false;
    protected volatile T result = null;

    public T getResult() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return result;
        }

        while (!bFinished) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        return result;
    }
}
