package com.pelvera.android.dniemanager.tools;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.pelvera.android.dniemanager.apdu.ResponseApdu;
import com.pelvera.android.dniemanager.apdu.StatusWord;
import com.pelvera.android.utils.Utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Locale;

/**
 * Byte, BER-TLV and status word helpers of the DNIe reader.
 */
public final class DnieTools {

    /** Authority Information Access extension. */
    private static final String OID_AUTHORITY_INFO_ACCESS = "1.3.6.1.5.5.7.1.1";
    /** id-ad-ocsp access method, DER encoded. */
    private static final byte[] OID_AD_OCSP = { 0x06, 0x08, 0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x01 };

    private DnieTools() {
    }

    public static void DebugLog(String sMessage) {
        Utils.DebugLog("XOneAndroidFramework", sMessage);
    }

    //region Bytes

    /**
     * Hex text of the bytes, "A0 00 01" with bSeparated, "A00001" without. Null gives "".
     */
    public static String hexify(byte[] data, boolean bSeparated) {
        if (data == null)
            return "";
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (bSeparated && i > 0)
                sb.append(' ');
            sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The int as 4 bytes, least significant first (CCID message lengths are little-endian).
     */
    public static byte[] intToByteArray(int nValue) {
        return new byte[] { (byte) nValue, (byte) (nValue >>> 8), (byte) (nValue >>> 16), (byte) (nValue >>> 24) };
    }

    public static String SafeGetString(String[] values, int nIndex) {
        if (values == null || nIndex < 0 || nIndex >= values.length || values[nIndex] == null)
            return "";
        return values[nIndex].trim();
    }

    public static String getStringSafe(String[] values, int nIndex) {
        return SafeGetString(values, nIndex);
    }

    //endregion

    //region Status words

    public static String getStatusWordError(StatusWord status) {
        if (status == null)
            return "No status word";
        final int sw = status.getValue();
        final String sDescription;
        switch (sw) {
            case 0x9000: sDescription = "Success"; break;
            case 0x6281: sDescription = "Part of returned data may be corrupted"; break;
            case 0x6282: sDescription = "End of file reached before reading all bytes"; break;
            case 0x6581: sDescription = "Memory failure"; break;
            case 0x6700: sDescription = "Wrong length"; break;
            case 0x6882: sDescription = "Secure messaging not supported"; break;
            case 0x6982: sDescription = "Security status not satisfied"; break;
            case 0x6983: sDescription = "Authentication method blocked"; break;
            case 0x6984: sDescription = "Referenced data invalidated"; break;
            case 0x6985: sDescription = "Conditions of use not satisfied"; break;
            case 0x6986: sDescription = "Command not allowed, no current EF"; break;
            case 0x6987: sDescription = "Expected secure messaging data objects missing"; break;
            case 0x6988: sDescription = "Incorrect secure messaging data objects"; break;
            case 0x6A80: sDescription = "Incorrect parameters in the data field"; break;
            case 0x6A81: sDescription = "Function not supported"; break;
            case 0x6A82: sDescription = "File not found"; break;
            case 0x6A86: sDescription = "Incorrect parameters P1-P2"; break;
            case 0x6A88: sDescription = "Referenced data not found"; break;
            case 0x6B00: sDescription = "Wrong parameters P1-P2"; break;
            case 0x6D00: sDescription = "Instruction code not supported"; break;
            case 0x6E00: sDescription = "Class not supported"; break;
            case 0x6F00: sDescription = "No precise diagnosis"; break;
            default:
                if ((sw & 0xFFF0) == 0x63C0)
                    sDescription = "Verification failed, " + (sw & 0x0F) + " retries left";
                else if ((sw & 0xFF00) == 0x6100)
                    sDescription = (sw & 0xFF) + " response bytes still available";
                else if ((sw & 0xFF00) == 0x6C00)
                    sDescription = "Wrong length, exact length is " + (sw & 0xFF);
                else
                    sDescription = "Unknown error";
                break;
        }
        return sDescription + " (SW " + status + ")";
    }

    public static String getStatusWordError(String sContext, ResponseApdu rapdu) {
        final String sStatus = rapdu == null ? "No response" : getStatusWordError(rapdu.getStatusWord());
        return sContext == null || sContext.isEmpty() ? sStatus : sContext + ": " + sStatus;
    }

    //endregion

    //region BER-TLV

    /**
     * Header of the TLV at nOffset: {tag, header length, value length}, or null when the bytes
     * there do not hold a complete header. Tags of several bytes are returned as one number,
     * e.g. 5F 0E gives 0x5F0E.
     */
    public static int[] readTlvHeader(byte[] buffer, int nOffset) {
        if (buffer == null || nOffset < 0 || nOffset >= buffer.length)
            return null;

        int nPos = nOffset;
        int nTag = buffer[nPos++] & 0xFF;
        if ((nTag & 0x1F) == 0x1F) {
            // Subsequent tag bytes follow while bit 8 is set.
            int nNext;
            do {
                if (nPos >= buffer.length)
                    return null;
                nNext = buffer[nPos++] & 0xFF;
                nTag = (nTag << 8) | nNext;
            } while ((nNext & 0x80) != 0);
        }

        if (nPos >= buffer.length)
            return null;
        int nLength = buffer[nPos++] & 0xFF;
        if (nLength > 0x80) {
            final int nLengthBytes = nLength & 0x7F;
            if (nLengthBytes > 3 || nPos + nLengthBytes > buffer.length)
                return null;
            nLength = 0;
            for (int i = 0; i < nLengthBytes; i++)
                nLength = (nLength << 8) | (buffer[nPos++] & 0xFF);
        } else if (nLength == 0x80) {
            // Indefinite lengths are not used in these files.
            return null;
        }

        return new int[] { nTag, nPos - nOffset, nLength };
    }

    /**
     * Value of the first TLV with the one-byte tag, walking the TLVs from nOffset at the same
     * level. Null when it is not there.
     */
    public static byte[] extractAsn1TagFromBuffer(byte tag, byte[] buffer, int nOffset) {
        final byte[] tlv = findTlv(tag & 0xFF, buffer, nOffset);
        if (tlv == null)
            return null;
        final int[] header = readTlvHeader(tlv, 0);
        return Arrays.copyOfRange(tlv, header[1], header[1] + header[2]);
    }

    /**
     * The whole TLV (tag, length and value) of the first field with the two-byte tag, walking
     * the TLVs from nOffset at the same level. Null when it is not there.
     */
    public static byte[] extractTlvFromAsn1Tag(short tag, byte[] buffer, int nOffset) {
        return findTlv(tag & 0xFFFF, buffer, nOffset);
    }

    private static byte[] findTlv(int nTag, byte[] buffer, int nOffset) {
        int nPos = nOffset;
        while (buffer != null && nPos < buffer.length) {
            // Padding between objects
            if (buffer[nPos] == 0x00 || buffer[nPos] == (byte) 0xFF) {
                nPos++;
                continue;
            }
            final int[] header = readTlvHeader(buffer, nPos);
            if (header == null)
                return null;
            final int nEnd = nPos + header[1] + header[2];
            if (nEnd > buffer.length)
                return null;
            if (header[0] == nTag)
                return Arrays.copyOfRange(buffer, nPos, nEnd);
            nPos = nEnd;
        }
        return null;
    }

    /**
     * Value of a TLV returned by extractTlvFromAsn1Tag as UTF-8 text, when the low byte of its tag
     * is nTagLowByte. Anything else gives "".
     */
    public static String getTag(byte[] tlv, int nTagLowByte) {
        final int[] header = readTlvHeader(tlv, 0);
        if (header == null || (header[0] & 0xFF) != (nTagLowByte & 0xFF))
            return "";
        if (header[1] + header[2] > tlv.length)
            return "";
        return new String(tlv, header[1], header[2], StandardCharsets.UTF_8).trim();
    }

    //endregion

    //region Devices and certificates

    /**
     * A USB device with a smart card (CCID) interface.
     */
    public static boolean isCardReader(UsbDevice device) {
        if (device == null)
            return false;
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_CSCID)
            return true;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            final UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface != null && usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID)
                return true;
        }
        return false;
    }

    /**
     * OCSP responder URL of the certificate's Authority Information Access extension, or null.
     */
    public static URI getOcspResponderUrl(X509Certificate certificate) {
        if (certificate == null)
            return null;
        final byte[] extension = certificate.getExtensionValue(OID_AUTHORITY_INFO_ACCESS);
        if (extension == null)
            return null;

        // The extension value is an OCTET STRING holding SEQUENCE OF AccessDescription
        // { accessMethod OID, accessLocation GeneralName }.
        byte[] content = unwrap(extension, 0x04);
        content = unwrap(content, 0x30);
        int nPos = 0;
        while (content != null && nPos < content.length) {
            final int[] header = readTlvHeader(content, nPos);
            if (header == null)
                return null;
            final int nValueStart = nPos + header[1];
            final int nEnd = nValueStart + header[2];
            if (nEnd > content.length)
                return null;
            final byte[] description = Arrays.copyOfRange(content, nValueStart, nEnd);
            if (description.length > OID_AD_OCSP.length
                    && Arrays.equals(Arrays.copyOf(description, OID_AD_OCSP.length), OID_AD_OCSP)) {
                // uniformResourceIdentifier [6] IA5String
                final int[] location = readTlvHeader(description, OID_AD_OCSP.length);
                if (location != null && location[0] == 0x86) {
                    final int nStart = OID_AD_OCSP.length + location[1];
                    final String sUrl = new String(description, nStart, location[2], StandardCharsets.US_ASCII);
                    try {
                        return new URI(sUrl);
                    } catch (URISyntaxException e) {
                        return null;
                    }
                }
            }
            nPos = nEnd;
        }
        return null;
    }

    private static byte[] unwrap(byte[] data, int nTag) {
        final int[] header = readTlvHeader(data, 0);
        if (header == null || header[0] != nTag || header[1] + header[2] > data.length)
            return null;
        return Arrays.copyOfRange(data, header[1], header[1] + header[2]);
    }

    //endregion
}
