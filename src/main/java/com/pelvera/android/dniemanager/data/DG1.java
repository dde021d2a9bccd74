package com.pelvera.android.dniemanager.data;

import android.text.TextUtils;

import com.pelvera.android.dniemanager.tools.DnieTools;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * DG1: the machine readable zone (ICAO Doc 9303), tag 61 holding 5F1F. The DNIe uses the TD1
 * layout, three lines of 30 characters; the TD3 layout of passports (two lines of 44) is read
 * too. Fillers '<' become spaces and the fields are trimmed.
 */
public class DG1 {

    private static final byte TAG_DG1 = 0x61;
    private static final short TAG_MRZ = (short) 0x5F1F;

    private final byte[] rawData;
    private final String sMrz;

    private final String sDocType;
    private final String sIssuer;
    private final String sDocNumber;
    private final String sOptData;
    private final String sDateOfBirth;
    private final String sSex;
    private final String sDateOfExpiry;
    private final String sNationality;
    private final String sSurname;
    private final String sName;

    public DG1(byte[] data) {
        rawData = data.clone();

        byte[] content = DnieTools.extractAsn1TagFromBuffer(TAG_DG1, data, 0);
        if (content == null)
            content = data;
        final byte[] mrzTlv = DnieTools.extractTlvFromAsn1Tag(TAG_MRZ, content, 0);
        if (mrzTlv == null)
            throw new IllegalArgumentException("DG1 has no MRZ");
        final int[] header = DnieTools.readTlvHeader(mrzTlv, 0);
        sMrz = new String(mrzTlv, header[1], header[2], StandardCharsets.US_ASCII);

        final String sNames;
        if (sMrz.length() >= 90) {
            // TD1
            sDocType = field(0, 2);
            sIssuer = field(2, 5);
            sDocNumber = field(5, 14);
            sOptData = field(15, 30);
            sDateOfBirth = sMrz.substring(30, 36);
            sSex = field(37, 38);
            sDateOfExpiry = sMrz.substring(38, 44);
            sNationality = field(45, 48);
            sNames = sMrz.substring(60, 90);
        } else if (sMrz.length() >= 88) {
            // TD3
            sDocType = field(0, 2);
            sIssuer = field(2, 5);
            sNames = sMrz.substring(5, 44);
            sDocNumber = field(44, 53);
            sNationality = field(54, 57);
            sDateOfBirth = sMrz.substring(57, 63);
            sSex = field(64, 65);
            sDateOfExpiry = sMrz.substring(65, 71);
            sOptData = field(72, 86);
        } else {
            throw new IllegalArgumentException("Unknown MRZ layout, length " + sMrz.length());
        }

        // Primary identifier (surnames), "<<", secondary identifier (given names).
        final int nSeparator = sNames.indexOf("<<");
        if (nSeparator >= 0) {
            sSurname = clean(sNames.substring(0, nSeparator));
            sName = clean(sNames.substring(nSeparator + 2));
        } else {
            sSurname = clean(sNames);
            sName = "";
        }
    }

    private String field(int nStart, int nEnd) {
        return clean(sMrz.substring(nStart, nEnd));
    }

    private static String clean(String sValue) {
        return sValue.replace('<', ' ').trim().replaceAll(" +", " ");
    }

    /**
     * MRZ dates are YYMMDD. Birth dates are taken as past dates and expiry dates within a
     * century window starting 50 years back.
     */
    private static Date parseDate(String sValue, boolean bBirth) {
        if (TextUtils.isEmpty(sValue) || !sValue.matches("\\d{6}"))
            return null;
        final int nYear = Integer.parseInt(sValue.substring(0, 2));
        final int nCurrentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        int nFullYear = 2000 + nYear;
        if (bBirth) {
            if (nFullYear > nCurrentYear)
                nFullYear -= 100;
        } else if (nFullYear < nCurrentYear - 50) {
            nFullYear += 100;
        }
        try {
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
            formatter.setLenient(false);
            return formatter.parse(nFullYear + sValue.substring(2));
        } catch (ParseException e) {
            return null;
        }
    }

    private static String formatDate(Date date, String sRaw) {
        if (date == null)
            return sRaw == null ? "" : sRaw;
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date);
    }

    public String getDocType() {
        return sDocType;
    }

    public String getIssuer() {
        return sIssuer;
    }

    public String getDocNumber() {
        return sDocNumber;
    }

    public String getOptData() {
        return sOptData;
    }

    public String getSex() {
        return sSex;
    }

    public String getNationality() {
        return sNationality;
    }

    public String getSurname() {
        return sSurname;
    }

    public String getName() {
        return sName;
    }

    public Date getDateOfBirth() {
        return parseDate(sDateOfBirth, true);
    }

    /** dd/MM/yyyy, or the MRZ text when it is not a valid date. */
    public String getDateOfBirthAsString() {
        return formatDate(getDateOfBirth(), sDateOfBirth);
    }

    public Date getDateOfExpiry() {
        return parseDate(sDateOfExpiry, false);
    }

    public String getDateOfExpiryAsString() {
        return formatDate(getDateOfExpiry(), sDateOfExpiry);
    }

    public String getMrz() {
        return sMrz;
    }

    public byte[] getBytes() {
        return rawData;
    }
}
