package com.pelvera.android.dniemanager.connections;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.pelvera.android.dniemanager.apdu.ResponseApdu;
import com.pelvera.android.dniemanager.exceptions.ApduConnectionException;
import com.pelvera.android.dniemanager.tools.DnieTools;

import java.io.IOException;

/**
 * APDU channel to a card held to the NFC antenna (ISO-DEP). The card access number (CAN) printed
 * on the card is kept for the card's access control.
 */
public final class DnieNfcConnection implements DnieConnection {

    private static final int TIMEOUT_MS = 5000;

    private final IsoDep isoDep;
    private final String sCanNumber;

    public DnieNfcConnection(Tag tag, String sCanNumber) {
        if (tag == null)
            throw new IllegalArgumentException("Tag cannot be null");
        isoDep = IsoDep.get(tag);
        if (isoDep == null)
            throw new ApduConnectionException("The card is not an ISO-DEP card");
        this.sCanNumber = sCanNumber;
        try {
            isoDep.connect();
            isoDep.setTimeout(TIMEOUT_MS);
        } catch (IOException e) {
            throw new ApduConnectionException("Cannot connect to the card: " + e.getMessage());
        }
    }

    /**
     * Sends the APDU. A 61xx answer is followed by GET RESPONSE and a 6Cxx answer is sent again
     * with the length the card asks for.
     */
    @Override
    public ResponseApdu transmit(byte[] command) {
        ResponseApdu response = transceive(command);
        final int nSw1 = response.getStatusWord().getMsb() & 0xFF;
        if (nSw1 == 0x6C && command.length >= 5) {
            final byte[] retry = command.clone();
            retry[retry.length - 1] = response.getStatusWord().getLsb();
            response = transceive(retry);
        }

        byte[] data = response.getData();
        while ((response.getStatusWord().getMsb() & 0xFF) == 0x61) {
            response = transceive(new byte[] { 0x00, (byte) 0xC0, 0x00, 0x00, response.getStatusWord().getLsb() });
            final byte[] more = response.getData();
            final byte[] joined = new byte[data.length + more.length];
            System.arraycopy(data, 0, joined, 0, data.length);
            System.arraycopy(more, 0, joined, data.length, more.length);
            data = joined;
        }

        if (data.length == response.getData().length)
            return response;
        final byte[] full = new byte[data.length + 2];
        System.arraycopy(data, 0, full, 0, data.length);
        full[data.length] = response.getStatusWord().getMsb();
        full[data.length + 1] = response.getStatusWord().getLsb();
        return new ResponseApdu(full);
    }

    private ResponseApdu transceive(byte[] command) {
        try {
            if (!isoDep.isConnected())
                throw new ApduConnectionException("The card was removed");
            final byte[] response = isoDep.transceive(command);
            if (response == null || response.length < 2)
                throw new ApduConnectionException("Invalid response to " + DnieTools.hexify(command, true));
            return new ResponseApdu(response);
        } catch (IOException e) {
            throw new ApduConnectionException("Error talking to the card: " + e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            isoDep.close();
        } catch (IOException ignored) {
        }
    }
}
