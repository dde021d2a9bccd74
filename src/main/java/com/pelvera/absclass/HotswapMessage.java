/*
 * Turns a message into JSON. The message carries one command string, stored under "command".
 * toJsonObject builds the JSON object. toJsonString and toJsonByteArray serialize whatever
 * toJsonObject returns, so a subclass that overrides toJsonObject changes all three outputs. The
 * static put and merge helpers build or combine JSON objects without requiring an instance.
 */
package com.pelvera.absclass;

import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HotswapMessage {

    protected String sCommand;

    /**
     * Does nothing when the target is null, the key is null or empty, or the value is null, so a
     * null command never appears as a key. Object arrays are turned into JSONArray, and
     * JSONException is rethrown unchecked.
     */
    public static void put(JSONObject json, String attr, Object value) {

        if (json == null || TextUtils.isEmpty(attr) || value == null)
            return;

        try {

            json.put(attr, value.getClass().isArray() ? toJsonArray((Object[])value) : value);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONArray toJsonArray(Object[] array) throws JSONException {

        JSONArray a = new JSONArray();

        for (int i = 0; i < array.length; i++){

            Object value = array[i];

            // Nested object arrays are converted recursively, so a two-level array becomes a
            // JSONArray of JSONArrays, each keeping its element order.
            a.put(i, value != null && value.getClass().isArray() ? toJsonArray((Object[])value) : value);

        }

        return a;
    }

    public JSONObject toJsonObject() throws JSONException {

        JSONObject json = new JSONObject();

        put(json, "command", this.sCommand);

        return json;
    }

    public String toJsonString() throws JSONException {

        return toJsonObject().toString();

    }

    public String toJsonString(boolean useIdentation) throws JSONException {

        JSONObject json = toJsonObject();

        // A true flag pretty-prints with four spaces of indentation per level; false gives the
        // compact form.
        return useIdentation ? json.toString(4) : json.toString();

    }

    public byte[] toJsonByteArray() throws JSONException, UnsupportedEncodingException {

        String json = toJsonString();

        // StandardCharsets exists only from KITKAT, so older devices look the charset up by name,
        // which is why the method declares UnsupportedEncodingException.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? json.getBytes(StandardCharsets.UTF_8) : json.getBytes("UTF-8");

    }

    /**
     * Copies every key of each non-null argument into a new object, so later objects overwrite
     * earlier ones: merging {a:1} and {a:2,b:3} gives {a:2,b:3}. A null list or no arguments
     * yields an empty object.
     */
    public static JSONObject merge(JSONObject... jTargetList) throws JSONException {

        JSONObject jTarget = new JSONObject();

        if (jTargetList == null)
            return jTarget;

        for (JSONObject jo : jTargetList) {

            if (jo == null)
                continue;

            for (Iterator<String> it = jo.keys(); it.hasNext();) {

                String key = it.next();

                jTarget.put(key, jo.get(key));

            }
        }

        return jTarget;
    }
}
