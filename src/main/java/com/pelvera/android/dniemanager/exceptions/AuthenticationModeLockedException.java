package com.pelvera.android.dniemanager.exceptions;

/** Authentication mode is locked on the smartcard */
public final class AuthenticationModeLockedException extends RuntimeException
{
	/**
	 * Carries no message, so getMessage() returns null.
	 */
	public AuthenticationModeLockedException()
	{
	}
}
