package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.blelibrary.core.callback.DataReceivedCallback;
import com.pelvera.android.blelibrary.core.data.Data;

/**
 * Receiver of the notifications and indications of one characteristic.
 */
public final class ValueChangedCallback {
    private DataReceivedCallback valueCallback;

    ValueChangedCallback() {
    }

    public ValueChangedCallback with(@NonNull final DataReceivedCallback callback) {
        this.valueCallback = callback;
        return this;
    }

    void notifyValueChanged(final BluetoothDevice device, @Nullable final byte[] value) {
        final DataReceivedCallback callback = valueCallback;
        if (callback != null)
            callback.onDataReceived(device, new Data(value));
    }
}
