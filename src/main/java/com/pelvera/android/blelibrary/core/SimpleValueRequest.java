package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.blelibrary.core.exception.BluetoothDisabledException;
import com.pelvera.android.blelibrary.core.exception.DeviceDisconnectedException;
import com.pelvera.android.blelibrary.core.exception.InvalidRequestException;
import com.pelvera.android.blelibrary.core.exception.RequestFailedException;

/**
 * A request that produces a value, handed to the callback set with {@link #with}.
 */
public class SimpleValueRequest<T> extends SimpleRequest {
    T valueCallback;

    SimpleValueRequest(@NonNull final Type type) {
        super(type);
    }

    SimpleValueRequest(@NonNull final Type type, @Nullable final BluetoothGattCharacteristic characteristic) {
        super(type, characteristic);
    }

    public SimpleValueRequest<T> with(@NonNull final T callback) {
        this.valueCallback = callback;
        return this;
    }

    /**
     * Same as {@link #await()}, with the value going to the given callback before this returns.
     */
    public void await(@NonNull final T callback) throws RequestFailedException, DeviceDisconnectedException,
            BluetoothDisabledException, InvalidRequestException {
        this.valueCallback = callback;
        await();
    }
}
