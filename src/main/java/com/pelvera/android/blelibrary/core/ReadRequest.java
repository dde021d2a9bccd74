package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.Nullable;

import com.pelvera.android.blelibrary.core.callback.DataReceivedCallback;
import com.pelvera.android.blelibrary.core.data.Data;

/**
 * Reads a characteristic. The value read goes to the DataReceivedCallback before done.
 */
public final class ReadRequest extends SimpleValueRequest<DataReceivedCallback> implements Operation {

    ReadRequest(@Nullable final BluetoothGattCharacteristic characteristic) {
        super(Type.READ, characteristic);
    }

    @Override
    ReadRequest setManager(final BleManager manager) {
        super.setManager(manager);
        return this;
    }

    @Override
    public ReadRequest with(final DataReceivedCallback callback) {
        super.with(callback);
        return this;
    }

    void notifyValueChanged(final BluetoothDevice device, @Nullable final byte[] value) {
        if (valueCallback != null)
            valueCallback.onDataReceived(device, new Data(value));
    }
}
