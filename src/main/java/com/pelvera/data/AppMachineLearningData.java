package com.pelvera.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The machine learning description of an application, read from its JSON file. Model files named
 * in it are relative to the application path.
 */
public class AppMachineLearningData {
    private final JSONObject jsonData;
    private final String sAppPath;

    public AppMachineLearningData(InputStream stream, String sAppPath) throws IOException, JSONException {
        this.sAppPath = sAppPath;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int nRead;
        while ((nRead = stream.read(buffer)) != -1) {
            os.write(buffer, 0, nRead);
        }
        String sJson = new String(os.toByteArray(), StandardCharsets.UTF_8).trim();
        jsonData = sJson.length() == 0 ? new JSONObject() : new JSONObject(sJson);
    }

    public JSONObject getData() {
        return jsonData;
    }

    public String getAppPath() {
        return sAppPath;
    }
}
