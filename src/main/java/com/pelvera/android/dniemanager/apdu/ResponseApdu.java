package com.pelvera.android.dniemanager.apdu;

import java.util.Arrays;

/** Response APDU: response data followed by the two status bytes. */
public final class ResponseApdu {

    private final byte[] bytes;

    public ResponseApdu(byte[] response) {
        if (response == null || response.length < 2)
            throw new IllegalArgumentException("A response APDU needs at least the two status bytes");
        this.bytes = response.clone();
    }

    /** The data without the status word. */
    public byte[] getData() {
        return Arrays.copyOf(bytes, bytes.length - 2);
    }

    public StatusWord getStatusWord() {
        return new StatusWord(bytes[bytes.length - 2], bytes[bytes.length - 1]);
    }

    public boolean isOk() {
        return getStatusWord().isOk();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
