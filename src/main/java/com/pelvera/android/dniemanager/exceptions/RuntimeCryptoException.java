package com.pelvera.android.dniemanager.exceptions;

/** General runtime exception for crypto errors */
class RuntimeCryptoException extends RuntimeException
{
	/**
	 * Package-private, so outside code can only refer to its public subclasses.
	 */
	RuntimeCryptoException(String message)
	{
		super(message);
	}
}
