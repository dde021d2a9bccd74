package com.jaltemex.common;

import java.io.IOException;
import java.io.InputStream;

public class LittleEndianDataInputStream extends InputStream
{
    private final InputStream m_source;

    /**
     * @param source The data source.
     */
    public LittleEndianDataInputStream(InputStream source)
    {
        m_source = source;
    }

    /**
     * @return The value read.
     * @throws IOException
     * @see InputStream#read()
     */
    public byte readByte() throws IOException
    {
        // End of stream (-1) becomes (byte) 0xFF, so it reads the same as a real 0xFF byte.
        return (byte) read();
    }

    /**
     * @return The value read.
     * @throws IOException
     */
    public int readInt() throws IOException
    {
        // Low byte comes first: bytes 01 02 03 04 give 0x04030201. The last byte is left unmasked,
        // so its sign fills the top bits.
        return readByte() & 0xFF | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | readByte() << 24;
    }

    /**
     * @return The value read.
     * @throws IOException
     * @see InputStream#read()
     */
    @Override
    public int read() throws IOException
    {
        return m_source.read();
    }
}
