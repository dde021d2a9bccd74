package com.pelvera.android.dniemanager.card;

import com.pelvera.android.dniemanager.apdu.ResponseApdu;
import com.pelvera.android.dniemanager.connections.DnieConnection;
import com.pelvera.android.dniemanager.data.DG1;
import com.pelvera.android.dniemanager.data.DG11;
import com.pelvera.android.dniemanager.data.DG13;
import com.pelvera.android.dniemanager.data.DG2;
import com.pelvera.android.dniemanager.data.DG7;
import com.pelvera.android.dniemanager.data.Efcom;
import com.pelvera.android.dniemanager.exceptions.DnieException;
import com.pelvera.android.dniemanager.exceptions.SmartCardFileNotFoundException;
import com.pelvera.android.dniemanager.tools.DnieTools;

import es.gob.jmulticard.card.CryptoCard;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The card: selects the LDS application and reads its files with SELECT / READ BINARY APDUs, sent
 * through the connection's secure channel. Files are read whole, their length taken from their
 * outer TLV header.
 */
public final class Dnie {

    /** Bytes asked for in one READ BINARY. */
    private static final int MAX_READ = 0xDF;

    private final DnieConnection connection;
    private String sPassword;
    private boolean bApplicationSelected;
    private Efcom efcom;

    public Dnie(DnieConnection connection) {
        if (connection == null)
            throw new IllegalArgumentException("Connection cannot be null");
        this.connection = connection;
    }

    public void setPassword(String sPassword) {
        this.sPassword = sPassword;
    }

    //region APDUs

    /** Case 3 APDU: header, Lc and data. */
    static byte[] buildApdu(int nCla, int nIns, int nP1, int nP2, byte[] data) {
        final byte[] apdu = new byte[5 + data.length];
        apdu[0] = (byte) nCla;
        apdu[1] = (byte) nIns;
        apdu[2] = (byte) nP1;
        apdu[3] = (byte) nP2;
        apdu[4] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 5, data.length);
        return apdu;
    }

    /** Case 2 APDU: header and Le. */
    static byte[] buildApdu(int nCla, int nIns, int nP1, int nP2, int nLe) {
        return new byte[] { (byte) nCla, (byte) nIns, (byte) nP1, (byte) nP2, (byte) nLe };
    }

    private void selectApplication() {
        if (bApplicationSelected)
            return;
        final ResponseApdu response = connection.transmit(buildApdu(0x00, 0xA4, 0x04, 0x0C, DnieCardConstants.LDS_APPLICATION_AID));
        if (!response.isOk())
            throw new DnieException("Selecting the LDS application", response);
        bApplicationSelected = true;
    }

    private void selectFile(byte[] fileId) {
        final ResponseApdu response = connection.transmit(buildApdu(0x00, 0xA4, 0x02, 0x0C, fileId));
        if (response.getStatusWord().getValue() == 0x6A82)
            throw new SmartCardFileNotFoundException(fileId);
        if (!response.isOk())
            throw new DnieException("Selecting file " + DnieTools.hexify(fileId, false), response);
    }

    private byte[] readBinary(int nOffset, int nLength) {
        final ResponseApdu response = connection.transmit(
                buildApdu(0x00, 0xB0, (nOffset >> 8) & 0x7F, nOffset & 0xFF, nLength));
        final int sw = response.getStatusWord().getValue();
        if (sw != 0x9000 && sw != 0x6282)
            throw new DnieException("Reading at offset " + nOffset, response);
        return response.getData();
    }

    /**
     * Reads a whole elementary file of the LDS application.
     */
    public byte[] readFile(byte[] fileId) {
        selectApplication();
        selectFile(fileId);

        final byte[] start = readBinary(0, 8);
        final int[] header = DnieTools.readTlvHeader(start, 0);
        if (header == null)
            throw new DnieException("File " + DnieTools.hexify(fileId, false) + " does not start with a TLV");
        final int nTotal = header[1] + header[2];

        final ByteArrayOutputStream out = new ByteArrayOutputStream(nTotal);
        out.write(start, 0, Math.min(start.length, nTotal));
        while (out.size() < nTotal) {
            final byte[] chunk = readBinary(out.size(), Math.min(MAX_READ, nTotal - out.size()));
            if (chunk.length == 0)
                break;
            out.write(chunk, 0, Math.min(chunk.length, nTotal - out.size()));
        }
        return out.toByteArray();
    }

    //endregion

    //region Data groups

    public Efcom getEfcom() {
        if (efcom == null)
            efcom = new Efcom(readFile(DnieCardConstants.EF_COM_FILE_ID));
        return efcom;
    }

    public boolean isDataGroupAvailable(DataGroup dataGroup) {
        return getEfcom().hasTag(dataGroup.getTag());
    }

    public DG1 getDataGroup1() {
        return new DG1(readFile(DataGroup.DataGroup1.getFileId()));
    }

    public DG2 getDataGroup2() {
        return new DG2(readFile(DataGroup.DataGroup2.getFileId()));
    }

    public DG7 getDataGroup7() {
        return new DG7(readFile(DataGroup.DataGroup7.getFileId()));
    }

    /** DG11 is given the content of its 6B template, which starts with the tag list 5C. */
    public DG11 getDataGroup11() {
        final byte[] file = readFile(DataGroup.DataGroup11.getFileId());
        final int[] header = DnieTools.readTlvHeader(file, 0);
        return new DG11(Arrays.copyOfRange(file, header[1], header[1] + header[2]));
    }

    public DG13 getDataGroup13() {
        return new DG13(readFile(DataGroup.DataGroup13.getFileId()));
    }

    //endregion

    /** The card's certificates and private-key references, reached with the password set here. */
    public CryptoCard getCryptoCard() {
        return connection.getCryptoCard(sPassword);
    }
}
