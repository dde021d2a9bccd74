/*
 * Stand-in for the TPVV in-app payment SDK (com.lorlavan.tpvvinapplibrary): not the vendor's code.
 * Only the members this app calls. No payment is ever made through it: every payment answers
 * "unpaid" (not available). Only a test, by calling a listener itself, can deliver another answer.
 */
package com.lorlavan.tpvvinapplibrary.a.b.a;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/** Maps a request object to JSON: each public field by name, nested objects as nested JSON. */
public class a<T> {

    private final Class<T> type;

    public a(Class<T> type) {
        this.type = type;
    }

    public JSONObject do__2(T value) throws JSONException, UnsupportedEncodingException, NoSuchAlgorithmException {
        return toJson(value);
    }

    private static JSONObject toJson(Object value) throws JSONException {
        JSONObject result = new JSONObject();
        if (value == null)
            return result;
        for (Field field : value.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            Object fieldValue;
            try {
                fieldValue = field.get(value);
            } catch (IllegalAccessException e) {
                continue;
            }
            if (fieldValue == null)
                continue;
            if (fieldValue instanceof String || fieldValue instanceof Number || fieldValue instanceof Boolean)
                result.put(field.getName(), fieldValue);
            else
                result.put(field.getName(), toJson(fieldValue));
        }
        return result;
    }
}
