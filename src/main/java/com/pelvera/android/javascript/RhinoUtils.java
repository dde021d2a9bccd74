package com.pelvera.android.javascript;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;

/**
 * Null-safe reads and writes of script object properties. A missing object, a missing property,
 * undefined, null or a value of the wrong type give the default value instead of an exception.
 */
public class RhinoUtils {

    /**
     * Raw property value, or null when the object or the property is missing or undefined.
     */
    private static Object getValue(final NativeObject obj, final String sKey) {
        if (obj == null || sKey == null)
            return null;

        Object value = ScriptableObject.getProperty(obj, sKey);

        if (value == Scriptable.NOT_FOUND || value == null || value instanceof Undefined)
            return null;

        if (value instanceof Wrapper)
            value = ((Wrapper) value).unwrap();

        return value;
    }

    public static String SafeGetString(final NativeObject obj, final String sKey) {
        return SafeGetString(obj, sKey, null);
    }

    public static String SafeGetString(final NativeObject obj, final String sKey, final String sDefault) {
        Object value = getValue(obj, sKey);

        if (value == null)
            return sDefault;

        if (value instanceof CharSequence)
            return value.toString();

        // Numbers print as script does, so 3 gives "3" and not "3.0".
        if (value instanceof Number || value instanceof Boolean)
            return ScriptRuntime.toString(value);

        if (value instanceof Scriptable)
            return sDefault;

        return value.toString();
    }

    public static Function SafeGetFunction(final NativeObject obj, final String sKey) {
        return SafeGetFunction(obj, sKey, null);
    }

    public static Function SafeGetFunction(final NativeObject obj, final String sKey, final Function fDefault) {
        Object value = getValue(obj, sKey);

        if (value instanceof Function)
            return (Function) value;

        return fDefault;
    }

    public static double SafeGetDouble(final NativeObject obj, final String sKey, final double nDefault) {
        Object value = getValue(obj, sKey);

        if (value instanceof Number)
            return ((Number) value).doubleValue();

        if (value instanceof CharSequence) {
            try {
                return Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return nDefault;
            }
        }

        return nDefault;
    }

    /**
     * Throws when the property is missing or is not a number.
     */
    public static double UnsafeGetDouble(final NativeObject obj, final String sKey) {
        Object value = getValue(obj, sKey);

        if (value == null)
            throw new IllegalArgumentException("Property " + sKey + " not found");

        if (value instanceof Number)
            return ((Number) value).doubleValue();

        return Double.parseDouble(value.toString().trim());
    }

    public static float SafeGetFloat(final NativeObject obj, final String sKey, final float nDefault) {
        return (float) SafeGetDouble(obj, sKey, nDefault);
    }

    /**
     * Boxed form: a missing value gives fDefault, which may be null.
     */
    public static Float SafeGetFloat(final NativeObject obj, final String sKey, final Float fDefault) {
        Object value = getValue(obj, sKey);

        if (value instanceof Number || value instanceof CharSequence)
            return SafeGetFloat(obj, sKey, fDefault == null ? 0f : fDefault.floatValue());

        return fDefault;
    }

    /**
     * Accepts a script Date, a Java Date or Calendar, or milliseconds since the epoch.
     */
    public static Calendar SafeGetCalendar(final NativeObject obj, final String sKey, final Calendar oDefault) {
        Object value = getValue(obj, sKey);
        Calendar calendar;

        if (value instanceof Calendar)
            return (Calendar) value;

        if (value instanceof Scriptable && "Date".equals(((Scriptable) value).getClassName()))
            return TypeConverter.toJavaCalendar((Scriptable) value);

        if (value instanceof Date) {
            calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            return calendar;
        }

        if (value instanceof Number) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(((Number) value).longValue());
            return calendar;
        }

