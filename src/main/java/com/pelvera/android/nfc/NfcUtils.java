package com.pelvera.android.nfc;

import android.content.Context;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.nfc.data.MifareKeyMap;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * NFC helpers shared by the driver activity and the reader-mode callbacks: tag ids, text records,
 * MifareClassic blocks, and the result messages that run the script callback node.
 */
public final class NfcUtils {

    /** What of the results message that runs a node (GENERIC_EXECUTE_NODE). */
    private static final int MSG_EXECUTE_NODE = 2022;

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * URI identifier codes of the NFC Forum URI record type: the first payload byte selects the
     * prefix put before the rest of the payload.
     */
    public static final String[] URI_PREFIX_MAP = new String[] {
            "", // 0x00
            "http://www.", // 0x01
            "https://www.", // 0x02
            "http://", // 0x03
            "https://", // 0x04
            "tel:", // 0x05
            "mailto:", // 0x06
            "ftp://anonymous:anonymous@", // 0x07
            "ftp://ftp.", // 0x08
            "ftps://", // 0x09
            "sftp://", // 0x0A
            "smb://", // 0x0B
            "nfs://", // 0x0C
            "ftp://", // 0x0D
            "dav://", // 0x0E
            "news:", // 0x0F
            "telnet://", // 0x10
            "imap:", // 0x11
            "rtsp://", // 0x12
            "urn:", // 0x13
            "pop:", // 0x14
            "sip:", // 0x15
            "sips:", // 0x16
            "tftp:", // 0x17
            "btspp://", // 0x18
            "btl2cap://", // 0x19
            "btgoep://", // 0x1A
            "tcpobex://", // 0x1B
            "irdaobex://", // 0x1C
            "file://", // 0x1D
            "urn:epc:id:", // 0x1E
            "urn:epc:tag:", // 0x1F
            "urn:epc:pat:", // 0x20
            "urn:epc:raw:", // 0x21
            "urn:epc:", // 0x22
            "urn:nfc:", // 0x23
    };

    private NfcUtils() {
    }

    public static void DebugLog(String sMessage) {
        Utils.DebugLog("XOneAndroidFramework", sMessage);
    }

    //region Strings

