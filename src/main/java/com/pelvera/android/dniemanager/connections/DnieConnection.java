package com.pelvera.android.dniemanager.connections;

import com.pelvera.android.dniemanager.apdu.ResponseApdu;

import es.gob.jmulticard.card.CryptoCard;

/**
 * A channel that carries command APDUs to the card and brings back its responses.
 */
public interface DnieConnection {

    ResponseApdu transmit(byte[] command);

    void close();

    /**
     * The card's certificates and private-key references, reached with the card password. The NFC
     * and USB connections reach them.
     */
    default CryptoCard getCryptoCard(String sPassword) {
        throw new UnsupportedOperationException("This connection does not reach the card's certificates");
    }
}
