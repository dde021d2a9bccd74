/*
 * Converts values between Java and Rhino JavaScript in both directions through static overloads.
 * The toJavascript(Object) and toJava(Object) entry points test the runtime type and forward to a
 * matching overload, and return anything they do not match unchanged. Collections, maps, bundles
 * and JSON become NativeArray or NativeObject, Dates and Calendars become script Date objects, and
 * primitive arrays are boxed element by element. The reverse direction unwraps Java objects, turns
 * script Dates into Date, and turns arrays into Java arrays, typed primitive arrays, vectors or
 * lists. The class holds no state, but the Date builders need a Context already entered on the
 * calling thread.
 */
package com.pelvera.android.javascript;

import android.os.Bundle;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Symbol;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import xone.utils.JsonUtils;

public class TypeConverter {

    /**
     * Calendar is tested before Date and List before the array test, and the first match wins. The
     * overload is chosen by runtime type, so a byte[] passed as Object takes the primitive path
     * and becomes a NativeArray of Byte values, not the NativeInt8Array that the byte[] overload
     * builds when the static type is byte[]. Only the outer value is converted: list, set, map and
     * array elements stay as they are.
     */
    @SuppressWarnings("unchecked")
    public static <T> T toJavascript(Object javaType) {
        if (javaType == null) return null;
        if (javaType instanceof  Calendar) {
            return (T) toJavascript((Calendar) javaType);
        }
        else if (javaType instanceof  Date) {
            return (T) toJavascript((Date) javaType);
        }
        else if (javaType instanceof List) {
            return (T) toJavascript((List)javaType);
        }
        else if (javaType.getClass().isArray()) {
            Class<?> clsType = javaType.getClass().getComponentType();
            if (clsType != null && clsType.isPrimitive()) {
                return (T) toJavascriptFromPrimitiveArray(javaType);
            }
            else {
                // An object array such as String[] {"a", "b"} is wrapped as a two-element
                // NativeArray.
                return (T) new NativeArray((Object[])javaType);
            }
        }
        else if (javaType instanceof JSONObject) {
            return (T) toJavascript((JSONObject)javaType);
        }
        else if (javaType instanceof Set) {
            return (T) toJavascript((Set)javaType);
        }
        else if (javaType instanceof Map) {
            return (T) toJavascript((Map)javaType);
        }
        else {
            // Strings, numbers, Bundles, JSONArrays and every other unmatched type come back as
            // given.
            return (T) javaType;
        }
    }

    /**
     * Builds an Int8 typed view of the same length and writes each byte by index. Null input gives
     * null here, whereas toJavascriptUnsafe throws.
     */
    public static NativeInt8Array toJavascript(byte[] buffer) {
        if (buffer == null) return null;
        NativeInt8Array data = new NativeInt8Array(buffer.length);

        for (int i = 0;i < buffer.length;++i)
            ScriptableObject.putProperty(data, i, buffer[i]);
        return data;
    }

    public static NativeInt8Array toJavascriptUnsafe(byte[] buffer) {
        if (buffer == null) throw new IllegalArgumentException("buffer == null");
        NativeInt8Array data = new NativeInt8Array(buffer.length);

        for (int i = 0;i < buffer.length;++i)
            ScriptableObject.putProperty(data, i, buffer[i]);
        return data;
    }

    public static <T extends Scriptable> T toJavascript(Date date) {
        if (date == null) return null;
        // Context.getCurrentContext returns null when no Context is entered on this thread, so
        // callers must run inside one. Each call builds a fresh standard scope just to reach the
        // Date constructor, which receives the epoch milliseconds.
        Context cx = Context.getCurrentContext();
        Scriptable scope = cx.initStandardObjects();

        return (T) cx.newObject(scope,"Date",
                new Object[] {date.getTime()});
    }

    /**
     * Same construction as the Date overload, but it takes the milliseconds directly, so there is
     * no null case.
     */
    public static Scriptable toJavascriptDate(long timeInMillis) {
        Context cx = Context.getCurrentContext();
        Scriptable scope = cx.initStandardObjects();

        return cx.newObject(scope,"Date",
                new Object[] {timeInMillis});
    }

    /**
     * Only the calendar's instant is passed, so its time zone does not reach the script Date.
     */
    public static <T extends Scriptable> T toJavascript(Calendar date) {
        if (date == null) return null;
        Context cx = Context.getCurrentContext();
        Scriptable scope = cx.initStandardObjects();

        return (T) cx.newObject(scope,"Date",
                new Object[] {date.getTimeInMillis()});
    }

