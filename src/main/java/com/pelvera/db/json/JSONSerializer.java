package com.pelvera.db.json;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.text.SimpleDateFormat;

/**
 * Writes a data object as a JSON object: one member per field of its collection.
 */
public class JSONSerializer {
    private JSONSerializer() {
    }

    public static String getObjecttoString(IXoneObject dataObject) throws Exception {
        return getObjectAsJson(dataObject).toString();
    }

    public static JSONObject getObjectAsJson(IXoneObject dataObject) throws Exception {
        JSONObject json = new JSONObject();
        if (dataObject == null) {
            return json;
        }
        IXoneCollection coll = dataObject.getOwnerCollection();
        if (coll == null) {
            return json;
        }
        for (String sFieldName : coll.GetFields()) {
            Object value = dataObject.get(sFieldName);
            json.put(sFieldName, toJsonValue(value));
        }
        return json;
    }

    /**
     * Dates are written as "yyyy-MM-dd HH:mm:ss", binary data and unknown objects as text, and
     * null as JSON null.
     */
    private static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Calendar) {
            value = ((Calendar) value).getTime();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format((Date) value);
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof IXoneObject) {
            try {
                return getObjectAsJson((IXoneObject) value);
            } catch (Exception e) {
                return JSONObject.NULL;
            }
        }
        return value.toString();
    }
}
