package com.pelvera.android.dniemanager.data;

import com.pelvera.android.dniemanager.tools.DnieTools;

import java.nio.charset.StandardCharsets;

/**
 * EF.COM (tag 60): LDS version (5F01, "0107" shown as "1.7"), Unicode version (5F36, "040000"
 * shown as "4.0.0") and the list of data group tags present (5C).
 */
public class Efcom {

    private static final byte TAG_EFCOM = 0x60;
    private static final short TAG_LDS_VERSION = (short) 0x5F01;
    private static final short TAG_UNICODE_VERSION = (short) 0x5F36;
    private static final byte TAG_LIST = 0x5C;

    private final byte[] rawData;
    private final String sLdsVersion;
    private final String sUnicodeVersion;
    private final byte[] tagList;

    public Efcom(byte[] data) {
        rawData = data.clone();

        byte[] content = DnieTools.extractAsn1TagFromBuffer(TAG_EFCOM, data, 0);
        if (content == null)
            content = data;

        final String sLds = text(DG2.value(DnieTools.extractTlvFromAsn1Tag(TAG_LDS_VERSION, content, 0)));
        sLdsVersion = sLds.length() == 4
                ? Integer.parseInt(sLds.substring(0, 2)) + "." + Integer.parseInt(sLds.substring(2, 4)) : sLds;

        final String sUnicode = text(DG2.value(DnieTools.extractTlvFromAsn1Tag(TAG_UNICODE_VERSION, content, 0)));
        sUnicodeVersion = sUnicode.length() == 6
                ? Integer.parseInt(sUnicode.substring(0, 2)) + "." + Integer.parseInt(sUnicode.substring(2, 4)) + "."
                        + Integer.parseInt(sUnicode.substring(4, 6)) : sUnicode;

        final byte[] list = DnieTools.extractAsn1TagFromBuffer(TAG_LIST, content, 0);
        tagList = list == null ? new byte[0] : list;
    }

    private static String text(byte[] value) {
        if (value == null)
            return "";
        final String sValue = new String(value, StandardCharsets.US_ASCII).trim();
        return sValue.matches("\\d+") ? sValue : "";
    }

    public String getLDSVersion() {
        return sLdsVersion;
    }

    public String getUnicodeVersion() {
        return sUnicodeVersion;
    }

    /** Data group tags present on the card, e.g. 61 75 67 6B 6D. */
    public byte[] getTagList() {
        return tagList.clone();
    }

    public boolean hasTag(byte tag) {
        for (byte b : tagList) {
            if (b == tag)
                return true;
        }
        return false;
    }

    public byte[] getBytes() {
        return rawData;
    }
}
