package com.pelvera.exceptions;

/**
 * A framework error carrying a numeric code next to its message.
 */
public class XoneGenericException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int m_nCode;

    public XoneGenericException(int nCode, String sMessage) {
        super(sMessage);
        m_nCode = nCode;
    }

    public XoneGenericException(int nCode, Throwable cause, String sMessage) {
        super(sMessage, cause);
        m_nCode = nCode;
    }

    public int getCode() {
        return m_nCode;
    }
}
