package com.pelvera.android.dniemanager.data;

import com.pelvera.android.dniemanager.tools.DnieTools;

/**
 * DG2: the holder's face (tag 75). The biometric information group template 7F61 holds one or
 * more 7F60 templates whose biometric data block (5F2E, or 7F2E when encrypted) carries the
 * facial record and its image, usually JPEG 2000.
 */
public class DG2 {

    private static final byte TAG_DG2 = 0x75;
    private static final short TAG_BIOMETRIC_GROUP = (short) 0x7F61;
    private static final short TAG_BIOMETRIC_TEMPLATE = (short) 0x7F60;
    private static final short TAG_BIOMETRIC_DATA = (short) 0x5F2E;
    private static final short TAG_BIOMETRIC_DATA_ENCIPHERED = (short) 0x7F2E;

    private final byte[] rawData;
    private final byte[] imageBytes;

    public DG2(byte[] data) {
        rawData = data.clone();

        byte[] block = null;
        byte[] content = DnieTools.extractAsn1TagFromBuffer(TAG_DG2, data, 0);
        byte[] group = value(DnieTools.extractTlvFromAsn1Tag(TAG_BIOMETRIC_GROUP, content, 0));
        byte[] template = value(DnieTools.extractTlvFromAsn1Tag(TAG_BIOMETRIC_TEMPLATE, group, 0));
        if (template != null) {
            block = value(DnieTools.extractTlvFromAsn1Tag(TAG_BIOMETRIC_DATA, template, 0));
            if (block == null)
                block = value(DnieTools.extractTlvFromAsn1Tag(TAG_BIOMETRIC_DATA_ENCIPHERED, template, 0));
        }

        // Without the expected structure the whole file is searched. An image of unknown format is
        // given as the whole block, so decoding reports the format instead of a missing image.
        final byte[] source = block != null ? block : data;
        final byte[] found = ImageDataGroup.findImage(source);
        imageBytes = found != null ? found : source;
    }

    static byte[] value(byte[] tlv) {
        final int[] header = DnieTools.readTlvHeader(tlv, 0);
        if (header == null || header[1] + header[2] > tlv.length)
            return null;
        final byte[] result = new byte[header[2]];
        System.arraycopy(tlv, header[1], result, 0, header[2]);
        return result;
    }

    /** The face image (usually JPEG 2000). */
    public byte[] getImageBytes() {
        return imageBytes;
    }

    public byte[] getBytes() {
        return rawData;
    }
}
