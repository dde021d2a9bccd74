/*
 * Unchecked exception for data-length errors, based on RuntimeCryptoException.
 */
package com.pelvera.android.dniemanager.exceptions;

/** Data length exception */
public class DataLengthException extends RuntimeCryptoException
{
	public DataLengthException(String message)
	{
		super(message);
	}
}
