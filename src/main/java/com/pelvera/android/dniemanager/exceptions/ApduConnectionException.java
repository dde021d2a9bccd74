/*
 * Unchecked exception for smartcard communication errors. SecureChannelException extends it.
 */
package com.pelvera.android.dniemanager.exceptions;

import com.pelvera.android.dniemanager.apdu.ResponseApdu;
import com.pelvera.android.dniemanager.tools.DnieTools;

/** Generic error on smartcard communications */
public class ApduConnectionException extends RuntimeException
{
	public ApduConnectionException(String message)
	{
		super(message);
	}

	/**
	 * The message comes from DnieTools.getStatusWordError, built from the context text and the
	 * response APDU.
	 */
	public ApduConnectionException(String context, ResponseApdu rapdu)
	{
		super(DnieTools.getStatusWordError(context, rapdu));
	}
}
