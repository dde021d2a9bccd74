package com.pelvera.android.blelibrary.core.callback;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.pelvera.android.blelibrary.core.data.Data;

public interface DataReceivedCallback {
    /**
     * Called when a value has been read, or notified or indicated by the device.
     */
    void onDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data);
}
