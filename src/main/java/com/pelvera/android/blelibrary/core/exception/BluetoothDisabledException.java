package com.pelvera.android.blelibrary.core.exception;

/**
 * Thrown by a synchronous request when Bluetooth is off or the device has no adapter.
 */
public final class BluetoothDisabledException extends Exception {
    private static final long serialVersionUID = 1L;

    public BluetoothDisabledException() {
        super("Bluetooth is disabled");
    }
}
