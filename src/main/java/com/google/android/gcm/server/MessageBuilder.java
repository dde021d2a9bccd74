package com.google.android.gcm.server;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

// Used to build a GCM Message. Sample usage:
/**
 * <pre><code>
	Message message = new MessageBuilder()
		.addData("key1", "value1")
		.delayWhileIdle(true)
		.timeToLive(UNINSTALL_TTL)
		.build();
 * </code></pre>
 */
public final class MessageBuilder 
{
	/**
	 * Boxed types let null mean "not set", which is distinct from false or 0.
	 */
	private Boolean delayWhileIdle;
	private Boolean dryRun;
	private String collapseKey;
	private Integer timeToLive;
	private final Map<String, String> data;
	private String priority;
	private String restrictedPackageName;

	public MessageBuilder() 
	{
		// Insertion order is kept. Adding the same key twice keeps its first position with the
		// latest value.
		data = new LinkedHashMap<String, String>();
	}

	/**
	 * Sets the collapseKey property.
	 * 
	 * @param value
	 *            value to be included in the message.
	 */
	public MessageBuilder collapseKey(String value) 
	{
		collapseKey = value;
		return this;
	}

	/**
	 * Sets the delayWhileIdle property.
	 * 
	 * @param value
	 *            value to be included in the message.
	 */
	public MessageBuilder delayWhileIdle(boolean value) 
	{
		delayWhileIdle = value;
		return this;
	}

	/**
	 * Sets the time to live.
	 * 
	 * @param value
	 *            value to be included in the message.
	 */
	public MessageBuilder timeToLive(int value) 
	{
		timeToLive = value;
		return this;
	}

	/**
	 * Adds a key/value pair to the payload data.
	 * 
	 * @param key
	 *            key
	 *            
	 * @param value
	 *            value.
	 */
	public MessageBuilder addData(String key, String value) 
	{
		data.put(key, value);
		return this;
	}

	/**
	 * Sets the dryRun property.
	 * 
	 * @param value
	 *            value to be included in the message.
	 */
	public MessageBuilder dryRun(boolean value) 
	{
		dryRun = value;
		return this;
	}

	/**
	 * Sets the priority
	 *
	 * @param value
	 *            must be "high" or "normal".
	 */
	public MessageBuilder setPriority(String value) 
	{
		
		// Rejects null and "". A whitespace-only value passes here, trims to "" and fails the
		// check below.
		if (TextUtils.isEmpty(value)) {
			throw new IllegalArgumentException("Empty priority argument");
		}
		
		// Locale.US keeps lowercasing independent of the device locale, so " HIGH " becomes
		// "high".
		final String priority = value.trim().toLowerCase(Locale.US);
		
		if (priority.equals("normal") || priority.equals("high")) {
			this.priority = priority;
		}
		else {
			throw new IllegalArgumentException("Invalid priority argument value: " + priority);
		}
		
		return this;
	}

	/**
	 * Sets the restricted package name.
	 * 
	 * @param value
	 *            package name to be included in the message.
	 */
	public MessageBuilder restrictedPackageName(String value) 
	{
		restrictedPackageName = value;
		return this;
	}


	/**
	 * Creates a {@link Message} instance based on the parameters added
	 * to this builder.
	 */
	public Message build() 
	{
		return new Message(this);
	}

	// Accessors for the builder's values

	public String getCollapseKey() 
	{
		return collapseKey;
	}

	public Boolean getDelayWhileIdle() 
	{
		return delayWhileIdle;
	}

	public Map<? extends String, ? extends String> getData() 
	{
		// Returns the builder's own map, not a copy.
		return data;
	}

	public Integer getTimeToLive() 
	{
		return timeToLive;
	}

	public Boolean getDryRun() 
	{
		return dryRun;
	}
	
	public String getPriority() 
	{
		return priority;
	}
	
	public String getRestrictedPackageName() 
	{
		return restrictedPackageName;
	}
}
