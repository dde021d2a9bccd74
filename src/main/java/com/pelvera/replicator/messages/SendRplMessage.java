/*
 * Builds a device send request whose JSON adds type "device" and the raw bytes as a Base64 string
 * to the fields from the parent message.
 */
package com.pelvera.replicator.messages;

import android.content.Context;

import org.json.JSONObject;

import xone.utils.Base64;

public class SendRplMessage extends DeviceMessage {

    private final byte[] data;

    public SendRplMessage(Context ctx, String command, byte[] data) {

        super(ctx, command);
        this.data = data;

    }

    @Override
    public JSONObject toJsonObject() {

        JSONObject jd = super.toJsonObject();

        put( jd, "type", "device");
        put( jd, "data", Base64.encodeBytes(data));

        return jd;
    }
}
