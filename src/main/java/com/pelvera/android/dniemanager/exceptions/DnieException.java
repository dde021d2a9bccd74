package com.pelvera.android.dniemanager.exceptions;

import com.pelvera.android.dniemanager.apdu.ResponseApdu;
import com.pelvera.android.dniemanager.apdu.StatusWord;
import com.pelvera.android.dniemanager.tools.DnieTools;

/** Represents an error in DNIe communications */
public final class DnieException extends RuntimeException
{
	/** Initialises a new instance of DnieException
	 *
	 * @param context Context of the error
	 * @param rapdu Response APDU whose status word is reported
	 */
	public DnieException(String context, ResponseApdu rapdu)
	{
		super(DnieTools.getStatusWordError(context, rapdu));
	}

	/**
	 * Keeps the cause, so the underlying failure stays in the stack trace.
	 */
	public DnieException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * The message comes from the status word alone, with no context text.
	 */
	public DnieException(StatusWord status)
	{
		super(DnieTools.getStatusWordError(status));
	}

	/** Initialises a new instance of DnieException
	 *
	 * @param message Detailed message
	 */
	public DnieException(String message)
	{
		super(message);
	}
}
