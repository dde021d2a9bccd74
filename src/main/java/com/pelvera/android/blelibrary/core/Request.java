package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.blelibrary.core.callback.BeforeCallback;
import com.pelvera.android.blelibrary.core.callback.FailCallback;
import com.pelvera.android.blelibrary.core.callback.InvalidRequestCallback;
import com.pelvera.android.blelibrary.core.callback.SuccessCallback;

import java.util.concurrent.CountDownLatch;

/**
 * A request made by a {@link BleManager}. It runs when enqueued, after the requests queued before
 * it, and reports its end exactly once: done, fail or invalid.
 */
public abstract class Request {
    final Type type;
    final BluetoothGattCharacteristic characteristic;
    BleManager manager;

    private BeforeCallback beforeCallback;
    private SuccessCallback successCallback;
    private FailCallback failCallback;
    private InvalidRequestCallback invalidRequestCallback;

    // Outcome, kept for synchronous waits
    private boolean finished;
    boolean success;
    boolean invalid;
    int status;
    private CountDownLatch syncLatch;

    Request(@NonNull final Type type) {
        this(type, null);
    }

    Request(@NonNull final Type type, @Nullable final BluetoothGattCharacteristic characteristic) {
        this.type = type;
        this.characteristic = characteristic;
    }

    Request setManager(final BleManager manager) {
        this.manager = manager;
        return this;
    }

    public Request done(final SuccessCallback callback) {
        this.successCallback = callback;
        return this;
    }

    public Request fail(final FailCallback callback) {
        this.failCallback = callback;
        return this;
    }

    public Request invalid(final InvalidRequestCallback callback) {
        this.invalidRequestCallback = callback;
        return this;
    }

    public Request before(final BeforeCallback callback) {
        this.beforeCallback = callback;
        return this;
    }

    /**
     * Adds the request to the manager's queue. The callbacks run on the manager's thread.
     */
    public void enqueue() {
        if (manager == null) {
            notifyInvalid();
            return;
        }
        manager.enqueue(this);
    }

    synchronized void prepareSync(final CountDownLatch latch) {
        this.syncLatch = latch;
        this.finished = false;
    }

    void notifyStarted(final BluetoothDevice device) {
        if (beforeCallback != null)
            beforeCallback.onRequestStarted(device);
    }

    /**
     * Marks the end. Returns false when the request had already ended.
     */
    private synchronized boolean finish(final boolean success, final boolean invalid, final int status) {
        if (finished)
            return false;
        finished = true;
        this.success = success;
        this.invalid = invalid;
        this.status = status;
        return true;
    }

    private synchronized void releaseSync() {
        if (syncLatch != null) {
            syncLatch.countDown();
            syncLatch = null;
        }
    }

    void notifySuccess(final BluetoothDevice device) {
        if (!finish(true, false, 0))
            return;
        try {
            if (successCallback != null)
                successCallback.onRequestCompleted(device);
        } finally {
            releaseSync();
        }
    }

    void notifyFail(final BluetoothDevice device, final int status) {
        if (!finish(false, false, status))
            return;
        try {
            if (failCallback != null)
                failCallback.onRequestFailed(device, status);
        } finally {
            releaseSync();
        }
    }

    void notifyInvalid() {
        if (!finish(false, true, 0))
            return;
        try {
            if (invalidRequestCallback != null)
                invalidRequestCallback.onInvalidRequest();
        } finally {
            releaseSync();
        }
    }
}
