package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Writes a value to a characteristic, or enables notifications or indications on it by writing
 * its Client Characteristic Configuration descriptor.
 */
public final class WriteRequest extends SimpleRequest implements Operation {
    private final byte[] data;

    WriteRequest(@NonNull final Type type, @Nullable final BluetoothGattCharacteristic characteristic,
                 @Nullable final byte[] data) {
        super(type, characteristic);
        // Copied, so later changes to the caller's array do not reach the write.
        this.data = data == null ? new byte[0] : data.clone();
    }

    @Override
    WriteRequest setManager(final BleManager manager) {
        super.setManager(manager);
        return this;
    }

    @NonNull
    byte[] getData() {
        return data;
    }
}
