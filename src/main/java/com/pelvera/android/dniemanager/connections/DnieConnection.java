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
     * The card's certificates and private-key references, reached with the card password. Only the
     * NFC connection reaches them.
     */
    default CryptoCard getCryptoCard(String sPassword) {
        throw new UnsupportedOperationException("The card's certificates are read through NFC only");
    }
}
