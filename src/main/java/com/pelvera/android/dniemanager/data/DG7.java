package com.pelvera.android.dniemanager.data;

import com.pelvera.android.dniemanager.tools.DnieTools;

/**
 * DG7: the holder's displayed signature (tag 67), image in 5F43.
 */
public class DG7 {

    private static final byte TAG_DG7 = 0x67;
    private static final short TAG_DISPLAYED_SIGNATURE = (short) 0x5F43;

    private final byte[] rawData;
    private final byte[] imageBytes;

    public DG7(byte[] data) {
        rawData = data.clone();

        final byte[] content = DnieTools.extractAsn1TagFromBuffer(TAG_DG7, data, 0);
        byte[] image = null;
        if (content != null) {
            // The number of images (tag 02) may come before the images.
            int nOffset = 0;
            final int[] first = DnieTools.readTlvHeader(content, 0);
            if (first != null && first[0] == 0x02)
                nOffset = first[1] + first[2];
            image = DG2.value(DnieTools.extractTlvFromAsn1Tag(TAG_DISPLAYED_SIGNATURE, content, nOffset));
        }

        final byte[] source = image != null ? image : data;
        final byte[] found = ImageDataGroup.findImage(source);
        imageBytes = found != null ? found : source;
    }

    /** The signature image. */
    public byte[] getImageBytes() {
        return imageBytes;
    }

    public byte[] getBytes() {
        return rawData;
    }
}
