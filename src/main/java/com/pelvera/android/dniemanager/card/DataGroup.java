package com.pelvera.android.dniemanager.card;

/**
 * Data groups of the card's LDS application (ICAO Doc 9303): file identifier and the tag that
 * EF.COM lists when the group is present.
 */
public enum DataGroup {
    DataGroup1((byte) 0x61, new byte[] { 0x01, 0x01 }),
    DataGroup2((byte) 0x75, new byte[] { 0x01, 0x02 }),
    DataGroup7((byte) 0x67, new byte[] { 0x01, 0x07 }),
    DataGroup11((byte) 0x6B, new byte[] { 0x01, 0x0B }),
    DataGroup13((byte) 0x6D, new byte[] { 0x01, 0x0D });

    private final byte tag;
    private final byte[] fileId;

    DataGroup(byte tag, byte[] fileId) {
        this.tag = tag;
        this.fileId = fileId;
    }

    public byte getTag() {
        return tag;
    }

    public byte[] getFileId() {
        return fileId.clone();
    }
}
