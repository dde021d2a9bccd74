package com.pelvera.android.dniemanager.connections;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.pelvera.android.dniemanager.apdu.ResponseApdu;
import com.pelvera.android.dniemanager.exceptions.ApduConnectionException;
import com.pelvera.android.dniemanager.exceptions.DnieException;
import com.pelvera.android.dniemanager.exceptions.SecureChannelException;
import com.pelvera.android.dniemanager.tools.DnieTools;

import es.gob.jmulticard.BcCryptoHelper;
import es.gob.jmulticard.CryptoHelper;
import es.gob.jmulticard.apdu.CommandApdu;
import es.gob.jmulticard.apdu.connection.pace.PaceConnection;
import es.gob.jmulticard.callback.CustomTextInputCallback;
import es.gob.jmulticard.card.CryptoCard;
import es.gob.jmulticard.card.dnie.DnieNfc;
import es.gob.jmulticard.card.icao.IcaoException;
import es.gob.jmulticard.card.icao.WirelessInitializerCan;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;

/**
 * APDU channel to a card held to the NFC antenna (ISO-DEP). The connection opens the card's PACE
 * secure channel with the card access number (CAN) printed on the card, and every APDU given to
 * transmit travels wrapped in its secure messaging. As jmulticard's ApduConnection it is the plain
 * ISO-DEP link that the package's PACE and card objects talk over.
 */
public final class DnieNfcConnection implements DnieConnection, SingleSlotApduConnection {

    private static final int TIMEOUT_MS = 5000;

    private final IsoDep isoDep;
    private final String sCanNumber;
    private final CryptoHelper cryptoHelper = new BcCryptoHelper();
    private final PaceConnection secureConnection;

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
        try {
            secureConnection = new PaceConnection(this, cryptoHelper, cryptoHelper.getPaceChannelHelper()
                    .openPaceChannel((byte) 0x00, new WirelessInitializerCan(sCanNumber), this));
        } catch (IcaoException | IOException e) {
            close();
            throw new SecureChannelException("Cannot open the secure channel with the CAN: " + e.getMessage());
        }
    }

    /** Sends the APDU through the PACE secure channel. */
    @Override
    public ResponseApdu transmit(byte[] command) {
        try {
            return new ResponseApdu(secureConnection.transmit(new CommandApdu(command)).getBytes());
        } catch (IOException e) {
            throw new ApduConnectionException("Error talking to the card: " + e.getMessage());
        }
    }

    /**
     * The card's certificates and private-key references as jmulticard's NFC card object, which
     * opens its own channel with the CAN and verifies the password when the card asks for it.
     */
    @Override
    public CryptoCard getCryptoCard(String sPassword) {
        try {
            return new DnieNfc(this, null, cryptoHelper, callbacks -> {
                for (Callback callback : callbacks) {
                    if (callback instanceof PasswordCallback)
                        ((PasswordCallback) callback).setPassword(sPassword.toCharArray());
                    else if (callback instanceof CustomTextInputCallback)
                        ((CustomTextInputCallback) callback).setText(sCanNumber);
                    else if (callback instanceof TextInputCallback)
                        ((TextInputCallback) callback).setText(sCanNumber);
                }
            });
        } catch (IcaoException | IOException e) {
            throw new DnieException("Opening the card's certificates", e);
        }
    }

    /**
     * Sends the APDU as it is. A 61xx answer is followed by GET RESPONSE and a 6Cxx answer is sent
     * again with the length the card asks for.
     */
    @Override
    public es.gob.jmulticard.apdu.ResponseApdu transmit(CommandApdu apdu) {
        final byte[] command = apdu.getBytes();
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

        final byte[] full = new byte[data.length + 2];
        System.arraycopy(data, 0, full, 0, data.length);
        full[data.length] = response.getStatusWord().getMsb();
        full[data.length + 1] = response.getStatusWord().getLsb();
        return new es.gob.jmulticard.apdu.ResponseApdu(full);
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

    //region ApduConnection: the ISO-DEP link is opened by the constructor and has one terminal

    /** No reset over NFC: answers the card's historical bytes (NFC-A) or higher-layer response (NFC-B). */
    @Override
    public byte[] reset() {
        final byte[] historicalBytes = isoDep.getHistoricalBytes();
        return historicalBytes != null ? historicalBytes : isoDep.getHiLayerResponse();
    }

    @Override
    public String getTerminalInfo(int nTerminal) {
        return "NFC";
    }

    @Override
    public boolean isOpen() {
        return isoDep.isConnected();
    }

    //endregion
}
