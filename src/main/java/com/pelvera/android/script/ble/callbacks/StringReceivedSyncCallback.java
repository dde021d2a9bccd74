package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.pelvera.android.blelibrary.core.callback.DataReceivedCallback;
import com.pelvera.android.blelibrary.core.data.Data;

/**
 * Keeps the last value received as a UTF-8 string, for blocking reads.
 */
public class StringReceivedSyncCallback implements DataReceivedCallback {

    private String sValue;

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        sValue = data.getStringValue(0);
    }

    /**
     * Null until a value has arrived.
     */
    public String getValue() {
        return sValue;
    }
}
