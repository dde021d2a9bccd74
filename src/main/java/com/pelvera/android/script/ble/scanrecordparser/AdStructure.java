package com.pelvera.android.script.ble.scanrecordparser;

import java.util.Arrays;

/**
 * One AD structure of a BLE advertisement: its AD type and the data after the type byte.
 */
public class AdStructure {

    private final int nType;
    private final byte[] data;

    public AdStructure(int nType, byte[] data) {
        this.nType = nType;
        this.data = data == null ? new byte[0] : data;
    }

    /**
     * AD type, 0 to 255.
     */
    public int getType() {
        return nType;
    }

    /**
     * Data bytes, without the length and type bytes.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Length byte as it was in the record: the data length plus the type byte.
     */
    public int getLength() {
        return data.length + 1;
    }

    @Override
    public String toString() {
        return "AdStructure(type=0x" + Integer.toHexString(nType) + ", data=" + Arrays.toString(data) + ")";
    }
}
