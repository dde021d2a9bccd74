/*
 * Base for JSON request messages. Each instance gets a new transaction id when it is constructed.
 * Subclasses extend toJsonObject by calling it first and then adding their own keys through the
 * static put helpers, which skip null targets, empty keys and null values.
 */
package com.pelvera.replicator.messages;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

public abstract class BaseMessage {

	public final static String TRANSACID_TAG =  "transacid";
	public final static String COMMAND_TAG = "cmd";
	protected String sCommand;
	
	private final String sTransacid;

	public BaseMessage( String sCommand ) {
		
		this.sCommand = sCommand;
		this.sTransacid = generateTransacID();

	}

	public static void put( JSONObject jd, Bundle values) {
		JsonUtils.fromBundle(jd, values);
	}

	public static void put( JSONObject jd, String key, Object value) {

		if ((jd == null) || ( TextUtils.isEmpty( key)) || ( value == null )) return;

		try {
			
			// Object arrays, including nested ones, are turned into JSONArray by toJsonArray; any
			// other value is stored as given.
			jd.put(key, ( value.getClass().isArray())? toJsonArray( (Object []) value) : value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private static JSONArray toJsonArray(Object []values) throws JSONException
	{
		JSONArray ja = new JSONArray();
		for ( int nPos = 0 ; nPos < values.length ; nPos++ ) {
			
			Object v = values[nPos];
			ja.put( nPos, ( v.getClass().isArray())? toJsonArray( (Object [])v) : v);
		}
		
		return ja;
		
	}

	public JSONObject toJsonObject() {

		JSONObject jObject = new JSONObject();
		
		// Both cmd and transacid are written only when the command is non-empty, so an empty
		// command yields an empty object.
		if (!TextUtils.isEmpty(sCommand)) {
			put(jObject, COMMAND_TAG, sCommand);
		}

		if (!TextUtils.isEmpty(sCommand)) {
			put(jObject, TRANSACID_TAG, sTransacid);
		}
		
		return jObject;
	}

	private String generateTransacID() {
		// Replaces the dashes of a random UUID with underscores, leaving a 36-character id.
		return UUID.randomUUID().toString().replaceAll("-", "_");
	}

	public String getTransacid() {
		return sTransacid;
	}

}
