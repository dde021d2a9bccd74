/*
 * Parses a DG11 response buffer with extra details about a document holder into text fields, all
 * inside the constructor. The constructor keeps its own copy of the bytes and skips the leading
 * tag list object. It then looks up each holder tag in the rest of the buffer through DnieTools
 * and stores the decoded strings. Getters only read those fields, turning missing values into
 * empty strings and picking street, locality and province from the address by position.
 */
package com.pelvera.android.dniemanager.data;

import android.text.TextUtils;

import com.pelvera.android.dniemanager.tools.DnieTools;

import java.util.Arrays;

/**
 *
 *  <p>Contiene información adicional sobre el poseedor del documento, incluyendo el etiquetado de
 *  los datos de acuerdo al ICAO Doc 9303</p>
 */

public class DG11 {
    /**
     * Copy of the whole response, taken before any parsing, so later changes to the caller's array
     * do not reach it; getBytes returns it as is.
     */
    private final byte[] rawData;

    /**
     * Single-byte tag of the list object at the start of the buffer; its content is read only to
     * learn how many bytes to skip.
     */
    private static final byte DOCUMENT_TAG_LIST = (short) 0x5C;
    /**
     * Two-byte holder tags; the constructor passes each one's own low byte to getTag, for example
     * 0x0E for 0x5F0E.
     */
    private static final short DOCUMENT_HOLDER_FULL_NAME = (short) 0x5F0E;
    private static final short DOCUMENT_HOLDER_NAME_ICAO9303 = (short) 0x5F0F;
    private static final short DOCUMENT_HOLDER_PERSONAL_NUMBER = (short) 0x5F10;
    private static final short DOCUMENT_HOLDER_BIRTH_PLACE = (short) 0x5F11;
    private static final short DOCUMENT_HOLDER_PERMANENT_ADDRESS = (short) 0x5F42;
    private static final short DOCUMENT_HOLDER_TELEPHONE = (short) 0x5F12;
    private static final short DOCUMENT_HOLDER_PROFESSION = (short) 0x5F13;
    private static final short DOCUMENT_HOLDER_TITLE = (short) 0x5F14;
    private static final short DOCUMENT_HOLDER_PERSONAL_SUMMARY = (short) 0x5F15;
    private static final short DOCUMENT_HOLDER_BIRTH_DATE = (short) 0x5F2B;
    private static final short DOCUMENT_HOLDER_OTHER_TD = (short) 0x5F17;
    private static final short DOCUMENT_HOLDER_CUSTODY_INFO = (short) 0x5F18;

    private final String sHolderName;
    private final String sHolderIcaoName;
    private final String sHolderPersonalNumber;
    private final String sHolderBirthPlace;
    private final String[] sHolderAddress;
    private final String sHolderPhone;
    private final String sHolderProfession;
    private final String sHolderTitle;
    private final String sHolderSummary;
    private final String sHolderOther;
    private final String sHolderCustodyInfo;

