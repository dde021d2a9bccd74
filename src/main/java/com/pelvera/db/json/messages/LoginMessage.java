package com.pelvera.db.json.messages;

import com.pelvera.android.securelib.CryptoHelper;

import org.json.JSONObject;

import xone.utils.Base64;

/**
 * Asks the server for an auth token. It carries a fresh random AES key ("ck"), with which the
 * server encrypts its reply.
 */
public class LoginMessage extends BaseMessage {
	private final String sAppName;
	private final String sSessionId;
	private final String sDeviceId;
	private final String sLogin;
	private final String sPassword;
	private final byte[] ck;

	public LoginMessage(String sAppName, String sSessionId, String sDeviceId, String sLogin, String sPassword) {
		this.sAppName = sAppName;
		this.sSessionId = sSessionId;
		this.sDeviceId = sDeviceId;
		this.sLogin = sLogin;
		this.sPassword = sPassword;
		this.ck = CryptoHelper.generateRandomByteArray(16);
	}

	/**
	 * The raw reply key.
	 */
	public byte[] getCK() {
		return ck;
	}

	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		put(json, "app", sAppName);
		put(json, "sid", sSessionId);
		put(json, "device", sDeviceId);
		put(json, "login", sLogin);
		put(json, "pass", sPassword);
		put(json, "ck", Base64.encodeBytes(ck));
		return json;
	}
}
