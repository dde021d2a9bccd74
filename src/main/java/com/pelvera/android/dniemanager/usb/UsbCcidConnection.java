package com.pelvera.android.dniemanager.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pelvera.android.dniemanager.apdu.ResponseApdu;
import com.pelvera.android.dniemanager.connections.DnieConnection;
import com.pelvera.android.dniemanager.connections.SingleSlotApduConnection;
import com.pelvera.android.dniemanager.exceptions.ApduConnectionException;
import com.pelvera.android.dniemanager.exceptions.DnieException;
import com.pelvera.android.dniemanager.usb.ccid.UsbCommand;
import com.pelvera.android.dniemanager.usb.ccid.UsbCommandFactory;

import es.gob.jmulticard.BcCryptoHelper;
import es.gob.jmulticard.apdu.CommandApdu;
import es.gob.jmulticard.card.CryptoCard;
import es.gob.jmulticard.card.dnie.DnieFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.security.auth.callback.PasswordCallback;

/**
 * APDU channel to a card in a USB CCID reader: APDUs travel in PC_to_RDR_XfrBlock messages and
 * come back in RDR_to_PC_DataBlock messages. As jmulticard's ApduConnection it is the plain link
 * that the package's contact card objects open their own secure channel over.
 */
public final class UsbCcidConnection implements DnieConnection, SingleSlotApduConnection {

    private static final int TIMEOUT_MS = 10000;
    private static final int CCID_HEADER_SIZE = 10;
    private static final byte RDR_TO_PC_DATABLOCK = (byte) 0x80;
    /** bStatus command status "time extension requested". */
    private static final int COMMAND_STATUS_TIME_EXTENSION = 0x80;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint endpointIn;
    private final UsbEndpoint endpointOut;

    public UsbCcidConnection(UsbManager usbManager, UsbDevice device) {
        UsbInterface ccidInterface = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            final UsbInterface candidate = device.getInterface(i);
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                ccidInterface = candidate;
                break;
            }
        }
        if (ccidInterface == null && device.getInterfaceCount() > 0)
            ccidInterface = device.getInterface(0);
        if (ccidInterface == null)
            throw new ApduConnectionException("The USB device has no smart card interface");

        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < ccidInterface.getEndpointCount(); i++) {
            final UsbEndpoint endpoint = ccidInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                in = endpoint;
            else
                out = endpoint;
        }
        if (in == null || out == null)
            throw new ApduConnectionException("The smart card reader has no bulk endpoints");

        usbInterface = ccidInterface;
        endpointIn = in;
        endpointOut = out;

        connection = usbManager.openDevice(device);
        if (connection == null)
            throw new ApduConnectionException("Cannot open the smart card reader");
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            throw new ApduConnectionException("Cannot claim the smart card reader interface");
        }

        final byte[] atr = reset();
        if (atr.length == 0) {
            close();
            throw new ApduConnectionException("No card in the reader");
        }
    }

    @Override
    public ResponseApdu transmit(byte[] command) {
        final byte[] response = exchange(UsbCommandFactory.getInstance().getXfrBlockCommand(command));
        if (response.length < 2)
            throw new ApduConnectionException("Invalid card response");
        return new ResponseApdu(response);
    }

    /**
     * The card's certificates and private-key references as the contact card object that
     * jmulticard's DnieFactory picks from the ATR; it opens the card's own secure channel and
     * verifies the password when the card asks for it.
     */
    @Override
    public CryptoCard getCryptoCard(String sPassword) {
        final PasswordCallback passwordCallback = new PasswordCallback("PIN", false);
        passwordCallback.setPassword(sPassword.toCharArray());
        try {
            return DnieFactory.getDnie(this, passwordCallback, new BcCryptoHelper(), null);
        } catch (IOException e) {
            throw new DnieException("Opening the card's certificates", e);
        }
    }

    /** Sends the APDU in an XfrBlock. */
    @Override
    public es.gob.jmulticard.apdu.ResponseApdu transmit(CommandApdu apdu) {
        return new es.gob.jmulticard.apdu.ResponseApdu(transmit(apdu.getBytes()).getBytes());
    }

    /** Powers the card on; the answer carries the ATR. */
    @Override
    public byte[] reset() {
        return exchange(UsbCommandFactory.getInstance().getIccPowerOnCommand());
    }

    /**
     * Sends one CCID message and returns the data of the matching RDR_to_PC answer.
     */
    private byte[] exchange(UsbCommand command) {
        final byte[] request = command.getBytes();
        if (connection.bulkTransfer(endpointOut, request, request.length, TIMEOUT_MS) != request.length)
            throw new ApduConnectionException("Error sending the command to the reader");

        final byte[] buffer = new byte[Math.max(endpointIn.getMaxPacketSize(), 64)];
        while (true) {
            final ByteArrayOutputStream message = new ByteArrayOutputStream();
            int nExpected = -1;
            while (nExpected < 0 || message.size() < nExpected) {
                final int nRead = connection.bulkTransfer(endpointIn, buffer, buffer.length, TIMEOUT_MS);
                if (nRead <= 0)
                    throw new ApduConnectionException("No answer from the reader");
                message.write(buffer, 0, nRead);
                if (nExpected < 0 && message.size() >= CCID_HEADER_SIZE) {
                    final byte[] header = message.toByteArray();
                    final int nLength = (header[1] & 0xFF) | ((header[2] & 0xFF) << 8) | ((header[3] & 0xFF) << 16)
                            | ((header[4] & 0xFF) << 24);
                    nExpected = CCID_HEADER_SIZE + nLength;
                }
            }

            final byte[] answer = message.toByteArray();
            if (answer[6] != (byte) command.getInstructionCount())
                continue; // answer to an earlier message
            final int nStatus = answer[7] & 0xFF;
            if ((nStatus & 0xC0) == COMMAND_STATUS_TIME_EXTENSION)
                continue; // the card asked for more time; the real answer follows
            if ((nStatus & 0xC0) != 0)
                throw new ApduConnectionException("Reader error " + (answer[8] & 0xFF) + " (status " + nStatus + ")");
            if (answer[0] != RDR_TO_PC_DATABLOCK && command.getCommandId() != 0x02)
                throw new ApduConnectionException("Unexpected reader message " + (answer[0] & 0xFF));

            final byte[] data = new byte[nExpected - CCID_HEADER_SIZE];
            System.arraycopy(answer, CCID_HEADER_SIZE, data, 0, data.length);
            return data;
        }
    }

    @Override
    public void close() {
        try {
            exchange(UsbCommandFactory.getInstance().getIccPowerOffCommand());
        } catch (Exception ignored) {
        }
        connection.releaseInterface(usbInterface);
        connection.close();
    }

    //region ApduConnection: the reader is opened by the constructor and has one slot

    @Override
    public String getTerminalInfo(int nTerminal) {
        return "USB";
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    //endregion
}
