package com.pelvera.android.utils;

/**
 * Raised when the permissions a task needs were not granted; the message tells the user which.
 */
public class PermissionsException extends Exception {
	private static final long serialVersionUID = 1L;

	public PermissionsException(CharSequence sMessage) {
		super(sMessage == null ? null : sMessage.toString());
	}
}
