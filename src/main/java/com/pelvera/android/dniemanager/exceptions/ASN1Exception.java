package com.pelvera.android.dniemanager.exceptions;

/**
 * @brief ASN.1 encoder/decoder exception class
 */
public final class ASN1Exception extends RuntimeException
{
	/**
	 * Unchecked, so callers need not declare it. The message is kept unchanged.
	 */
	public ASN1Exception(String message)
	{
		super(message);
	}
}
