package com.pelvera.ui.apngsupport;

/**
 * A PNG or APNG file that can not be read: bad signature, broken chunks or frames that do not
 * decode.
 */
public class PngException extends Exception {
    private static final long serialVersionUID = 1L;

    public PngException(String sMessage) {
        super(sMessage);
    }
}
