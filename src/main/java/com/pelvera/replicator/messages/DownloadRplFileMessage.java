/*
 * Builds a device file-download request whose JSON adds type "device", the payload as Base64 text,
 * and optional offset and blocksize to the parent's fields.
 */
package com.pelvera.replicator.messages;

import android.content.Context;

import org.json.JSONObject;

import xone.utils.Base64;

public class DownloadRplFileMessage extends DeviceMessage {

	private final Long nOffset;
	private final Long nBlocksize;
	private final byte[] data;

	public DownloadRplFileMessage(Context ctx, String command, byte[] data, Long nOffset, Long nBlocksize  ) {

        super(ctx, command);
		
		this.data = data;
		this.nOffset = nOffset;
		this.nBlocksize = nBlocksize;
		
	}
	
	@Override
	public JSONObject toJsonObject() {
		
		JSONObject jd = super.toJsonObject();
		
		put( jd, "type", "device");
		put( jd, "data", Base64.encodeBytes(data));

		// Offset and blocksize are left out of the JSON when null, so callers can leave either
		// unset.
		if (nOffset != null ) {
			put( jd, "offset", nOffset);
		}

		if (nBlocksize != null ) {
			put( jd, "blocksize", nBlocksize);
		}
		
		return jd;
	}

}
