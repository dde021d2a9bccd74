package xone.utils;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * JSON access that never throws: a missing key, a null object or a value of another type gives
 * the default, and puts that fail are skipped.
 */
public class JsonUtils {

    public static String SafeGetString(JSONObject json, String sKey) {
        return SafeGetString(json, sKey, "");
    }

    /**
     * The value under sKey as text. A missing key or a JSON null gives sDefault.
     */
    public static String SafeGetString(JSONObject json, String sKey, String sDefault) {
        if (json == null || sKey == null || !json.has(sKey) || json.isNull(sKey))
            return sDefault;
        Object value = json.opt(sKey);
        return value == null ? sDefault : value.toString();
    }

    public static boolean SafeGetBoolean(JSONObject json, String sKey, boolean bDefault) {
        if (json == null || sKey == null || json.isNull(sKey))
            return bDefault;
        Object value = json.opt(sKey);
        if (value instanceof Boolean)
            return (Boolean) value;
        return NumberUtils.SafeToBool(value, bDefault);
    }

    public static int SafeGetInt(JSONObject json, String sKey, int nDefault) {
        if (json == null || sKey == null || json.isNull(sKey))
            return nDefault;
        return NumberUtils.SafeToInt(json.opt(sKey), nDefault);
    }

    public static long SafeGetLong(JSONObject json, String sKey) {
        return SafeGetLong(json, sKey, 0L);
    }

    public static long SafeGetLong(JSONObject json, String sKey, long lDefault) {
        if (json == null || sKey == null || json.isNull(sKey))
            return lDefault;
        return NumberUtils.SafeToLong(json.opt(sKey), lDefault);
    }

    public static double SafeGetDouble(JSONObject json, String sKey, double dDefault) {
        if (json == null || sKey == null || json.isNull(sKey))
            return dDefault;
        return NumberUtils.SafeToDouble(json.opt(sKey), dDefault);
    }

    public static JSONObject SafeGetJsonObject(JSONObject json, String sKey) {
        return SafeGetJsonObject(json, sKey, null);
    }

    /**
     * The object under sKey; text holding a JSON object is parsed. Anything else gives jsonDefault.
     */
    public static JSONObject SafeGetJsonObject(JSONObject json, String sKey, JSONObject jsonDefault) {
        if (json == null || sKey == null)
            return jsonDefault;
        Object value = json.opt(sKey);
        if (value instanceof JSONObject)
            return (JSONObject) value;
        if (value instanceof String) {
            JSONObject parsed = SafeNewJsonObject((String) value);
            if (parsed != null)
                return parsed;
        }
        return jsonDefault;
    }

    /**
     * The array under sKey; text holding a JSON array is parsed. Anything else gives jsonDefault.
     */
    public static JSONArray SafeGetJsonArray(JSONObject json, String sKey, JSONArray jsonDefault) {
        if (json == null || sKey == null)
            return jsonDefault;
        Object value = json.opt(sKey);
        if (value instanceof JSONArray)
            return (JSONArray) value;
        if (value instanceof String) {
            JSONArray parsed = SafeNewJsonArray((String) value);
            if (parsed != null)
                return parsed;
        }
        return jsonDefault;
    }

    /**
     * The array under sKey as texts (JSON nulls give null entries). A missing key or a value that
     * is not an array gives sDefault.
     */
    public static String[] SafeGetStringArray(JSONObject json, String sKey, String[] sDefault) {
        JSONArray array = SafeGetJsonArray(json, sKey, null);
        if (array == null)
            return sDefault;
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++)
            result[i] = array.isNull(i) ? null : array.opt(i).toString();
        return result;
    }

    /**
     * The Base64 text under sKey, decoded. A missing key or bad Base64 gives null.
     */
    public static byte[] SafeGetByteArray(JSONObject json, String sKey) {
        String sValue = SafeGetString(json, sKey, null);
        if (sValue == null)
            return null;
        try {
            return Base64.decode(sValue);
        } catch (IOException e) {
            return null;
        }
    }

    public static Object SafeGetObject(JSONArray array, int nIndex) {
        if (array == null || nIndex < 0 || nIndex >= array.length() || array.isNull(nIndex))
            return null;
        return array.opt(nIndex);
    }

    /**
     * true when sKey holds a value of the given class.
     */
    public static boolean IsInstance(JSONObject json, String sKey, Class<?> cls) {
        if (json == null || sKey == null || cls == null)
            return false;
        return cls.isInstance(json.opt(sKey));
    }

    public static JSONObject SafeNewJsonObject(String sJson) {
        if (StringUtils.IsEmptyString(sJson))
            return null;
        try {
            return new JSONObject(sJson);
        } catch (JSONException e) {
            return null;
        }
    }

    public static JSONArray SafeNewJsonArray(String sJson) {
        if (StringUtils.IsEmptyString(sJson))
            return null;
        try {
            return new JSONArray(sJson);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void SafePutString(JSONObject json, String sKey, CharSequence value) {
        safePut(json, sKey, value == null ? null : value.toString());
    }

    public static void SafePutBoolean(JSONObject json, String sKey, boolean bValue) {
        safePut(json, sKey, bValue);
    }

    public static void SafePutInt(JSONObject json, String sKey, int nValue) {
        safePut(json, sKey, nValue);
    }

    public static void SafePutJsonObject(JSONObject json, String sKey, JSONObject value) {
        safePut(json, sKey, value);
    }

    public static void SafePutJsonArray(JSONObject json, String sKey, JSONArray value) {
        safePut(json, sKey, value);
    }

    /**
     * Appends value to the array.
     */
    public static void SafePutJsonObject(JSONArray array, JSONObject value) {
        if (array == null)
            return;
        array.put(value);
    }

    private static void safePut(JSONObject json, String sKey, Object value) {
        if (json == null || sKey == null)
            return;
        try {
            json.put(sKey, value);
        } catch (JSONException e) {
            // a bad key or a non-finite number is left out
        }
    }

    public static JSONObject fromBundle(Bundle bundle) {
        JSONObject json = new JSONObject();
        fromBundle(json, bundle);
        return json;
    }

    /**
     * Copies every entry of the bundle into json: nested bundles become objects, arrays and
     * collections become arrays, other values are wrapped as JSONObject.wrap does.
     */
    public static void fromBundle(JSONObject json, Bundle bundle) {
        if (json == null || bundle == null)
            return;
        for (String sKey : bundle.keySet()) {
            safePut(json, sKey, toJsonValue(bundle.get(sKey)));
        }
    }

    private static Object toJsonValue(Object value) {
        if (value == null)
            return JSONObject.NULL;
        if (value instanceof Bundle)
            return fromBundle((Bundle) value);
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value)
                array.put(toJsonValue(item));
            return array;
        }
        if (value.getClass().isArray() && !(value instanceof byte[])) {
            JSONArray array = new JSONArray();
            int nLength = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < nLength; i++)
                array.put(toJsonValue(java.lang.reflect.Array.get(value, i)));
            return array;
        }
        if (value instanceof byte[])
            return Base64.encodeBytes((byte[]) value);
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                safePut(json, String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            return json;
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped == null ? value.toString() : wrapped;
    }
}
