package xone.utils;

/**
 * A growable byte array. buffer() gives the backing array itself, so data can be read straight
 * into it and then marked valid with setLength.
 */
public class ByteArrayBuffer {
    private byte[] m_buffer;
    private int m_nLength;

    public ByteArrayBuffer(int nCapacity) {
        if (nCapacity < 0)
            throw new IllegalArgumentException("Buffer capacity may not be negative");
        m_buffer = new byte[nCapacity];
    }

    private void ensureCapacity(int nNewLength) {
        if (nNewLength > m_buffer.length) {
            byte[] newBuffer = new byte[Math.max(m_buffer.length << 1, nNewLength)];
            System.arraycopy(m_buffer, 0, newBuffer, 0, m_nLength);
            m_buffer = newBuffer;
        }
    }

    public void append(byte[] data, int nOffset, int nCount) {
        if (data == null || nCount <= 0)
            return;
        if (nOffset < 0 || nOffset + nCount > data.length)
            throw new IndexOutOfBoundsException("off: " + nOffset + " len: " + nCount + " b.length: " + data.length);
        ensureCapacity(m_nLength + nCount);
        System.arraycopy(data, nOffset, m_buffer, m_nLength, nCount);
        m_nLength += nCount;
    }

    public void append(int nByte) {
        ensureCapacity(m_nLength + 1);
        m_buffer[m_nLength++] = (byte) nByte;
    }

    public byte[] buffer() {
        return m_buffer;
    }

    public int length() {
        return m_nLength;
    }

    public void setLength(int nLength) {
        if (nLength < 0 || nLength > m_buffer.length)
            throw new IndexOutOfBoundsException("len: " + nLength + " < 0 or > buffer len: " + m_buffer.length);
        m_nLength = nLength;
    }

    public byte[] toByteArray() {
        byte[] result = new byte[m_nLength];
        System.arraycopy(m_buffer, 0, result, 0, m_nLength);
        return result;
    }
}
