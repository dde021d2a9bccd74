package com.pelvera.android.dniemanager.connections;

import es.gob.jmulticard.apdu.connection.ApduConnection;
import es.gob.jmulticard.apdu.connection.ApduConnectionProtocol;
import es.gob.jmulticard.apdu.connection.CardConnectionListener;

/**
 * jmulticard's ApduConnection over a link that its constructor opens to one card (the NFC tag, the
 * USB reader's slot): one terminal, no protocol choice, no listeners, no sub-connection.
 */
public interface SingleSlotApduConnection extends ApduConnection {

    @Override
    default void setProtocol(ApduConnectionProtocol protocol) {
    }

    @Override
    default void open() {
    }

    @Override
    default void addCardConnectionListener(CardConnectionListener listener) {
    }

    @Override
    default void removeCardConnectionListener(CardConnectionListener listener) {
    }

    @Override
    default long[] getTerminals(boolean bOnlyWithCardPresent) {
        return new long[] { 0 };
    }

    @Override
    default void setTerminal(int nTerminal) {
    }

    @Override
    default ApduConnection getSubConnection() {
        return null;
    }
}
