package com.pelvera.android.blelibrary.core.callback;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

public interface BeforeCallback {
    /**
     * Called just before the request is executed.
     */
    void onRequestStarted(@NonNull final BluetoothDevice device);
}
