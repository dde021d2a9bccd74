package com.jaltemex.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects values in memory with the low byte first, the counterpart of
 * LittleEndianDataInputStream.
 */
public class LittleEndianDataOutputStream extends ByteArrayOutputStream
{
    public LittleEndianDataOutputStream()
    {
        super();
    }

    public void writeInt(int nValue) throws IOException
    {
        write(nValue & 0xFF);
        write((nValue >> 8) & 0xFF);
        write((nValue >> 16) & 0xFF);
        write((nValue >> 24) & 0xFF);
    }
}
