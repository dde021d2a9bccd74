package com.pelvera.android.blelibrary.core;

/**
 * Disconnects from the device. Succeeds at once when nothing is connected.
 */
public final class DisconnectRequest extends SimpleRequest implements Operation {

    DisconnectRequest() {
        super(Type.DISCONNECT);
    }
}
