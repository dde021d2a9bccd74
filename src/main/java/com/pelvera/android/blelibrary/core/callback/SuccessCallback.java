package com.pelvera.android.blelibrary.core.callback;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

public interface SuccessCallback {
    /**
     * Called when the request has completed successfully.
     */
    void onRequestCompleted(@NonNull final BluetoothDevice device);
}
