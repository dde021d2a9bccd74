package com.jaltemex.common;

/**
 * An error of the replication engine, with one of the ReplicationErrorCodes and, where there is
 * one, a detail text beside the message.
 */
public class ReplicationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int m_nCode;

    public ReplicationException(CharSequence sMessage) {
        super(sMessage == null ? null : sMessage.toString());
        m_nCode = 0;
    }

    public ReplicationException(int nCode, Throwable cause, String sMessage) {
        super(sMessage, cause);
        m_nCode = nCode;
    }

    public ReplicationException(int nCode, String sMessage, String sDetail) {
        super(sDetail == null ? sMessage : sMessage + " " + sDetail);
        m_nCode = nCode;
    }

    public int getCode() {
        return m_nCode;
    }
}
