package com.pelvera.db.json.messages;

import org.json.JSONObject;

/**
 * A query sent with the auth token got from a LoginMessage.
 */
public class QueryMessage extends BaseMessage {
	private final String sAppName;
	private final String sSessionId;
	private final String sToken;
	private final String sDeviceId;
	private final String sQuery;

	public QueryMessage(String sAppName, String sSessionId, String sToken, String sDeviceId, String sQuery) {
		this.sAppName = sAppName;
		this.sSessionId = sSessionId;
		this.sToken = sToken;
		this.sDeviceId = sDeviceId;
		this.sQuery = sQuery;
	}

	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		put(json, "app", sAppName);
		put(json, "sid", sSessionId);
		put(json, "token", sToken);
		put(json, "device", sDeviceId);
		put(json, "query", sQuery);
		return json;
	}
}
