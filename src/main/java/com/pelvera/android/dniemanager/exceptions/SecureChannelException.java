/*
 * Unchecked exception for secure-channel errors with the smartcard, a specialisation of
 * ApduConnectionException.
 */
package com.pelvera.android.dniemanager.exceptions;

import com.pelvera.android.dniemanager.apdu.ResponseApdu;
import com.pelvera.android.dniemanager.tools.DnieTools;

/** Error in secure communications with the smartcard */
public class SecureChannelException extends ApduConnectionException
{
	public SecureChannelException(String message)
	{
		super(message);
	}

	/**
	 * Formats the status-word message here and passes it to the parent's message-only constructor.
	 * The resulting text matches the parent's own (context, rapdu) constructor.
	 */
	public SecureChannelException(String context, ResponseApdu rapdu)
	{
		super(DnieTools.getStatusWordError(context, rapdu));
	}
}
