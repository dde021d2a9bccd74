/*
 * Implements DataOutput over a wrapped stream, writing multi-byte values least significant byte
 * first, the reverse of java.io.DataOutputStream's order. Each write method forwards bytes to the
 * wrapped stream and adds their count to written, which size() reports. Fixed-width values are
 * staged in the shared 8-byte scratch array buff. writeUTF first measures the modified UTF-8
 * length, writes it as a two-byte little-endian prefix, then encodes the characters.
 */
package com.pelvera.replicator.batch;

import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LittleEndianDataOutputStream extends FilterOutputStream
        implements DataOutput {
    /**
     * Running count of bytes passed to the wrapped stream; as an int it can wrap negative after
     * 2^31 bytes.
     */
    protected int written;

    public LittleEndianDataOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void flush() throws IOException {
        super.flush();
    }

    public final int size() {
        // Once written has wrapped negative it is pinned at Integer.MAX_VALUE, so size() never
        // reports a negative count.
        if (written < 0)
            written = 0x7FFFFFFF;
        return written;
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        if (buffer == null)
            throw new NullPointerException("Write Buffer Null Pointer");
        out.write(buffer, offset, count);
        written += count;
    }

    @Override
    public void write(int oneByte) throws IOException {
        out.write(oneByte);
        written++;
    }

    @Override
    public final void writeBoolean(boolean val) throws IOException {
        out.write((val ? 1 : 0));
        written++;
    }

    @Override
    public final void writeByte(int val) throws IOException {
        out.write(val);
        written++;
    }

    @Override
    public final void writeBytes(String str) throws IOException {
        if (str.length() == 0)
            return;
        int len = str.length();
        byte[] buffer = new byte[len];
        for (int i = 0; i < str.length(); i++) {
            // The cast keeps only the low 8 bits of each char, so 'A' gives 0x41 and any char
            // above 255 loses its high byte.
            buffer[i] = (byte) str.charAt(i);
        }
        out.write(buffer);
        written += len;
    }

    @Override
    public final void writeChar(int val) throws IOException {
        // Low byte first: 'A' (0x0041) goes out as 0x41 0x00.
        buff[0] = (byte) val;
        buff[1] = (byte) (val >> 8);
        out.write(buff, 0, 2);
        written += 2;
    }

    @Override
    public final void writeChars(String str) throws IOException {
        int len = str.length() * 2;
        byte[] buffer = new byte[len];
        for (int i = 0; i < str.length(); i++) {
            // Each char takes two slots, so char i starts at index 2*i with its low byte first.
            int newVal = (i == 0 ? i : i * 2);
            buffer[newVal] = (byte) (str.charAt(i));
            buffer[newVal + 1] = (byte) (str.charAt(i) >> 8);
        }
        out.write(buffer);
        written += len;
    }

    @Override
    public final void writeDouble(double val) throws IOException {
        // The double's bit pattern goes through writeLong, giving 8 bytes, low byte first.
        writeLong(java.lang.Double.doubleToLongBits(val));
    }

    @Override
    public final void writeFloat(float val) throws IOException {
        writeInt(java.lang.Float.floatToIntBits(val));
    }

    @Override
    public final void writeLong(long val) throws IOException {
        // Example: 0x0102030405060708L goes out as 08 07 06 05 04 03 02 01.
        buff[0] = (byte) val;
        buff[1] = (byte) (val >> 8);
        buff[2] = (byte) (val >> 16);
        buff[3] = (byte) (val >> 24);
        buff[4] = (byte) (val >> 32);
        buff[5] = (byte) (val >> 40);
        buff[6] = (byte) (val >> 48);
        buff[7] = (byte) (val >> 56);
        out.write(buff, 0, 8);
        written += 8;
    }

    @Override
    public final void writeShort(int val) throws IOException {
        buff[0] = (byte) val;
        buff[1] = (byte) (val >> 8);
        out.write(buff, 0, 2);
        written += 2;
    }

    @Override
    public final void writeUTF(String str) throws IOException {
        long utfCount = countUTFBytes(str);
        // The prefix is an unsigned two-byte length, so an encoding longer than 65535 bytes is
        // rejected before anything is written.
        if (utfCount > 65535) {
            throw new UTFDataFormatException("UTF Error");
        }
        // The length prefix is little-endian as well, so readers expecting DataOutputStream's
        // order will misread it.
        writeShort((int) utfCount);
        writeUTFBytes(str, utfCount);
    }

    long countUTFBytes(String str) {
        int utfCount = 0;
        int length = str.length();
        for (int i = 0; i < length; i++) {
            int charValue = str.charAt(i);
            // Char 0 fails the first test and falls into the two-byte case, so no zero byte is
            // emitted. Chars above 2047, including surrogate halves, take three bytes each.
            if (charValue > 0 && charValue <= 127) {
                utfCount++;
            } else if (charValue <= 2047) {
                utfCount += 2;
            } else {
                utfCount += 3;
            }
        }
        return utfCount;
    }

    /**
     * count must come from countUTFBytes for the same string, since it sizes the array that the
     * loop fills exactly.
     */
    void writeUTFBytes(String str, long count) throws IOException {
        int length = str.length();
        byte[] utfBytes = new byte[(int) count];
        int utfIndex = 0;
        for (int i = 0; i < length; i++) {
            int charValue = str.charAt(i);
            if (charValue > 0 && charValue <= 127) {
                utfBytes[utfIndex++] = (byte) charValue;
            } else if (charValue <= 2047) {
                // Example: 'é' (233) gives 0xC0|3 = 0xC3, then 0x80|0x29 = 0xA9.
                utfBytes[utfIndex++] = (byte) (0xc0 | 0x1f & (charValue >> 6));
                utfBytes[utfIndex++] = (byte) (0x80 | 0x3f & charValue);
            } else {
                utfBytes[utfIndex++] = (byte) (0xe0 | 0xf & (charValue >> 12));
                utfBytes[utfIndex++] = (byte) (0x80 | 0x3f & (charValue >> 6));
                utfBytes[utfIndex++] = (byte) (0x80 | 0x3f & charValue);
            }
        }
        // Writing through write(byte[],int,int) adds the encoded length to written.
        write(utfBytes, 0, utfIndex);
    }
    @Override
    public void writeInt(int v) throws IOException {
        // The four bytes go out lowest first through writeByte, each call adding one to written.
        writeByte((byte) (v & 0xFF));
        writeByte((byte) ((v & 0xFF00) >> 8));
        writeByte((byte) ((v & 0xFF0000) >> 16));
        writeByte((byte) ((v & 0xFF000000) >> 24));
        buff[0] = (byte) (v >> 24);
        buff[1] = (byte) (v >> 16);
        buff[2] = (byte) (v >> 8);
        buff[3] = (byte) v;
        ByteBuffer.wrap(buff, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }
    /**
     * Scratch array reused by writeChar, writeShort, writeLong and writeInt; its contents hold
     * only until the next such call.
     */
    byte buff[] = new byte[8];
}
