package com.norsarix.http.body;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A JSON object sent as UTF-8 text.
 */
public class JSONObjectBody implements AsyncHttpRequestBody {
    private final byte[] data;
    private final String sContentType;

    public JSONObjectBody(JSONObject json, String sContentType) {
        this.data = (json == null ? "null" : json.toString()).getBytes(StandardCharsets.UTF_8);
        this.sContentType = sContentType == null ? "application/json" : sContentType;
    }

    @Override
    public String getContentType() {
        return sContentType;
    }

    @Override
    public long length() {
        return data.length;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        out.write(data);
    }
}
