/*
 * Adapts a ConnectivityManager network callback into a Future that resolves to whether a network
 * became available. onAvailable and onUnavailable set the result and then the done flag. The get
 * methods poll that flag by sleeping until one of those two callbacks has fired. The other
 * overrides only delegate to the superclass.
 */
package com.pelvera.android.script.callbacks;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NetworkCallbackFuture extends ConnectivityManager.NetworkCallback implements Future<Boolean> {
    private boolean bCancelled;
    private volatile boolean bDone;
    private volatile boolean bAvailable;

    public void onAvailable(Network network) {
        super.onAvailable(network);

        // bAvailable is written before the volatile bDone, so a thread that sees bDone true also
        // sees this result.
        this.bAvailable = true;
        this.bDone = true;
    }

    public void onUnavailable() {
        super.onUnavailable();

        this.bAvailable = false;
        this.bDone = true;
    }

    @Override
    public void onBlockedStatusChanged(Network network, boolean blocked) {
        super.onBlockedStatusChanged(network, blocked);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties);
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        super.onLosing(network, maxMsToLive);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // Only records the flag for isCancelled; the loops in get check bDone alone.
        this.bCancelled = true;
        return true;
    }

    public boolean isCancelled() {
        return this.bCancelled;
    }

    public boolean isDone() {
        return this.bDone;
    }

    public Boolean get() throws InterruptedException {
        // Polls every 100 ms with no time limit until a callback sets bDone.
        while (!isDone()) {
            Thread.sleep(100);
        }

        return bAvailable;
    }

    public Boolean get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (unit == null)
            throw new IllegalArgumentException("Time unit parameter must not be null");

        if (isDone()) return bAvailable;

        // Example: timeout 2 with SECONDS gives 2000 ms; the loop below checks every 250 ms, so it
        // wakes about 8 times and may run up to 250 ms past endTime.
        long timeoutInMillis = TimeUnit.MILLISECONDS.convert(timeout, unit);
        long start = System.currentTimeMillis();
        long endTime = start + timeoutInMillis;

        while (!isDone() && System.currentTimeMillis() < endTime) {
            TimeUnit.MILLISECONDS.sleep(250);
        }

        if (!isDone()) {
            throw new TimeoutException();
        }
        return bAvailable;
    }
}
