package com.pelvera.android.blelibrary.core.data;

import androidx.annotation.Nullable;

/**
 * Data that can be filled before a write. Setting an integer past the end grows the value.
 */
public class MutableData extends Data {

    public MutableData() {
        super(new byte[0]);
    }

    public MutableData(@Nullable final byte[] data) {
        super(data);
    }

    public boolean setValue(@Nullable final byte[] value) {
        mValue = value;
        return true;
    }

    /**
     * Stores value in formatType, little-endian, at offset. Returns false for an unknown format or
     * a negative offset.
     */
    public boolean setValue(int value, final int formatType, final int offset) {
        final int length = getTypeLen(formatType);
        if (offset < 0 || length == 0 || length > 4)
            return false;

        final int required = offset + length;
        if (mValue == null) {
            mValue = new byte[required];
        } else if (mValue.length < required) {
            final byte[] grown = new byte[required];
            System.arraycopy(mValue, 0, grown, 0, mValue.length);
            mValue = grown;
        }

        for (int i = 0; i < length; i++)
            mValue[offset + i] = (byte) ((value >> (8 * i)) & 0xFF);
        return true;
    }
}
