package com.pelvera.android.script.ble.scanrecordparser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits a raw BLE advertisement (scan record) into its AD structures. Eddystone TLM frames come
 * back as {@link EddystoneTLM}, everything else as plain {@link AdStructure}.
 */
public final class AdPayloadParser {

    private static final int AD_TYPE_SERVICE_DATA_16 = 0x16;
    private static final int EDDYSTONE_UUID = 0xFEAA;

    private static AdPayloadParser instance;

    private AdPayloadParser() {
    }

    public static synchronized AdPayloadParser getInstance() {
        if (instance == null) {
            instance = new AdPayloadParser();
        }
        return instance;
    }

    /**
     * A null record gives an empty list. Parsing stops at the first zero length byte (the padding
     * at the end of a scan record) or at a structure that runs past the end.
     */
    public List<AdStructure> parse(byte[] payload) {
        List<AdStructure> lstStructures = new ArrayList<>();

        if (payload == null) {
            return lstStructures;
        }

        int nIndex = 0;
        while (nIndex < payload.length) {
            int nLength = payload[nIndex] & 0xFF;
            if (nLength == 0 || nIndex + 1 + nLength > payload.length) {
                break;
            }

            int nType = payload[nIndex + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(payload, nIndex + 2, nIndex + 1 + nLength);
            lstStructures.add(createStructure(nType, data));

            nIndex += nLength + 1;
        }

        return lstStructures;
    }

    private static AdStructure createStructure(int nType, byte[] data) {
        if (nType == AD_TYPE_SERVICE_DATA_16 && data.length >= 3) {
            int nUuid = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
            int nFrameType = data[2] & 0xFF;

            if (nUuid == EDDYSTONE_UUID && nFrameType == EddystoneTLM.FRAME_TYPE_TLM) {
                return new EddystoneTLM(nType, data);
            }
        }

        return new AdStructure(nType, data);
    }
}
