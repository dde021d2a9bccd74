package com.pelvera.android.blelibrary.core.callback;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

public interface FailCallback {
    /** The device got disconnected before or while the request ran. */
    int REASON_DEVICE_DISCONNECTED = -1;
    /** The device does not have the required services. */
    int REASON_DEVICE_NOT_SUPPORTED = -2;
    /** The characteristic or descriptor of the request was null or missing. */
    int REASON_NULL_ATTRIBUTE = -3;
    /** The Android API refused to start the request. */
    int REASON_REQUEST_FAILED = -4;
    /** The request did not complete in time. */
    int REASON_TIMEOUT = -5;
    /** The waiting thread was interrupted. */
    int REASON_CANCELLED = -7;
    /** Bluetooth is off or there is no adapter. */
    int REASON_BLUETOOTH_DISABLED = -100;

    /**
     * Called when the request failed. status is a GATT status (above 0) or one of the REASON_*
     * values.
     */
    void onRequestFailed(@NonNull final BluetoothDevice device, final int status);
}
