package com.pelvera.android.blelibrary.core.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;

/**
 * Value of a characteristic as bytes, with readers for the Bluetooth integer formats
 * (FORMAT_UINT8 = 0x11, FORMAT_UINT16 = 0x12, FORMAT_UINT32 = 0x14, FORMAT_SINT8 = 0x21,
 * FORMAT_SINT16 = 0x22, FORMAT_SINT32 = 0x24, little-endian) and UTF-8 text.
 */
public class Data {
    public static final int FORMAT_UINT8 = 0x11;
    public static final int FORMAT_UINT16 = 0x12;
    public static final int FORMAT_UINT24 = 0x13;
    public static final int FORMAT_UINT32 = 0x14;
    public static final int FORMAT_SINT8 = 0x21;
    public static final int FORMAT_SINT16 = 0x22;
    public static final int FORMAT_SINT24 = 0x23;
    public static final int FORMAT_SINT32 = 0x24;

    protected byte[] mValue;

    public Data() {
        this.mValue = null;
    }

    public Data(@Nullable final byte[] value) {
        this.mValue = value;
    }

    @Nullable
    public byte[] getValue() {
        return mValue;
    }

    public int size() {
        return mValue != null ? mValue.length : 0;
    }

    /**
     * The bytes from offset to the end decoded as UTF-8, or null when offset is past the end.
     */
    @Nullable
    public String getStringValue(final int offset) {
        if (mValue == null || offset < 0 || offset > mValue.length)
            return null;
        return new String(mValue, offset, mValue.length - offset, StandardCharsets.UTF_8);
    }

    /**
     * The value of formatType at offset, or null when it does not fit in the data.
     */
    @Nullable
    public Integer getIntValue(final int formatType, final int offset) {
        final int length = getTypeLen(formatType);
        if (mValue == null || offset < 0 || length == 0 || offset + length > mValue.length)
            return null;

        long unsigned = 0;
        for (int i = 0; i < length; i++)
            unsigned |= (long) (mValue[offset + i] & 0xFF) << (8 * i);

        if ((formatType & 0xF0) == 0x20) {
            // Sign-extend from the highest bit of the value's size.
            final int bits = 8 * length;
            if ((unsigned & (1L << (bits - 1))) != 0)
                unsigned -= 1L << bits;
        }
        return (int) unsigned;
    }

    public static int getTypeLen(final int formatType) {
        return formatType & 0xF;
    }

    @NonNull
    @Override
    public String toString() {
        if (mValue == null || mValue.length == 0)
            return "";
        final StringBuilder out = new StringBuilder(mValue.length * 3 + 2);
        out.append("(0x) ");
        for (int i = 0; i < mValue.length; i++) {
            if (i > 0)
                out.append('-');
            out.append(String.format("%02X", mValue[i] & 0xFF));
        }
        return out.toString();
    }
}
