package com.pelvera.android.nfc.data;

import android.nfc.tech.MifareClassic;
import android.util.SparseArray;

import com.pelvera.android.nfc.NfcUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MifareClassic keys by sector, read from JSON. Keys are 6 bytes written as 12 hex digits
 * (separators ':', '-' and spaces are ignored). Accepted forms:
 * <pre>
 * {"0": "FFFFFFFFFFFF", "1": {"keyA": "A0A1A2A3A4A5", "keyB": "B0B1B2B3B4B5"}, "default": "..."}
 * [{"sector": 0, "keyA": "FFFFFFFFFFFF", "keyB": "..."}, ...]
 * </pre>
 * A sector with no key of its own uses "default", and with no "default" the well-known keys.
 */
public class MifareKeyMap {

    private static final String DEFAULT_KEY = "default";

    private final SparseArray<byte[]> lstKeysA = new SparseArray<>();
    private final SparseArray<byte[]> lstKeysB = new SparseArray<>();
    private byte[] defaultKeyA;
    private byte[] defaultKeyB;

    public MifareKeyMap(String sJson) throws JSONException {
        if (sJson == null)
            throw new JSONException("Empty MifareClassic keys");

        final String sTrimmed = sJson.trim();
        if (sTrimmed.startsWith("[")) {
            final JSONArray jsonArray = new JSONArray(sTrimmed);
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonEntry = jsonArray.getJSONObject(i);
                putKeys(jsonEntry.has("sector") ? jsonEntry.getString("sector") : DEFAULT_KEY, jsonEntry);
            }
        } else {
            final JSONObject json = new JSONObject(sTrimmed);
            final Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                final String sSector = keys.next();
                putKeys(sSector, json.get(sSector));
            }
        }
    }

    private void putKeys(String sSector, Object value) throws JSONException {
        byte[] keyA = null;
        byte[] keyB = null;
        if (value instanceof JSONObject) {
            final JSONObject jsonKeys = (JSONObject) value;
            if (jsonKeys.has("keyA"))
                keyA = parseKey(jsonKeys.getString("keyA"));
            else if (jsonKeys.has("A"))
                keyA = parseKey(jsonKeys.getString("A"));
            if (jsonKeys.has("keyB"))
                keyB = parseKey(jsonKeys.getString("keyB"));
            else if (jsonKeys.has("B"))
                keyB = parseKey(jsonKeys.getString("B"));
        } else {
            keyA = parseKey(String.valueOf(value));
        }

        if (DEFAULT_KEY.equalsIgnoreCase(sSector.trim())) {
            defaultKeyA = keyA;
            defaultKeyB = keyB;
            return;
        }

        final int nSector;
        try {
            nSector = Integer.parseInt(sSector.trim());
        } catch (NumberFormatException e) {
            throw new JSONException("Invalid MifareClassic sector: " + sSector);
        }
        if (nSector < 0)
            throw new JSONException("Invalid MifareClassic sector: " + sSector);

        if (keyA != null)
            lstKeysA.put(nSector, keyA);
        if (keyB != null)
            lstKeysB.put(nSector, keyB);
    }

    static byte[] parseKey(String sKey) throws JSONException {
        final String sHex = sKey.replaceAll("[\\s:\\-]", "");
        if (sHex.length() != 12)
            throw new JSONException("MifareClassic keys must be 6 bytes (12 hex digits): " + sKey);
        final byte[] key = new byte[6];
        for (int i = 0; i < 6; i++) {
            final int nHigh = Character.digit(sHex.charAt(i * 2), 16);
            final int nLow = Character.digit(sHex.charAt(i * 2 + 1), 16);
            if (nHigh < 0 || nLow < 0)
                throw new JSONException("Invalid hex digit in MifareClassic key: " + sKey);
            key[i] = (byte) ((nHigh << 4) | nLow);
        }
        return key;
    }

    public byte[] getKeyA(int nSector) {
        final byte[] key = lstKeysA.get(nSector);
        return key != null ? key : defaultKeyA;
    }

    public byte[] getKeyB(int nSector) {
        final byte[] key = lstKeysB.get(nSector);
        return key != null ? key : defaultKeyB;
    }

    /**
     * Authenticates the sector with its key A, or with the well-known keys when the map has none
     * for it.
     */
    public boolean authenticateWithKeyA(MifareClassic mfc, int nSector) throws IOException {
        final byte[] key = getKeyA(nSector);
        if (key == null)
            return NfcUtils.doAuthenticationWithDefaultKeysTypeA(mfc, nSector);
        return mfc.authenticateSectorWithKeyA(nSector, key);
    }

    /**
     * The canonical object form, read back the same by the constructor.
     */
    public String toJsonString() {
        final JSONObject json = new JSONObject();
        try {
            if (defaultKeyA != null || defaultKeyB != null)
                json.put(DEFAULT_KEY, toJsonKeys(defaultKeyA, defaultKeyB));
            for (int i = 0; i < lstKeysA.size(); i++) {
                final int nSector = lstKeysA.keyAt(i);
                json.put(String.valueOf(nSector), toJsonKeys(lstKeysA.valueAt(i), lstKeysB.get(nSector)));
            }
            for (int i = 0; i < lstKeysB.size(); i++) {
                final int nSector = lstKeysB.keyAt(i);
                if (lstKeysA.get(nSector) == null)
                    json.put(String.valueOf(nSector), toJsonKeys(null, lstKeysB.valueAt(i)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    private static JSONObject toJsonKeys(byte[] keyA, byte[] keyB) throws JSONException {
        final JSONObject json = new JSONObject();
        if (keyA != null)
            json.put("keyA", NfcUtils.getHexTagId(keyA).toUpperCase(Locale.US));
        if (keyB != null)
            json.put("keyB", NfcUtils.getHexTagId(keyB).toUpperCase(Locale.US));
        return json;
    }
}
