package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

import com.pelvera.android.blelibrary.core.callback.DataReceivedCallback;
import com.pelvera.android.blelibrary.core.data.Data;

/**
 * Keeps the first byte of the last value received as an unsigned integer, for blocking reads.
 */
public class Uint8ReceivedSyncCallback implements DataReceivedCallback {

    private int nValue;

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        Integer value = data.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        nValue = value == null ? 0 : value;
    }

    /**
     * 0 until a value has arrived, or when the value was empty.
     */
    public int getValue() {
        return nValue;
    }
}
