package com.pelvera.android.dniemanager.data;

/**
 * Finds the image inside a biometric or displayed image data block by its signature: a JPEG 2000
 * file (JP2 signature box) or codestream, or a JPEG.
 */
final class ImageDataGroup {

    private static final byte[] JP2_SIGNATURE = { 0x00, 0x00, 0x00, 0x0C, 0x6A, 0x50, 0x20, 0x20, 0x0D, 0x0A, (byte) 0x87, 0x0A };
    private static final byte[] J2K_CODESTREAM = { (byte) 0xFF, 0x4F, (byte) 0xFF, 0x51 };
    private static final byte[] JPEG_SOI = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF };

    private ImageDataGroup() {
    }

    static byte[] findImage(byte[] data) {
        if (data == null)
            return null;
        int nStart = indexOf(data, JP2_SIGNATURE);
        if (nStart < 0)
            nStart = indexOf(data, J2K_CODESTREAM);
        if (nStart < 0)
            nStart = indexOf(data, JPEG_SOI);
        if (nStart < 0)
            return null;
        final byte[] image = new byte[data.length - nStart];
        System.arraycopy(data, nStart, image, 0, image.length);
        return image;
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }
}
