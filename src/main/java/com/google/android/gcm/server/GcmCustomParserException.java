/*
 * Unchecked exception that signals an error and carries only a text description for
 * RuntimeException.
 */
package com.google.android.gcm.server;

/**
 * General error.
 */
public class GcmCustomParserException extends RuntimeException
{
	private static final long serialVersionUID = 6899454469986715109L;

	public GcmCustomParserException(String errorDescription) 
	{
		super(errorDescription);
	}
}
