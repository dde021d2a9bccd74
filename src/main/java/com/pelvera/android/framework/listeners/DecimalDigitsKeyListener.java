package com.pelvera.android.framework.listeners;

import android.text.InputType;
import android.text.method.DigitsKeyListener;

/**
 * Accepts digits, a sign and both decimal separators, so "3,5" and "3.5" can be typed whatever
 * the device locale.
 */
public class DecimalDigitsKeyListener extends DigitsKeyListener {

    private static final char[] ACCEPTED = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '+', '.', ','};

    public DecimalDigitsKeyListener() {
        super(true, true);
    }

    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
    }
}
