package com.norsarix;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Bytes received in pieces, kept in arrival order.
 */
public class ByteBufferList {
    private ByteArrayOutputStream data = new ByteArrayOutputStream();

    public ByteBufferList() {
    }

    public ByteBufferList(byte[] bytes) {
        add(bytes, 0, bytes == null ? 0 : bytes.length);
    }

    public ByteBufferList(ByteBuffer buffer) {
        if (buffer != null) {
            final ByteBuffer copy = buffer.duplicate();
            final byte[] bytes = new byte[copy.remaining()];
            copy.get(bytes);
            add(bytes, 0, bytes.length);
        }
    }

    public void add(byte[] bytes, int nOffset, int nCount) {
        if (bytes != null && nCount > 0)
            data.write(bytes, nOffset, nCount);
    }

    /**
     * All the bytes as one array; the list is left empty.
     */
    public byte[] getAllByteArray() {
        final byte[] bytes = data.toByteArray();
        data.reset();
        return bytes;
    }

    /**
     * Drops the bytes held.
     */
    public void recycle() {
        data = new ByteArrayOutputStream();
    }
}
