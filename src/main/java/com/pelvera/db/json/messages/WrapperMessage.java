/*
 * Builds the JSON envelope that wraps a block with an optional session id and, for mapped
 * requests, the target URL, protocol and credentials. Each constructor chooses which fields are
 * filled, and toJsonObject adds to the base message only the fields that are set.
 */
package com.pelvera.db.json.messages;

import android.text.TextUtils;

import com.pelvera.android.securelib.CryptoHelper;

import org.json.JSONObject;

public class WrapperMessage extends BaseMessage {
	private String sessionId;
	private boolean mapped;
	private String url;
	private String login;
	private String pass;
	private String block;
	private String tkey;
	private String useContent;
	
	public WrapperMessage(String block){
		this.block = block;
		this.sessionId = null;
	}
	
	public WrapperMessage(String sessionId, String block){
		this.block = block;
		this.sessionId = sessionId;
	}

	public WrapperMessage(String sessionId, String url_mapped, String server, String block){
		this(sessionId, url_mapped, server, block, null);
	}
	public WrapperMessage(String sessionId, String url_mapped, String server, String block, String useContent){
		this.block = block;
		this.sessionId = sessionId;
		// mapped is true only for a non-empty url_mapped, in which case url is url_mapped;
		// otherwise url is server, which toJsonObject never emits.
		this.mapped = !TextUtils.isEmpty(url_mapped);
		if(mapped){
			this.url = url_mapped;
		}else{
			this.url = server;
		}
		this.login = "usersecurity";
		// pass is generated once per instance, but tkey is regenerated on every toJsonObject call,
		// so two serializations share pass and differ in tkey.
		this.pass = CryptoHelper.generateRandomPassword(32);
		this.useContent = useContent;
	}
	
	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		// sid is left out when null, and useContent when null or empty.
		if(sessionId != null)
			put(json, "sid",sessionId);
		if(mapped){
			put(json, "mapped",mapped);
			put(json, "url",url);
			put(json, "protocol","json");
			put(json, "tkey",CryptoHelper.generateRandomPassword(32));
			put(json, "login",login);
			put(json, "pass",pass);
		}
		put(json, "block",block);
		
		if(!TextUtils.isEmpty(useContent))
			put(json, "useContent",useContent);
		
		return json;
	}

	@Override
	public String toJsonString() {
		return toJsonObject().toString();
	}
}
