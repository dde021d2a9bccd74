package com.pelvera.db.commons;

/**
 * Database error raised by every connection type. createException keeps an existing
 * SQLException as it is and wraps any other cause.
 */
public class SQLException extends Exception {
	private static final long serialVersionUID = 1L;

	public SQLException(String sMessage) {
		super(sMessage);
	}

	public SQLException(String sMessage, Throwable cause) {
		super(sMessage, cause);
	}

	public static SQLException createException(String sMessage) {
		return new SQLException(sMessage);
	}

	public static SQLException createException(Exception e) {
		if (e instanceof SQLException) {
			return (SQLException) e;
		}
		if (e == null) {
			return new SQLException("Unknown database error");
		}
		String sMessage = e.getMessage();
		if (sMessage == null || sMessage.length() == 0) {
			sMessage = e.getClass().getName();
		}
		return new SQLException(sMessage, e);
	}
}
