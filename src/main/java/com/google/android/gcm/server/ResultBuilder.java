package com.google.android.gcm.server;

// Used to build a GCM Result. Sample usage:
/**
 * <pre><code>
	Result result = new ResultBuilder()
		.canonicalRegistrationId("canonical_id_here")
		.messageId("message_id_here")
		.build();
 * </code></pre>
 */
public final class ResultBuilder 
{
	/**
	 * Every field starts null and stays null unless its setter is called. Repeated setter calls
	 * keep the last value.
	 */
	private String messageId;
	private String canonicalRegistrationId;
	private String errorCode;

	/**
	 * Initializes the builder.
	 */
	public ResultBuilder() {
	}

	/**
	 * Sets the canonical registration id.
	 */
	public ResultBuilder canonicalRegistrationId(String value) {
		canonicalRegistrationId = value;
		return this;
	}

	/**
	 * Sets the messageId.
	 */
	public ResultBuilder messageId(String value) {
		messageId = value;
		return this;
	}

	/**
	 * Sets the error code
	 */
	public ResultBuilder errorCode(String errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	/**
	 * Creates a {@link Result} instance based on the parameters added
	 * to this builder.
	 */
	public Result build() {
		// Each call creates a new Result from the values set at that moment.
		return new Result(this);
	}

	// Accessors for the builder's values

	public String getCanonicalRegistrationId() {
		return canonicalRegistrationId;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