    /**
     * Uppercase hex without separators, e.g. {0x04, 0xA1} gives "04A1". Null gives "".
     */
    public static String getHexTagId(byte[] data) {
        if (data == null)
            return "";

        char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int v = data[i] & 0xFF;
            result[i * 2] = HEX_CHARS[v >>> 4];
            result[i * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(result);
    }

    public static String getUtf8String(byte[] data) {
        return data == null ? "" : getUtf8String(data, 0, data.length);
    }

    public static String getUtf8String(byte[] data, int nOffset, int nLength) {
        return decode(data, nOffset, nLength, StandardCharsets.UTF_8);
    }

    public static String getUtf16String(byte[] data, int nOffset, int nLength) {
        return decode(data, nOffset, nLength, StandardCharsets.UTF_16);
    }

    public static String getAsciiString(byte[] data) {
        return data == null ? "" : getAsciiString(data, 0, data.length);
    }

    public static String getAsciiString(byte[] data, int nOffset, int nLength) {
        return decode(data, nOffset, nLength, StandardCharsets.US_ASCII);
    }

    private static String decode(byte[] data, int nOffset, int nLength, Charset charset) {
        if (data == null || nLength <= 0)
            return "";
        if (nOffset < 0 || nOffset + nLength > data.length)
            throw new IllegalArgumentException("Invalid range " + nOffset + "+" + nLength + " on " + data.length + " bytes");
        return new String(data, nOffset, nLength, charset);
    }

    /**
     * Lowercases the scheme, as URI schemes are case-insensitive: "HTTP://a" gives "http://a".
     */
    public static Uri normalizeScheme(Uri uri) {
        if (uri == null)
            return null;
        return uri.normalizeScheme();
    }

    //endregion

    //region Tags

    public static boolean isTechAvailable(Tag tag, Class<?> tech) {
        if (tag == null || tech == null)
            return false;
        final String sName = tech.getName();
        for (String sTech : tag.getTechList()) {
            if (sName.equals(sTech))
                return true;
        }
        return false;
    }

    /**
     * The tag's technologies by short name, e.g. "NfcA, MifareClassic, NdefFormatable".
     */
    public static String getAllTechsAvailable(Tag tag) {
        if (tag == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (String sTech : tag.getTechList()) {
            if (sb.length() > 0)
                sb.append(", ");
            int nDot = sTech.lastIndexOf('.');
            sb.append(nDot >= 0 ? sTech.substring(nDot + 1) : sTech);
        }
        return sb.toString();
    }

    //endregion

    //region NDEF

    /**
     * A message with one text record in the device language. Null text is written as "".
     */
    public static NdefMessage getTextNdefMessage(String sText) {
        final String sLanguage = Locale.getDefault().getLanguage();
        return new NdefMessage(new NdefRecord[] { createTextRecord(TextUtils.isEmpty(sLanguage) ? "en" : sLanguage, sText == null ? "" : sText) });
    }

    /**
     * Text record payload: status byte (bit 7 clear for UTF-8, low six bits the language code
     * length), the language code, then the text.
     */
    static NdefRecord createTextRecord(String sLanguage, String sText) {
        final byte[] language = sLanguage.getBytes(StandardCharsets.US_ASCII);
        final byte[] text = sText.getBytes(StandardCharsets.UTF_8);
        final byte[] payload = new byte[1 + language.length + text.length];
        payload[0] = (byte) (language.length & 0x3F);
        System.arraycopy(language, 0, payload, 1, language.length);
        System.arraycopy(text, 0, payload, 1 + language.length, text.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
    }

    /**
     * The content of a record as text: the text of a text record, the full URI of a URI record,
     * otherwise the payload as UTF-8.
     */
    public static String readText(NdefRecord record) {
        if (record == null)
            return "";

        final byte[] payload = record.getPayload();
        if (payload == null || payload.length == 0)
            return "";

        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN) {
            if (Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                final int nLanguageLength = payload[0] & 0x3F;
                final int nStart = 1 + nLanguageLength;
                if (nStart > payload.length)
                    return "";
                if ((payload[0] & 0x80) == 0)
                    return getUtf8String(payload, nStart, payload.length - nStart);
                else
                    return getUtf16String(payload, nStart, payload.length - nStart);
            }
            if (Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
                final int nPrefix = payload[0] & 0xFF;
                final String sPrefix = nPrefix < URI_PREFIX_MAP.length ? URI_PREFIX_MAP[nPrefix] : "";
                return sPrefix + getUtf8String(payload, 1, payload.length - 1);
            }
        }

        return getUtf8String(payload);
    }

    /**
     * Reads the tag's NDEF message and returns one string per record (see readText). A tag with
     * no message gives an empty list.
     */
    public static ArrayList<String> readNdef(Ndef ndef) throws IOException, FormatException {
        final ArrayList<String> lstData = new ArrayList<>();
        if (ndef == null)
            return lstData;

        NdefMessage message;
        try {
            ndef.connect();
            message = ndef.getNdefMessage();
        } finally {
            Utils.closeSafely(ndef);
        }

        if (message == null)
            message = ndef.getCachedNdefMessage();
        if (message == null)
            return lstData;

        for (NdefRecord record : message.getRecords()) {
            if (record.getTnf() == NdefRecord.TNF_EMPTY)
                continue;
            lstData.add(readText(record));
        }
        return lstData;
    }

    /**
     * A formatable tag holds no NDEF message yet, so the only data it gives is its id in hex.
     */
    public static ArrayList<String> readNdefFormatable(NdefFormatable ndefFormatable) {
        final ArrayList<String> lstData = new ArrayList<>();
        if (ndefFormatable == null)
            return lstData;

        final Tag tag = ndefFormatable.getTag();
        if (tag != null && tag.getId() != null)
            lstData.add(getHexTagId(tag.getId()));
        return lstData;
    }

    //endregion

    //region MifareClassic

    /**
     * Tries key A of the sector with the well-known keys: factory default, MAD and NFC Forum.
     */
    public static boolean doAuthenticationWithDefaultKeysTypeA(MifareClassic mfc, int nSector) throws IOException {
        if (mfc.authenticateSectorWithKeyA(nSector, MifareClassic.KEY_DEFAULT))
            return true;
        if (mfc.authenticateSectorWithKeyA(nSector, MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY))
            return true;
        return mfc.authenticateSectorWithKeyA(nSector, MifareClassic.KEY_NFC_FORUM);
    }

    /**
     * Reads blocks of one sector (block numbers relative to the sector's first block) and joins
     * them. nFormat: 1 hex, 2 the unsigned byte values separated by ',', otherwise text with
     * trailing padding trimmed.
     */
    public static String readDataFromBlock(MifareClassic mfc, int nSector, int[] nBlocks, int nFormat, MifareKeyMap keys) throws IOException {
        if (nSector < 0 || nSector >= mfc.getSectorCount())
            throw new IllegalArgumentException("Invalid sector " + nSector);

        final boolean bAuth = keys != null ? keys.authenticateWithKeyA(mfc, nSector) : doAuthenticationWithDefaultKeysTypeA(mfc, nSector);
        if (!bAuth)
            throw new SecurityException("No valid keys found for Mifare Classic tag sector " + nSector);

        final int nFirstBlock = mfc.sectorToBlock(nSector);
        final byte[] data = new byte[nBlocks.length * MifareClassic.BLOCK_SIZE];
        for (int i = 0; i < nBlocks.length; i++) {
            if (!mfc.isConnected())
                throw new IllegalStateException("NFC disconnected");
            final byte[] block = mfc.readBlock(nFirstBlock + nBlocks[i]);
            System.arraycopy(block, 0, data, i * MifareClassic.BLOCK_SIZE, Math.min(block.length, MifareClassic.BLOCK_SIZE));
        }

        switch (nFormat) {
            case 1:
                return getHexTagId(data);
            case 2: {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < data.length; i++) {
                    if (i > 0)
                        sb.append(',');
                    sb.append(data[i] & 0xFF);
                }
                return sb.toString();
            }
            default:
                return new String(data, StandardCharsets.UTF_8).trim();
        }
    }

    //endregion

    //region Results

    public static void onNfcReadSuccess(Context context, Tag tag, String sCallback, ArrayList<String> lstData) {
        sendResult(getAppHandler(context), sCallback, "readerror", "", tag, lstData, true);
    }

    public static void onNfcReadError(Context context, Tag tag, String sCallback, Exception e) {
        sendResult(getAppHandler(context), sCallback, "readerror", getErrorMessage(e), tag, null, true);
    }

    public static void onNfcWriteSuccess(IXoneActivity activity, Tag tag, String sCallback) {
        sendResult(getActivityHandler(activity), sCallback, "writeerror", "", tag, null, false);
    }

    public static void onNfcWriteError(IXoneActivity activity, Tag tag, String sCallback, Exception e) {
        sendResult(getActivityHandler(activity), sCallback, "writeerror", getErrorMessage(e), tag, null, false);
    }

    private static String getErrorMessage(Exception e) {
        if (e == null)
            return "Unknown error";
        final String sMessage = e.getMessage();
        return TextUtils.isEmpty(sMessage) ? e.getClass().getSimpleName() : sMessage;
    }

    private static Handler getAppHandler(Context context) {
        if (context == null)
            return null;
        final Context appContext = context.getApplicationContext();
        if (!(appContext instanceof IXoneAndroidApp))
            return null;
        return ((IXoneAndroidApp) appContext).getCurrentHandler();
    }

    private static Handler getActivityHandler(IXoneActivity activity) {
        if (activity == null)
            return null;
        final Handler handler = activity.getHandler();
        return handler != null ? handler : getAppHandler(activity.getApplicationContext());
    }

    /**
     * Posts the message that runs the callback node with the parameters listed in "params": the
     * error text (empty on success), the tag id in hex and, for reads, the data list.
     */
    private static void sendResult(Handler handler, String sCallback, String sMessageName, String sMessage, Tag tag,
                                   ArrayList<String> lstData, boolean bWithData) {
        if (handler == null) {
            DebugLog("NFC result dropped, no handler: " + sMessageName + " " + sMessage);
            return;
        }

        final Bundle bundle = new Bundle();
        bundle.putString("nodename", sCallback);
        final String[] params = bWithData ? new String[] { sMessageName, "id", "data" } : new String[] { sMessageName, "id" };
        bundle.putStringArray("params", params);
        bundle.putString(sMessageName, sMessage);
        bundle.putString("id", tag == null ? "" : getHexTagId(tag.getId()));
        if (bWithData)
            bundle.putStringArrayList("data", lstData);

        final Message msg = handler.obtainMessage();
        msg.what = MSG_EXECUTE_NODE;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    //endregion
}
