package com.pelvera.exceptions;

/**
 * Raised by a script's FailWithMessage: the code is the severity given by the script and the
 * message is shown to the user.
 */
public class XoneFailWithMessageException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int m_nCode;

    public XoneFailWithMessageException(int nCode, String sMessage) {
        super(sMessage);
        m_nCode = nCode;
    }

    public int getCode() {
        return m_nCode;
    }
}