    public DG11(byte[] response) {
        rawData = response.clone();
        // Searches the response from offset 0 for the 0x5C object; only the length of its content
        // is used below.
        final byte[] content = DnieTools.extractAsn1TagFromBuffer(DOCUMENT_TAG_LIST, response, 0);
        // Skips the tag list on the assumption that one tag byte and one length byte come before
        // its content: with 12 content bytes the holder data starts at offset 14.
        final byte[] data = Arrays.copyOfRange(response.clone(), content.length + 2, response.length);

        byte[] nama = DnieTools.extractTlvFromAsn1Tag(DOCUMENT_HOLDER_FULL_NAME, data, 0);
        byte[] icao = DnieTools.extractTlvFromAsn1Tag(DOCUMENT_HOLDER_NAME_ICAO9303, data, 0);
        byte[] number = DnieTools.extractTlvFromAsn1Tag(DOCUMENT_HOLDER_PERSONAL_NUMBER, data, 0);
        byte[] birthPlace = DnieTools.extractTlvFromAsn1Tag(DOCUMENT_HOLDER_BIRTH_PLACE, data, 0);
        byte[] address = DnieTools.extractTlvFromAsn1Tag(DOCUMENT_HOLDER_PERMANENT_ADDRESS, data, 0);
        byte[] phone = DnieTools.extractTlvFromAsn1Tag(DOCUMENT_HOLDER_TELEPHONE, data, 0);
        byte[] profesion = DnieTools.extractTlvFromAsn1Tag(DOCUMENT_HOLDER_PROFESSION, data, 0);
        byte[] title = DnieTools.extractTlvFromAsn1Tag(DOCUMENT_HOLDER_TITLE, data, 0);
        byte[] other = DnieTools.extractTlvFromAsn1Tag(DOCUMENT_HOLDER_PERSONAL_SUMMARY, data, 0);
        byte[] oTd = DnieTools.extractTlvFromAsn1Tag(DOCUMENT_HOLDER_OTHER_TD, data, 0);
        byte[] custody = DnieTools.extractTlvFromAsn1Tag(DOCUMENT_HOLDER_CUSTODY_INFO, data, 0);

        sHolderName = DnieTools.getTag(nama, 0x0E);
        sHolderIcaoName = DnieTools.getTag(icao, 0x0F);
        sHolderPersonalNumber = DnieTools.getTag(number, 0x10);
        sHolderBirthPlace = DnieTools.getTag(birthPlace, 0x11);
        // Splits the address value on '<' into its parts, so "A<B<C" gives street A, locality B
        // and province C.
        sHolderAddress = DnieTools.getTag(address, 0x42).split("<");
        sHolderPhone = DnieTools.getTag(phone, 0x12);
        sHolderProfession = DnieTools.getTag(profesion, 0x13);
        sHolderTitle = DnieTools.getTag(title, 0x14);
        sHolderSummary = DnieTools.getTag(other, 0x15);
        sHolderOther = DnieTools.getTag(oTd, 0x17);
        sHolderCustodyInfo = DnieTools.getTag(custody, 0x18);
    }

    public String getName() {
        return sHolderName == null ? "" : sHolderName;
    }

    public String getIcaoName() {
        return sHolderIcaoName == null ? "" : sHolderIcaoName;
    }

    public String getPersonalNumber() {
        return sHolderPersonalNumber == null ? "" : sHolderPersonalNumber;
    }

    public String getBirthPlace() {
        return sHolderBirthPlace == null ? "" : sHolderBirthPlace;
    }

    public String getAddress() {
        // Joins the non-empty address parts with single spaces, and trim drops the space after the
        // last part, so parts "A", "", "B" give "A B".
        if (sHolderAddress == null || sHolderAddress.length <= 0) return "";
        StringBuilder address = new StringBuilder();
        for (String s : sHolderAddress) {
            if (TextUtils.isEmpty(s)) continue;
            address.append(s).append(" ");
        }
        return address.toString().trim();
    }

    /**
     * Reads index 0 of the split address; the two getters below read indexes 1 and 2 the same way
     * through getStringSafe.
     */
    public String getStreet() {
        return DnieTools.getStringSafe(sHolderAddress, 0);
    }

    public String getLocality() {
        return DnieTools.getStringSafe(sHolderAddress, 1);
    }

    public String getProvince() {
        return DnieTools.getStringSafe(sHolderAddress, 2);
    }

    /**
     * TextUtils.isEmpty is true for null as well as "", so, like the null checks above, this maps
     * a missing value to "".
     */
    public String getPhone() {
        return TextUtils.isEmpty(sHolderPhone) ? "" : sHolderPhone;
    }

    public String getProfession() {
        return TextUtils.isEmpty(sHolderProfession) ? "" : sHolderProfession;
    }

    public String getTitle() {
        return TextUtils.isEmpty(sHolderTitle) ? "" : sHolderTitle;
    }

    public String getSummary() {
        return TextUtils.isEmpty(sHolderSummary) ? "" : sHolderSummary;
    }

    public String getOtherInfo() {
        return TextUtils.isEmpty(sHolderOther) ? "" : sHolderOther;
    }

    public String getCustodyInfo() {
        return TextUtils.isEmpty(sHolderCustodyInfo) ? "" : sHolderCustodyInfo;
    }

    /**
     * Returns the stored copy itself, not a new one, so a caller that writes into it changes this
     * object's raw bytes.
     */
    public byte[] getBytes() {
        return rawData;
    }
}
