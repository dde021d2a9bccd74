/*
 * A background thread that calls runCheck on one BitmapCache every ten seconds until the thread is
 * interrupted.
 */
package com.pelvera.android.utils;

import com.pelvera.android.interfaces.BitmapCache;

import java.util.concurrent.TimeUnit;

public class BitmapCachePeriodicCheckThread extends Thread {
    private final BitmapCache bitmapCache;

    public BitmapCachePeriodicCheckThread(BitmapCache bitmapCacheArg) {
        this.bitmapCache = bitmapCacheArg;
    }

    @SuppressWarnings("squid:S2189")
    @Override
    public void run() {
        setName("BitmapCachePeriodicCheckThread");

        // Sleeping comes first, so the first check runs ten seconds after start. Other exceptions
        // are printed and the loop goes on; only an interrupt ends it.
        while (true) {
            try {
                TimeUnit.SECONDS.sleep(10);
                bitmapCache.runCheck();
            } catch (InterruptedException e) {
                break; /* We need this to force the exit of the thread */
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
