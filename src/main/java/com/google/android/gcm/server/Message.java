package com.google.android.gcm.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCM message, immutable once built by a {@link MessageBuilder}. Values left unset in the builder
 * stay null and are left out of the JSON body.
 */
public final class Message
{
	private final String collapseKey;
	private final Boolean delayWhileIdle;
	private final Integer timeToLive;
	private final Boolean dryRun;
	private final String priority;
	private final String restrictedPackageName;
	private final Map<String, String> data;

	Message(MessageBuilder builder)
	{
		collapseKey = builder.getCollapseKey();
		delayWhileIdle = builder.getDelayWhileIdle();
		timeToLive = builder.getTimeToLive();
		dryRun = builder.getDryRun();
		priority = builder.getPriority();
		restrictedPackageName = builder.getRestrictedPackageName();
		// Copied, so later changes to the builder do not reach this message.
		data = Collections.unmodifiableMap(new LinkedHashMap<String, String>(builder.getData()));
	}

	public String getCollapseKey()
	{
		return collapseKey;
	}

	public Boolean isDelayWhileIdle()
	{
		return delayWhileIdle;
	}

	public Integer getTimeToLive()
	{
		return timeToLive;
	}

	public Boolean isDryRun()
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

	public Map<String, String> getData()
	{
		return data;
	}

	/**
	 * Adds the message fields to a send request body, under the names the GCM/FCM HTTP API uses.
	 */
	void putInto(JSONObject jsonRequest) throws JSONException
	{
		if (collapseKey != null)
			jsonRequest.put("collapse_key", collapseKey);
		if (timeToLive != null)
			jsonRequest.put("time_to_live", timeToLive.intValue());
		if (delayWhileIdle != null)
			jsonRequest.put("delay_while_idle", delayWhileIdle.booleanValue());
		if (dryRun != null)
			jsonRequest.put("dry_run", dryRun.booleanValue());
		if (priority != null)
			jsonRequest.put("priority", priority);
		if (restrictedPackageName != null)
			jsonRequest.put("restricted_package_name", restrictedPackageName);
		if (!data.isEmpty())
		{
			JSONObject jsonData = new JSONObject();
			for (Map.Entry<String, String> entry : data.entrySet())
				jsonData.put(entry.getKey(), entry.getValue());
			jsonRequest.put("data", jsonData);
		}
	}

	@Override
	public String toString()
	{
		JSONObject json = new JSONObject();
		try
		{
			putInto(json);
		}
		catch (JSONException e)
		{
			return "Message(" + data + ")";
		}
		return "Message(" + json + ")";
	}
}