    /**
     * Copies the list in iteration order without converting elements, so [1, "a"] gives a
     * two-element array holding the same Integer and String.
     */
    public static NativeArray toJavascript(List<?> listColumns) {
        if (listColumns == null) return null;
        Object[] arColumns = listColumns.toArray(new Object[0]);
        return new NativeArray(arColumns);
    }

    /**
     * Element order follows the set's iterator, so it is unspecified for a HashSet and sorted for
     * a TreeSet.
     */
    public static NativeArray toJavascript(Set<?> listValues) {
        if (listValues == null) return null;
        Object[] arValues = listValues.toArray(new Object[0]);
        return new NativeArray(arValues);
    }

    /**
     * Builds a plain script object from the entries and stores each value unconverted.
     */
    public static NativeObject toJavascript(Map<?,?> mapValues) {
        if (mapValues == null) return null;

        Set<?> entries = mapValues.entrySet();
        NativeObject obj = new NativeObject();
        for (Object ob : entries) {
            Map.Entry<?,?> entry = (Map.Entry<?,?>) ob;
            final Object obKey = entry.getKey();
            final Object obValue = entry.getValue();
            if (obKey == null) throw new IllegalArgumentException("Keys in map cannot be null");
            // Number keys become integer indexes through intValue, so 3L maps to index 3 and 2.7
            // to index 2. Keys that collapse to one index, such as 2 and 2.9, overwrite each
            // other, and the later entry in iteration order wins.
            if (obKey instanceof Number) ScriptableObject.putProperty(obj, ((Number)obKey).intValue(), obValue);
            else if (obKey instanceof CharSequence) ScriptableObject.putProperty(obj, obKey.toString(), obValue);
            else if (obKey instanceof Symbol) ScriptableObject.putProperty(obj, (Symbol)obKey, obValue);
            else throw new IllegalArgumentException("Invalid key of type "+obKey.getClass().getSimpleName());
        }
        return obj;
    }

    /**
     * Unlike the Map overload, each value goes through toJavascript(Object), so a nested List or
     * Date becomes a script array or Date. A nested Bundle is stored unchanged, because that
     * dispatcher has no Bundle case.
     */
    public static NativeObject toJavascript(Bundle bundle) {
        if (bundle == null) return null;

        Set<String> entries = bundle.keySet();
        NativeObject obj = new NativeObject();
        for (String entry : entries) {
            final String obKey = entry;
            final Object obValue = bundle.get(entry);
            if (obKey == null) throw new IllegalArgumentException("Keys in map cannot be null");
            ScriptableObject.putProperty(obj, obKey, toJavascript(obValue));
        }
        return obj;
    }

    /**
     * Same as the Set overload, except that a null set throws instead of giving null.
     */
    public static NativeArray toJavascriptUnsafe(Set<?> setValues) {
        if (setValues == null) throw new IllegalArgumentException("setValues == null");
        Object[] arValues = setValues.toArray(new Object[0]);
        return new NativeArray(arValues);
    }

    /**
     * Returns nativeObjectDefault, which may itself be null, for a null object, for any exception
     * during conversion (its stack trace is printed) and for a null result.
     */
    public static NativeObject toJavascript(JSONObject jsonObject, NativeObject nativeObjectDefault) {
        if (jsonObject == null) return nativeObjectDefault;

        NativeObject nObjectData;

        try {
            nObjectData = toJavascript(jsonObject);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return nativeObjectDefault;
        }
        if (nObjectData == null) return nativeObjectDefault;
        return nObjectData;
    }

