package com.google.android.gcm.server;

/**
 * Outcome of sending a message to one device: a message id on success, or an error code name such
 * as "NotRegistered". A canonical registration id tells the device's id has changed.
 */
public final class Result
{
	private final String messageId;
	private final String canonicalRegistrationId;
	private final String errorCode;

	Result(ResultBuilder builder)
	{
		messageId = builder.getMessageId();
		canonicalRegistrationId = builder.getCanonicalRegistrationId();
		errorCode = builder.getErrorCode();
	}

	public String getMessageId()
	{
		return messageId;
	}

	public String getCanonicalRegistrationId()
	{
		return canonicalRegistrationId;
	}

	/**
	 * Null when the message was accepted.
	 */
	public String getErrorCodeName()
	{
		return errorCode;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("[");
		if (messageId != null)
			sb.append(" messageId=").append(messageId);
		if (canonicalRegistrationId != null)
			sb.append(" canonicalRegistrationId=").append(canonicalRegistrationId);
		if (errorCode != null)
			sb.append(" errorCode=").append(errorCode);
		return sb.append(" ]").toString();
	}
}
