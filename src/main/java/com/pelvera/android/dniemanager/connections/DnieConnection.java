package com.pelvera.android.dniemanager.connections;

import com.pelvera.android.dniemanager.apdu.ResponseApdu;

/**
 * A channel that carries command APDUs to the card and brings back its responses.
 */
public interface DnieConnection {

    ResponseApdu transmit(byte[] command);

    void close();
}
