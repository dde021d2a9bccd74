package com.pelvera.android.dniemanager.apdu;

import java.util.Locale;

/** Two status bytes (SW1, SW2) that end every response APDU. 90 00 means success. */
public final class StatusWord {

    public static final StatusWord SW_OK = new StatusWord((byte) 0x90, (byte) 0x00);

    private final byte msb;
    private final byte lsb;

    public StatusWord(byte msb, byte lsb) {
        this.msb = msb;
        this.lsb = lsb;
    }

    public byte getMsb() {
        return msb;
    }

    public byte getLsb() {
        return lsb;
    }

    /** SW1 SW2 as one unsigned value, e.g. 0x9000. */
    public int getValue() {
        return ((msb & 0xFF) << 8) | (lsb & 0xFF);
    }

    public boolean isOk() {
        return getValue() == 0x9000;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StatusWord))
            return false;
        return ((StatusWord) o).getValue() == getValue();
    }

    @Override
    public int hashCode() {
        return getValue();
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04X", getValue());
    }
}