        return oDefault;
    }

    /**
     * The data object stored in the property, or null when it holds something else.
     */
    public static IXoneObject SafeGetDataObject(final NativeObject obj, final String sKey) {
        Object value = getValue(obj, sKey);

        if (value instanceof IXoneObject)
            return (IXoneObject) value;

        return null;
    }

    public static int SafeGetInt(final NativeObject obj, final String sKey) {
        return SafeGetInt(obj, sKey, 0);
    }

    /**
     * Fractions are truncated: 2.9 gives 2.
     */
    public static int SafeGetInt(final NativeObject obj, final String sKey, final int nDefault) {
        Object value = getValue(obj, sKey);

        if (value instanceof Number)
            return ((Number) value).intValue();

        if (value instanceof CharSequence) {
            try {
                return (int) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return nDefault;
            }
        }

        return nDefault;
    }

    public static long SafeGetLong(final NativeObject obj, final String sKey, final long nDefault) {
        Object value = getValue(obj, sKey);

        if (value instanceof Number)
            return ((Number) value).longValue();

        if (value instanceof CharSequence) {
            try {
                return (long) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return nDefault;
            }
        }

        return nDefault;
    }

    /**
     * Text is true only for "true" in any case. A number is true when it is not zero.
     */
    public static boolean SafeGetBoolean(final NativeObject obj, final String sKey, final boolean bDefault) {
        Object value = getValue(obj, sKey);

        if (value instanceof Boolean)
            return (Boolean) value;

        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;

        if (value instanceof CharSequence) {
            String sValue = value.toString().trim();
            if (TextUtils.isEmpty(sValue))
                return bDefault;
            return Boolean.parseBoolean(sValue);
        }

        return bDefault;
    }

    /**
     * The value is returned as is, except that Java objects are unwrapped and script strings
     * become String.
     */
    @SuppressWarnings("unchecked")
    public static <T> T SafeGetObject(final NativeObject obj, final String sKey, final T oDefault) {
        Object value = getValue(obj, sKey);

        if (value == null)
            return oDefault;

        if (value instanceof CharSequence && !(value instanceof String))
            value = value.toString();

        return (T) value;
    }

    public static NativeObject SafeGetNativeObject(final NativeObject obj, final String sKey) {
        return SafeGetNativeObject(obj, sKey, null);
    }

    public static NativeObject SafeGetNativeObject(final NativeObject obj, final String sKey, final NativeObject oDefault) {
        Object value = getValue(obj, sKey);

        if (value instanceof NativeObject)
            return (NativeObject) value;

        return oDefault;
    }

    public static NativeArray SafeGetNativeArray(final NativeObject obj, final String sKey, final NativeArray oDefault) {
        Object value = getValue(obj, sKey);

        if (value instanceof NativeArray)
            return (NativeArray) value;

        return oDefault;
    }

    public static int[] SafeGetIntArray(final NativeObject obj, final String sKey, final int[] oDefault) {
        Object value = getValue(obj, sKey);

        if (value instanceof int[])
            return (int[]) value;

        if (value instanceof NativeArray)
            return TypeConverter.toJavaIntArray((NativeArray) value);

        return oDefault;
    }

    /**
     * Every element is turned into text; null elements stay null.
     */
    public static String[] SafeGetStringArray(final NativeObject obj, final String sKey, final String[] oDefault) {
        Object value = getValue(obj, sKey);

        if (value instanceof String[])
            return (String[]) value;

        if (!(value instanceof NativeArray))
            return oDefault;

        NativeArray array = (NativeArray) value;
        String[] arValues = new String[(int) array.getLength()];

        for (int i = 0; i < arValues.length; i++) {
            Object item = array.get(i);
            if (item instanceof Wrapper)
                item = ((Wrapper) item).unwrap();
            arValues[i] = (item == null || item instanceof Undefined) ? null : ScriptRuntime.toString(item);
        }

        return arValues;
    }

    /**
     * Accepts typed arrays, arrays of numbers (each truncated to a byte) and text (as UTF-8).
     */
    public static byte[] SafeGetByteArray(final NativeObject obj, final String sKey, final byte[] oDefault) {
        Object value = getValue(obj, sKey);

        if (value instanceof byte[])
            return (byte[]) value;

        if (value instanceof NativeArrayBufferView)
            return TypeConverter.toJava((NativeArrayBufferView) value);

        if (value instanceof NativeArray) {
            NativeArray array = (NativeArray) value;
            byte[] arData = new byte[(int) array.getLength()];

            for (int i = 0; i < arData.length; i++) {
                Object item = array.get(i);
                arData[i] = item instanceof Number ? ((Number) item).byteValue() : 0;
            }

            return arData;
        }

        if (value instanceof CharSequence)
            return value.toString().getBytes(StandardCharsets.UTF_8);

        return oDefault;
    }

    /**
     * A nested script object is copied into a new Bundle, converting each value as a script
     * Bundle object does.
     */
    public static Bundle SafeGetNativeObjectAsBundle(final NativeObject obj, final String sKey, final Bundle oDefault) {
        Object value = getValue(obj, sKey);

        if (value instanceof Bundle)
            return (Bundle) value;

        if (value instanceof ScriptBundleWrapper)
            return ((ScriptBundleWrapper) value).getBundle();

        if (!(value instanceof NativeObject))
            return oDefault;

        return toBundle((NativeObject) value);
    }

    public static Bundle toBundle(final NativeObject source) {
        ScriptBundleWrapper wrapper = new ScriptBundleWrapper(new Bundle());

        if (source == null)
            return wrapper.getBundle();

        for (Object id : source.getIds()) {
            Object item = source.get(id);
            if (item instanceof Wrapper)
                item = ((Wrapper) item).unwrap();
            wrapper.put(String.valueOf(id), wrapper, item);
        }

        return wrapper.getBundle();
    }

    public static File SafeGetFile(final IXoneAndroidApp app, final NativeObject obj, final String sKey) {
        return SafeGetFile(app, obj, sKey, null);
    }

    /**
     * A relative path is resolved against the app's execution path.
     */
    public static File SafeGetFile(final IXoneAndroidApp app, final NativeObject obj, final String sKey, final File fDefault) {
        String sPath = SafeGetString(obj, sKey, null);

        if (TextUtils.isEmpty(sPath))
            return fDefault;

        if (app == null)
            return new File(sPath);

        String sAbsolutePath = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sPath, false, 1);

        if (TextUtils.isEmpty(sAbsolutePath))
            return fDefault;

        return new File(sAbsolutePath);
    }

    /**
     * Icons are also looked up in the default icon directories of the app.
     */
    public static File SafeGetIconFile(final android.content.Context context, final NativeObject obj, final String sKey, final File fDefault) {
        String sPath = SafeGetString(obj, sKey, null);

        if (TextUtils.isEmpty(sPath))
            return fDefault;

        File file = new File(sPath);

        if (file.isAbsolute() && file.exists())
            return file;

        if (!(context instanceof IXoneAndroidApp))
            return file.exists() ? file : fDefault;

        IXoneAndroidApp app = (IXoneAndroidApp) context;
        File iconFile = Utils.getFileFromAllDirectories(app.getAppName(), app.getExecutionPath(), sPath, true);

        if (iconFile == null)
            return fDefault;

        return iconFile;
    }

    public static void SafePutString(final NativeObject obj, final String sKey, final String sValue) {
        SafePutObject(obj, sKey, sValue);
    }

    /**
     * An empty value is replaced by sDefault.
     */
    public static void SafePutString(final NativeObject obj, final String sKey, final String sValue, final String sDefault) {
        SafePutObject(obj, sKey, TextUtils.isEmpty(sValue) ? sDefault : sValue);
    }

    public static void SafePutDouble(final NativeObject obj, final String sKey, final double nValue) {
        SafePutObject(obj, sKey, nValue);
    }

    public static void SafePutInteger(final NativeObject obj, final String sKey, final int nValue) {
        SafePutObject(obj, sKey, nValue);
    }

    public static void SafePutLong(final NativeObject obj, final String sKey, final long nValue) {
        SafePutObject(obj, sKey, nValue);
    }

    public static void SafePutBoolean(final NativeObject obj, final String sKey, final boolean bValue) {
        SafePutObject(obj, sKey, bValue);
    }

    /**
     * Stores a script Date built from milliseconds since the epoch.
     */
    public static void SafePutDate(final NativeObject obj, final String sKey, final long nTimeInMillis) {
        if (obj == null || sKey == null)
            return;

        boolean bEntered = Context.getCurrentContext() == null;
        if (bEntered)
            ContextFactory.getGlobal().enterContext();

        try {
            SafePutObject(obj, sKey, TypeConverter.toJavascriptDate(nTimeInMillis));
        } finally {
            if (bEntered)
                Context.exit();
        }
    }

    public static void SafePutObject(final NativeObject obj, final String sKey, final Object value) {
        if (obj == null || sKey == null)
            return;

        ScriptableObject.putProperty(obj, sKey, value);
    }

    public static String toJson(final Object obj) {
        return toJson(obj, false);
    }

    /**
     * Serialises as JSON.stringify does. bIndent adds two spaces of indentation per level.
     */
    public static String toJson(final Object obj, final boolean bIndent) {
        if (obj == null)
            return null;

        Context cx = Context.getCurrentContext();
        boolean bEntered = cx == null;
        if (bEntered)
            cx = ContextFactory.getGlobal().enterContext();

        try {
            Scriptable scope = XOneJavascript.getGlobalScope();
            if (scope == null)
                scope = cx.initStandardObjects();

            Object result = NativeJSON.stringify(cx, scope, obj, null, bIndent ? 2 : null);
            if (result == null || result instanceof Undefined)
                return null;
            return result.toString();
        } finally {
            if (bEntered)
                Context.exit();
        }
    }

    public static JSONObject toJsonObject(final NativeObject obj) throws JSONException {
        return toJsonObject(obj, false);
    }

    public static JSONObject toJsonObject(final NativeObject obj, final boolean bIndent) throws JSONException {
        String sJson = toJson(obj, bIndent);

        if (TextUtils.isEmpty(sJson))
            return new JSONObject();

        return new JSONObject(sJson);
    }

    /**
     * Each property becomes an intent extra of the matching type. The "action" property, when
     * present, becomes the intent action.
     */
    public static Intent toIntent(final NativeObject obj) {
        Intent intent = new Intent();

        if (obj == null)
            return intent;

        for (Object id : obj.getIds()) {
            String sKey = String.valueOf(id);
            Object value = getValue(obj, sKey);

            if (value == null)
                continue;

            if (sKey.equals("action") && value instanceof CharSequence) {
                intent.setAction(value.toString());
            } else if (value instanceof CharSequence) {
                intent.putExtra(sKey, value.toString());
            } else if (value instanceof Boolean) {
                intent.putExtra(sKey, (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(sKey, (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(sKey, (Long) value);
            } else if (value instanceof Number) {
                intent.putExtra(sKey, ((Number) value).doubleValue());
            } else if (value instanceof ScriptBundleWrapper) {
                intent.putExtra(sKey, ((ScriptBundleWrapper) value).getBundle());
            } else if (value instanceof Bundle) {
                intent.putExtra(sKey, (Bundle) value);
            } else if (value instanceof NativeObject) {
                intent.putExtra(sKey, SafeGetNativeObjectAsBundle(obj, sKey, null));
            } else if (value instanceof NativeArray) {
                intent.putExtra(sKey, SafeGetStringArray(obj, sKey, null));
            } else if (value instanceof byte[]) {
                intent.putExtra(sKey, (byte[]) value);
            } else if (value instanceof java.io.Serializable) {
                intent.putExtra(sKey, (java.io.Serializable) value);
            }
        }

        return intent;
    }
}
