package com.jaltemex.common;

/**
 * An error of the replication engine, with one of the ReplicationErrorCodes and, where there is
 * one, a detail text beside the message.
 */
public class ReplicationException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int m_nCode;
	private final String m_sDetail;

	public ReplicationException(CharSequence sMessage) {
		super(sMessage == null ? null : sMessage.toString());
		m_nCode = ReplicationErrorCodes.RPLR_NO_ERROR;
		m_sDetail = null;
	}

	public ReplicationException(int nCode, Throwable cause, String sMessage) {
		super(sMessage, cause);
		m_nCode = nCode;
		m_sDetail = null;
	}

	public ReplicationException(int nCode, String sMessage, String sDetail) {
		super(sDetail == null ? sMessage : sMessage + " " + sDetail);
		m_nCode = nCode;
		m_sDetail = sDetail;
	}

	public int getCode() {
		return m_nCode;
	}

	public String getDetail() {
		return m_sDetail;
	}
}