    /**
     * Recurses into nested JSONObject and JSONArray values and stores other values, including
     * JSONObject.NULL, as the JSON library holds them. The argument must not be null. A
     * JSONException from get is rethrown unchecked, which the defaulting overload above catches.
     */
    public static NativeObject toJavascript(JSONObject jsonObject) {
        NativeObject nObjectData = new NativeObject();
        Iterator<String> iter = jsonObject.keys();

        while (iter.hasNext()) {
            try {
                String key = iter.next();
                Object value = jsonObject.get(key);
                if (value instanceof  JSONObject) value = toJavascript((JSONObject)value);
                else if (value instanceof JSONArray) value = toJavascript((JSONArray)value);

                ScriptableObject.putProperty(nObjectData, key, value);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        return nObjectData;
    }

    /**
     * Preallocates a script array of the same length and fills it by index, recursing into nested
     * values, so [1, {"a": 2}] yields a two-element array whose second element is a NativeObject.
     * Each element is read through JsonUtils.SafeGetObject.
     */
    public static NativeArray toJavascript(JSONArray jsonArrayData) {
        int intLen = jsonArrayData.length();
        NativeArray jsArray = new NativeArray(intLen);

        for (int i = 0; i < intLen; ++i) {
            Object objValue = JsonUtils.SafeGetObject(jsonArrayData, i);

            if (objValue instanceof JSONObject) objValue = toJavascript((JSONObject)objValue);
            else if (objValue instanceof JSONArray) objValue = toJavascript((JSONArray)objValue);

            ScriptableObject.putProperty(jsArray, i, objValue);
        }

        return jsArray;
    }

    /**
     * Boxes each element into an Object array and wraps that array. For example, int[] {1, 2}
     * becomes a NativeArray holding Integer 1 and Integer 2, and char[] {'x'} becomes one holding
     * Character 'x'. All eight primitive element types have a branch.
     */
    private static NativeArray toJavascriptFromPrimitiveArray(Object javaTypeArray) {
        int i;
        if (javaTypeArray instanceof byte[]) {
            byte[] arr = (byte[]) javaTypeArray;
            Object[] arTypeArray = new Object[arr.length];
            for (i = 0;i < arr.length;++i)
                arTypeArray[i] = arr[i];
            return new NativeArray(arTypeArray);
        }
        else if (javaTypeArray instanceof int[]) {
            int[] arr = (int[]) javaTypeArray;
            Object[] arTypeArray = new Object[arr.length];
            for (i = 0;i < arr.length;++i)
                arTypeArray[i] = arr[i];
            return new NativeArray(arTypeArray);
        }
        else if (javaTypeArray instanceof boolean[]) {
            boolean[] arr = (boolean[]) javaTypeArray;
            Object[] arTypeArray = new Object[arr.length];
            for (i = 0;i < arr.length;++i)
                arTypeArray[i] = arr[i];
            return new NativeArray(arTypeArray);
        }
        else if (javaTypeArray instanceof long[]) {
            long[] arr = (long[]) javaTypeArray;
            Object[] arTypeArray = new Object[arr.length];
            for (i = 0;i < arr.length;++i)
                arTypeArray[i] = arr[i];
            return new NativeArray(arTypeArray);
        }
        else if (javaTypeArray instanceof double[]) {
            double[] arr = (double[]) javaTypeArray;
            Object[] arTypeArray = new Object[arr.length];
            for (i = 0;i < arr.length;++i)
                arTypeArray[i] = arr[i];
            return new NativeArray(arTypeArray);
        }
        else if (javaTypeArray instanceof float[]) {
            float[] arr = (float[]) javaTypeArray;
            Object[] arTypeArray = new Object[arr.length];
            for (i = 0;i < arr.length;++i)
                arTypeArray[i] = arr[i];
            return new NativeArray(arTypeArray);
        }
        else if (javaTypeArray instanceof short[]) {
            short[] arr = (short[]) javaTypeArray;
            Object[] arTypeArray = new Object[arr.length];
            for (i = 0;i < arr.length;++i)
                arTypeArray[i] = arr[i];
            return new NativeArray(arTypeArray);
        }
        else if (javaTypeArray instanceof char[]) {
            char[] arr = (char[]) javaTypeArray;
            Object[] arTypeArray = new Object[arr.length];
            for (i = 0;i < arr.length;++i)
                arTypeArray[i] = arr[i];
            return new NativeArray(arTypeArray);
        }
        else {
            throw new IllegalArgumentException("Unsupported primitive type "+javaTypeArray.getClass().getName());
        }
    }

    public static NativeArray toJavascript(String[] arry) {
        return new NativeArray(arry);
    }

    /**
     * Goes through the boxing path, so the elements arrive as Integer or Float objects.
     */
    public static NativeArray toJavascript(int[] ar) {
        return toJavascriptFromPrimitiveArray(ar);
    }

    public static NativeArray toJavascript(float[] ar) {
        return toJavascriptFromPrimitiveArray(ar);
    }

    /**
     * Tests NativeJavaObject first, so a wrapped Java object is unwrapped rather than treated as a
     * script object. Any Scriptable whose class name is Date becomes a Date. Arrays come back as
     * Object[] with their elements unconverted, ConsString comes back as String and typed array
     * views as byte[]. Null, a plain NativeObject and everything else are returned unchanged.
     */
    @SuppressWarnings("unchecked")
    public static <T> T toJava(Object obj) {
        if (obj instanceof NativeJavaObject) return toJava((NativeJavaObject) obj);
        else if (obj instanceof Scriptable && "Date".equals(((Scriptable) obj).getClassName())) return (T) toJava((Scriptable) obj);
        else if (obj instanceof NativeArray) return (T) toJava((NativeArray)obj);
        else if (obj instanceof ConsString) return (T) toJava((ConsString) obj);
        else if (obj instanceof NativeArrayBufferView) return (T) toJava((NativeArrayBufferView)obj);
        else return (T) obj;
    }

    public static <T> T toJava(NativeJavaObject obj) {
        return (T) obj.unwrap();
    }

    public static Date toJava(Scriptable value){
        return (Date) Context.jsToJava(value, Date.class);
    }

    /**
     * Creates a Calendar in the default time zone and locale and sets it to the script Date's
     * instant.
     */
    public static Calendar toJavaCalendar(Scriptable value){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(toJava(value));
        return calendar;
    }

    /**
     * Rhino's jsToJava performs the Object[] conversion, and this class does not unwrap the
     * element values further.
     */
    @SuppressWarnings("unchecked")
    public static <T> T [] toJava(NativeArray obj) {
        return (T[]) toJava(obj, Object[].class);
    }

    public static <T> T [] toJava(NativeArray arry, Class<T[]> cls) {
        return (T[]) Context.jsToJava(arry, cls);
    }

    /**
     * When the array already has the requested array type, the same array is returned with no
     * copy. Otherwise null gives null and an empty input gives a new empty array. Any other input
     * is copied into a fresh array of cls by System.arraycopy, which throws ArrayStoreException if
     * an element is not of that type; Object[] {"a", "b"} with String.class gives a new String[2].
     */
    public static <T> T[] toJava(Object[] arryValues, Class<T> cls, Class<T[]> clsArray) {
        if (clsArray.isInstance(arryValues))
            return (T[]) arryValues;
        if (arryValues == null) return null;

        if (arryValues.length <= 0) {
            return (T[]) Array.newInstance(cls, 0);
        }
        else {
            @SuppressWarnings("unchecked")
            T[] arTemp = (T[]) Array.newInstance(cls, arryValues.length);
            System.arraycopy(arryValues, 0, arTemp, 0, arTemp.length);
            return arTemp;
        }
    }

    /**
     * Rhino's jsToJava does the whole element conversion for long[].
     */
    public static long[] toJavaLongArray(NativeArray arry) {
        return (long[]) Context.jsToJava(arry, long[].class);
    }

    /**
     * Numbers are truncated through intValue, so 2.9 becomes 2. Any other element is parsed from
     * its toString, so "7" becomes 7 and "abc" throws NumberFormatException.
     */
    public static int[] toJavaIntArray(NativeArray arry) {
        Object[] arrData = (Object[]) Context.jsToJava(arry, Object[].class);
        int[] arrDataInt = new int[arrData.length];

        for (int i = 0;i < arrDataInt.length;i++) {
            Object obj = arrData[i];
            if (obj instanceof  Number) {
                arrDataInt[i] = ((Number)obj).intValue();
            }
            else {
                arrDataInt[i] = Integer.parseInt(obj.toString());
            }
        }
        return arrDataInt;
    }

    /**
     * Same rules as toJavaIntArray, using floatValue and Float.parseFloat, so script doubles are
     * narrowed to float precision.
     */
    public static float[] toJavaFloatArray(NativeArray arry) {
        Object[] arrData = (Object[]) Context.jsToJava(arry, Object[].class);
        float[] arrDataFloat = new float[arrData.length];

        for (int i = 0;i < arrDataFloat.length;i++) {
            Object obj = arrData[i];
            if (obj instanceof  Number) {
                arrDataFloat[i] = ((Number)obj).floatValue();
            }
            else {
                arrDataFloat[i] = Float.parseFloat(obj.toString());
            }
        }
        return arrDataFloat;
    }

    /**
     * Same rules as toJavaIntArray, using doubleValue and Double.parseDouble, so script numbers
     * keep their full value.
     */
    public static double[] toJavaDoubleArray(NativeArray arry) {
        Object[] arrData = (Object[]) Context.jsToJava(arry, Object[].class);
        double[] arrDataDouble = new double[arrData.length];

        for (int i = 0;i < arrDataDouble.length;i++) {
            Object obj = arrData[i];
            if (obj instanceof  Number) {
                arrDataDouble[i] = ((Number)obj).doubleValue();
            }
            else {
                arrDataDouble[i] = Double.parseDouble(obj.toString());
            }
        }
        return arrDataDouble;
    }

    /**
     * Boolean elements are copied. Anything else goes through Boolean.parseBoolean on its text,
     * which is true only for "true" in any letter case, so the number 1 or the string "yes"
     * becomes false.
     */
    public static boolean[] toJavaBooleanArray(NativeArray arry) {
        Object[] arrData = (Object[]) Context.jsToJava(arry, Object[].class);
        boolean[] arrDataBool = new boolean[arrData.length];

        for (int i = 0;i < arrDataBool.length;i++) {
            Object obj = arrData[i];
            if (obj instanceof  Boolean) {
                arrDataBool[i] = (boolean) obj;
            }
            else {
                arrDataBool[i] = Boolean.parseBoolean(obj.toString());
            }
        }
        return arrDataBool;
    }

    /**
     * Takes raw Bundles as they are and takes the wrapped bundle from a ScriptBundleWrapper. An
     * element of any other type leaves its slot null, so the result always has the script array's
     * length.
     */
    public static Bundle[] toJavaBundleArray(NativeArray arry) {
        Object[] arData = (Object[]) Context.jsToJava(arry, Object[].class);
        Bundle[] arBundles = new Bundle[arData.length];

        for (int i = 0;i < arData.length;i++) {
            Object obj = arData[i];

            if (obj instanceof Bundle)
                arBundles[i] = (Bundle) obj;
            else if (obj instanceof ScriptBundleWrapper)
                arBundles[i] = ((ScriptBundleWrapper)obj).getBundle();
        }

        return arBundles;
    }

    /**
     * Rhino's jsToJava turns the concatenated script string into a plain java.lang.String.
     */
    public static String toJava(ConsString obj) {
        return (String) Context.jsToJava(obj, String.class);
    }

    /**
     * Reads the view's logical elements through size and get, not the raw bytes of its buffer, so
     * a fractional 1.5 from a float view becomes 1.
     */
    @SuppressWarnings("unchecked")
    public static  byte[] toJava(NativeArrayBufferView obj) {
        if (obj == null) return null;
        // Each element must come back as a Number, or the cast throws ClassCastException. byteValue
        // keeps the low 8 bits, so 200 becomes -56.
        final int intLength = obj.size();
        byte[] arData = new byte[intLength];

        for (int i = 0;i < arData.length;++i)
            arData[i] = ((Number)obj.get(i)).byteValue();

        return arData;
    }

    /**
     * Copies the elements in index order into a Vector presized to the array length, without
     * converting them.
     */
    public static Vector<Object> toJavaVector(NativeArray arry) {
        Vector<Object> vecData = new Vector<>(arry.size());
        vecData.addAll(arry);
        return vecData;
    }

    public static <T> ArrayList<T> toJavaArrayList(NativeArray arry, Class<T> type) {
        return toJavaArrayList(arry, type, false);
    }

    /**
     * Null and values already of the given type are cast and kept. With autoCastNumbers, a number
     * of another Number type is converted, so the script value 3.0, held as a Double, becomes
     * Integer 3 for Integer.class. If convertNumber has no rule for the type, as with Byte, the
     * element is dropped and the list is shorter than the array. Any other mismatch throws
     * IllegalArgumentException.
     */
    public static <T> ArrayList<T> toJavaArrayList(NativeArray arry, Class<T> type, boolean autoCastNumbers) {
        if (type == null) throw new IllegalArgumentException("Class type argument must not be null");
        ArrayList<T> aList = new ArrayList<>(arry.size());

        for (int i = 0; i < arry.size();i++) {
            Object objTmp = arry.get(i);
            if (objTmp == null || type.isInstance(objTmp))
                aList.add(type.cast(objTmp));
            else if(autoCastNumbers && objTmp instanceof Number && Number.class.isAssignableFrom(type)) {
                Number number = convertNumber((Number)objTmp, type);
                if (number != null)
                    aList.add((T)number);
            }
            else {
                throw new IllegalArgumentException("Found an object of type "+objTmp.getClass().getSimpleName()+" in javascript array. " +
                        "All objects must be of type "+type.getSimpleName());
            }
        }

        return aList;
    }

    /**
     * Handles only Integer, Float, Long, Short and Double, narrowing with the usual Number
     * conversions (3.9 to Integer gives 3). Any other type yields null.
     */
    private static Number convertNumber(final Number number, Class<?> type) {
        if (type==Integer.class) return number.intValue();
        if (type==Float.class) return number.floatValue();
        if (type==Long.class) return number.longValue();
        if (type==Short.class) return number.shortValue();
        if (type==Double.class) return number.doubleValue();
        return null;
    }
}
