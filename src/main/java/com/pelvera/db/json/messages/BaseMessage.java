package com.pelvera.db.json.messages;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * A message of the secure JSON protocol. Every message carries a random id that the reply
 * repeats, so a reply can be matched with its request.
 */
public abstract class BaseMessage {
	private final String sId;

	protected BaseMessage() {
		sId = UUID.randomUUID().toString().replace("-", "");
	}

	public String getID() {
		return sId;
	}

	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		put(json, "id", sId);
		return json;
	}

	public String toJsonString() {
		return toJsonObject().toString();
	}

	/**
	 * A null json, an empty key or a null value is skipped, so absent fields are left out. Object
	 * arrays become JSON arrays.
	 */
	public static void put(JSONObject json, String key, Object value) {
		if (json == null || TextUtils.isEmpty(key) || value == null) {
			return;
		}
		try {
			if (value instanceof Object[]) {
				JSONArray array = new JSONArray();
				for (Object item : (Object[]) value) {
					array.put(item);
				}
				value = array;
			}
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
