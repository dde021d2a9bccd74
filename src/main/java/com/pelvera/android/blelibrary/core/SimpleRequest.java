package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.blelibrary.core.callback.FailCallback;
import com.pelvera.android.blelibrary.core.exception.BluetoothDisabledException;
import com.pelvera.android.blelibrary.core.exception.DeviceDisconnectedException;
import com.pelvera.android.blelibrary.core.exception.InvalidRequestException;
import com.pelvera.android.blelibrary.core.exception.RequestFailedException;

import java.util.concurrent.CountDownLatch;

/**
 * A request that can also be run synchronously with {@link #await()}.
 */
public class SimpleRequest extends Request {

    SimpleRequest(@NonNull final Type type) {
        super(type);
    }

    SimpleRequest(@NonNull final Type type, @Nullable final BluetoothGattCharacteristic characteristic) {
        super(type, characteristic);
    }

    /**
     * Enqueues the request and blocks until it ends. The done/fail callbacks still run. Must not
     * be called on the main thread, where the manager delivers its results.
     */
    public void await() throws RequestFailedException, DeviceDisconnectedException,
            BluetoothDisabledException, InvalidRequestException {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Cannot execute synchronous operation from the UI thread.");

        final CountDownLatch latch = new CountDownLatch(1);
        prepareSync(latch);
        enqueue();

        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RequestFailedException(this, FailCallback.REASON_CANCELLED);
        }

        if (invalid)
            throw new InvalidRequestException(this);

        if (!success) {
            switch (status) {
                case FailCallback.REASON_DEVICE_DISCONNECTED:
                    throw new DeviceDisconnectedException();
                case FailCallback.REASON_BLUETOOTH_DISABLED:
                    throw new BluetoothDisabledException();
                default:
                    throw new RequestFailedException(this, status);
            }
        }
    }
}
