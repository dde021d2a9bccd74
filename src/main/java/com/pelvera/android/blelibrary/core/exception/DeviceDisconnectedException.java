package com.pelvera.android.blelibrary.core.exception;

/**
 * Thrown by a synchronous request when the device was not connected, or got disconnected while
 * the request ran.
 */
public final class DeviceDisconnectedException extends Exception {
    private static final long serialVersionUID = 1L;

    public DeviceDisconnectedException() {
        super("Device disconnected");
    }
}
