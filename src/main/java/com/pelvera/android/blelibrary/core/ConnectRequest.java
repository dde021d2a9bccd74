package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.pelvera.android.blelibrary.core.callback.BeforeCallback;
import com.pelvera.android.blelibrary.core.callback.FailCallback;
import com.pelvera.android.blelibrary.core.callback.InvalidRequestCallback;
import com.pelvera.android.blelibrary.core.callback.SuccessCallback;

/**
 * Connects to a device. It completes once the services were found, the required ones checked and
 * the manager's initialization requests were run, that is when the device is ready.
 */
public final class ConnectRequest extends SimpleRequest implements Operation {
    private final BluetoothDevice device;
    private long timeout;

    ConnectRequest(@NonNull final BluetoothDevice device) {
        super(Type.CONNECT);
        this.device = device;
    }

    @Override
    ConnectRequest setManager(final BleManager manager) {
        super.setManager(manager);
        return this;
    }

    @Override
    public ConnectRequest done(final SuccessCallback callback) {
        super.done(callback);
        return this;
    }

    @Override
    public ConnectRequest fail(final FailCallback callback) {
        super.fail(callback);
        return this;
    }

    @Override
    public ConnectRequest invalid(final InvalidRequestCallback callback) {
        super.invalid(callback);
        return this;
    }

    @Override
    public ConnectRequest before(final BeforeCallback callback) {
        super.before(callback);
        return this;
    }

    /**
     * Fails the connection with FailCallback.REASON_TIMEOUT when the device is not ready within
     * this many milliseconds. 0 (the default) waits without limit.
     */
    public ConnectRequest timeout(final long timeout) {
        if (timeout < 0)
            throw new IllegalArgumentException("Timeout cannot be negative");
        this.timeout = timeout;
        return this;
    }

    @NonNull
    BluetoothDevice getDevice() {
        return device;
    }

    long getTimeout() {
        return timeout;
    }
}
