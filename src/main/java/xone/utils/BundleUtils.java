/*
 * Static helpers for reading, writing, converting, logging and comparing Android Bundles. Most
 * SafeGet methods return a caller-supplied default when the bundle is null, the key is empty or
 * absent, or the stored value is of another type. The SafePut methods return the same bundle so
 * calls can be chained, or null when they refuse the input. toBundle and toPersistableBundle copy
 * JSONObject entries according to each value's runtime type, and SafeGetBundle reuses toBundle to
 * turn a PersistableBundle value into a Bundle. inspectBundleInternal renders a bundle as text and
 * isSameBundle compares two bundles by content, both recursing into nested bundles, while getSize
 * measures a bundle's parceled size.
 */
package xone.utils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BundleUtils 
{
    /**
     * Delegates to the tagged overload with a fixed framework tag, so callers without their own
     * tag share one log tag.
     */
    public static void inspectBundle(Bundle Bundle)
    {
        //inspects the contents of the bundle
        inspectBundle("XOneAndroidFramework", Bundle);
    }

    public static void inspectBundle(String strTag, Bundle Bundle)
    {
        // The full text is built first and then sent to Utils.DebugLog as a single entry under
        // strTag.
        Utils.DebugLog(strTag, inspectBundleInternal(Bundle));
    }

    /**
     * Returns a builder rather than a String so that nested calls for child bundles can append the
     * child's text directly. Each key starts on a new line; for example, a bundle holding count=3
     * yields a line break followed by Extra java.lang.Integer count -> 3.
     */
    static StringBuilder inspectBundleInternal(Bundle Bundle)
    {
        StringBuilder sbRet = new StringBuilder();

        // A null bundle and a bundle with no keys give different messages, so the log shows which
        // case occurred.
        if(null == Bundle)
            return sbRet.append("No extras found for this bundle");

        Set<String> setKeys = Bundle.keySet();
        if((null == setKeys) || (setKeys.size() <= 0))
            return sbRet.append("Bundle is empty");

        String strClass;
        Object oValue;

        for (String strKey : setKeys)
        {
            // Bundle.get returns the value whatever its type, which lets one loop cover every kind
            // of extra.
            oValue = Bundle.get(strKey);

            // A null value has no class, so the class name is left empty and only a space comes
            // before the key.
            strClass = (oValue != null ? oValue.getClass().getCanonicalName() : "");

            StringBuilder sbExtra = new StringBuilder();

            sbExtra.append("\nExtra ");
            if(!TextUtils.isEmpty(strClass))
                sbExtra.append(strClass);
            sbExtra.append(' ');
            sbExtra.append(strKey);
            sbExtra.append(" -> ");

            if(oValue == null)
                sbExtra.append("null");
            else
            {
                if(oValue.getClass().isArray())
                {
                    // Byte arrays are shown as text decoded with the platform default charset, not
                    // element by element.
                    if(oValue instanceof byte[])
                    {
                        byte[] bt = (byte[])oValue;
                        sbExtra.append(new String(bt));
                    }
                    else
                    {
                        // Other arrays, primitive or object, are read through reflection. Each
                        // element is followed by a comma, so an int array {1, 2} prints as 1,2,
                        // with a trailing comma.
                        int nLength = Array.getLength(oValue);
                        for(int i = 0; i < nLength; i++)
                            sbExtra.append(Array.get(oValue, i)).append(',');
                    }
                }
                else
                {
                    if(oValue instanceof Intent)
                    {
                        // Nested intents are rendered by IntentUtils and nested bundles by
                        // recursion, and their text is placed inline after a label.
                        StringBuilder sbIntent = IntentUtils.getInspectIntentDetails((Intent)oValue);
                        sbExtra.append("Child intent values: ").append(sbIntent);
                    }
                    else if(oValue instanceof Bundle)
                    {
                        StringBuilder sbBundle = inspectBundleInternal((Bundle)oValue);
                        sbExtra.append("Child bundle values: ").append(sbBundle);
                    }
                    else
                        sbExtra.append(oValue);
                }
            }

            sbRet.append(sbExtra);
        }

        return sbRet;
    }

    /**
     * Each failure is reported by an exception instead of a default. A null bundle, an empty key,
     * or an empty or absent value gives IllegalArgumentException, and the JSONObject constructor
     * throws JSONException when the text is not a valid JSON object.
     */
    public static JSONObject UnsafeGetStringAsJsonObject(
                            Bundle Bundle,
                            String strKey) throws JSONException
    {
        if(null == Bundle)
            throw new IllegalArgumentException("Empty extras bundle");

        if(TextUtils.isEmpty(strKey))
            throw new IllegalArgumentException("Empty key argument");

        // Bundle.getString returns null when the key maps to a non-String value, so such a value
        // also ends in the Empty value exception.
        String strRet = Bundle.getString(strKey);

        if(TextUtils.isEmpty(strRet))
            throw new IllegalArgumentException("Empty value");

        return new JSONObject(strRet);
    }

    public static String SafeGetString(Bundle Bundle, String strKey, String strDefault)
    {
        if(Bundle == null | TextUtils.isEmpty(strKey))
            return strDefault;

        // A key holding null or a non-String value yields strDefault, because getString reports
        // both cases as null.
        String strRet = Bundle.getString(strKey);

        return (strRet == null ? strDefault : strRet);
    }

    public static boolean SafeGetStringAsBoolean(Bundle Bundle, String strKey, boolean fDefault)
    {
        if(Bundle == null)
            return fDefault;
        // containsKey separates an absent key from a stored value. The value is then read as a
        // String, so a real boolean stored with putBoolean reads as null here and gives fDefault.
        if (!Bundle.containsKey(strKey)) {
            return fDefault;
        }

        String strRet = Bundle.getString(strKey);

        // Only non-null text reaches StringUtils.ParseBoolValue, which is passed fDefault as well.
        return (strRet == null ? fDefault : StringUtils.ParseBoolValue(strRet, fDefault));
    }

    public static boolean SafeGetBoolean(Bundle Bundle, String strKey, boolean fDefault)
    {
        if(Bundle == null)
            return fDefault;

        if (!Bundle.containsKey(strKey)) {
            return fDefault;
        }

        // getBoolean itself returns fDefault for an absent key or a non-boolean value, so the
        // containsKey check only adds an early exit.
        return Bundle.getBoolean(strKey, fDefault);
    }

    public static String SafeGetString(Bundle Bundle, String strKey)
    {
        return SafeGetString(Bundle, strKey, null);
    }

    public static int SafeGetInteger(Bundle Bundle, String strKey, int nDefault)
    {
        if(Bundle == null | TextUtils.isEmpty(strKey))
            return nDefault;
        
        if (!Bundle.containsKey(strKey)) {
            return nDefault;
        }
        
        // The raw value, of whatever type, is handed to NumberUtils.SafeToInt together with
        // nDefault, so the conversion rules live there and not in this class.
        return NumberUtils.SafeToInt(Bundle.get(strKey), nDefault);
    }

    public static int SafeGetInteger(Bundle Bundle, String strKey)
    {
        // A missing value reads as 0, so callers cannot tell an absent key from a stored 0.
        return SafeGetInteger(Bundle, strKey, 0);
    }

    public static Intent SafeGetIntent(Bundle Bundle, String strKey, Intent Default)
    {
        if(Bundle == null | TextUtils.isEmpty(strKey))
            return Default;

        if (!Bundle.containsKey(strKey)) {
            return Default;
        }

        // The value is checked with instanceof, so a key holding anything other than an Intent
        // returns Default rather than throwing.
        Object oValue = Bundle.get(strKey);

        if(oValue instanceof Intent)
            return (Intent)oValue;

        return Default;
    }

    public static Intent SafeGetIntent(Bundle Bundle, String strKey)
    {
        return SafeGetIntent(Bundle, strKey, null);
    }

    public static long SafeGetLong(Bundle Bundle, String strKey)
    {
        // As with SafeGetInteger, an absent key and a stored 0 both read as 0.
        return SafeGetLong(Bundle, strKey, 0);
    }

    public static long SafeGetLong(Bundle Bundle, String strKey, long lDefault)
    {
        if(Bundle == null | TextUtils.isEmpty(strKey))
            return lDefault;

        // Unlike SafeGetInteger, there is no containsKey step here. getLong itself returns
        // lDefault for an absent key or a non-long value.
        return Bundle.getLong(strKey, lDefault);
    }

    public static ArrayList<String> SafeGetStringArrayList(Bundle Bundle, String strKey, ArrayList<String> Default)
    {
        if(Bundle == null | TextUtils.isEmpty(strKey))
            return Default;

        // getStringArrayList returns null for an absent key or for a value of another type, and
        // both cases map to Default.
        ArrayList<String> Ret = Bundle.getStringArrayList(strKey);

        return ((Ret == null) ? Default : Ret);
    }

    /**
     * Returns the same bundle on success, and null when the bundle is null or the key is empty, so
     * a chain of calls must handle null. A CharSequence is stored as its toString, so styling
     * spans are not kept, and a null value stores an explicit null entry under the key.
     */
    public static Bundle SafePutString(Bundle Bundle, String strKey, CharSequence strValue)
    {
        if(Bundle == null | TextUtils.isEmpty(strKey))
            return null;

        if(strValue == null)
            Bundle.putString(strKey, null);
        else
            Bundle.putString(strKey, strValue.toString());

        return Bundle;
    }

    public static Bundle SafePutInteger(Bundle Bundle, String strKey, int nValue)
    {
        if(Bundle == null | TextUtils.isEmpty(strKey))
            return null;

        Bundle.putInt(strKey, nValue);

        return Bundle;
    }

    public static Bundle SafePutBoolean(Bundle Bundle, String strKey, boolean fValue)
    {
        if(Bundle == null | TextUtils.isEmpty(strKey))
            return null;

        Bundle.putBoolean(strKey, fValue);

        return Bundle;
    }

    /**
     * Follows the same contract as SafePutString: the bundle is returned for chaining, or null on
     * a null bundle or an empty key. A null oValue is passed through as a null entry.
     */
    public static Bundle SafePutSerializable(Bundle Bundle, String strKey, Serializable oValue)
    {
        if(Bundle == null | TextUtils.isEmpty(strKey))
            return null;

        Bundle.putSerializable(strKey, oValue);

        return Bundle;
    }

    /**
     * Because of erasure the cast to T is unchecked, so a stored value of another Serializable
     * type is not caught here and fails only where the caller uses it as T.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T SafeGetSerializable(Bundle Bundle, String strKey, T Default)
    {
        if(Bundle == null)
            return Default;
        if(TextUtils.isEmpty(strKey))
            return Default;

        Serializable oValue = Bundle.getSerializable(strKey);

        return ((oValue == null) ? Default : (T)oValue);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T SafeGetParcelable(Bundle Bundle, String strKey, T Default)
    {
        if(Bundle == null)
            return Default;
        if(TextUtils.isEmpty(strKey))
            return Default;

        // Follows the same pattern as SafeGetSerializable: a null or missing value gives Default,
        // and the cast to T is unchecked.
        Parcelable oValue = Bundle.getParcelable(strKey);

        return ((oValue == null) ? Default : (T)oValue);
    }

    @SuppressWarnings("all")
    public static Bundle SafeGetBundle(Bundle Bundle, String strKey, Bundle Default)
    {
        if(Bundle == null)
            return Default;
        if(TextUtils.isEmpty(strKey))
            return Default;

        // The value is fetched untyped so that both a Bundle and a PersistableBundle can be
        // accepted.
        Object Ret = Bundle.get(strKey);

        if(Ret instanceof Bundle)
            return (Bundle)Ret;

        // PersistableBundle exists only from Lollipop onward, so the check is guarded by SDK
        // level. A PersistableBundle value is copied into a new Bundle by toBundle.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if(Ret instanceof PersistableBundle)
                return BundleUtils.toBundle((PersistableBundle)Ret, null);
        }

        return Default;
    }

    public static byte[] SafeGetByteArray(Bundle Bundle, String strKey)
    {
        return SafeGetByteArray(Bundle, strKey, null);
    }

    public static byte[] SafeGetByteArray(Bundle Bundle, String strKey, byte[] Default)
    {
        if(Bundle == null)
            return Default;
        if(TextUtils.isEmpty(strKey))
            return Default;

        // Only a byte[] value is returned; any other type, including other array types, falls back
        // to Default.
        Object Ret = Bundle.get(strKey);

        if(Ret instanceof byte[])
            return (byte[])Ret;

        return Default;
    }

    /**
     * Handles only null, String, Double, Integer and int[] values. Any other value, such as a
     * Boolean, a Long or a nested JSONObject, raises IllegalArgumentException naming the type and
     * key, so conversion stops at the first unsupported entry and no bundle is returned.
     */
    public static PersistableBundle toPersistableBundle(JSONObject json)
    {
        if (json == null) {
            return null;
        }

        final int size = json.length();
        // Sizing the bundle from json.length() reserves room for every key up front.
        final PersistableBundle bundle = new PersistableBundle(size);
        final Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            final Object value;
            try {
                value = json.get(key);
            } catch (final JSONException e) {
                throw new RuntimeException(e);
            }

            // JSONObject.NULL marks an explicit JSON null and is stored as a null String entry, so
            // the key survives with a null value.
            if (value == null || value == JSONObject.NULL) {
                bundle.putString(key, null);
                continue;
            }

            if (value instanceof String) {
                bundle.putString(key, (String) value);
                continue;
            }

            if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
                continue;
            }

            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
                continue;
            }

            if (double.class.isInstance(value)) {
                bundle.putDouble(key, (Double) value);
                continue;
            }

            if (int.class.isInstance(value)) {
                bundle.putInt(key, (Integer) value);
                continue;
            }

            if (value instanceof int[]) {
                bundle.putIntArray(key, (int[]) value);
                continue;
            }

            throw new IllegalArgumentException("toBundle(): Unknown type " +
                    value.getClass().getSimpleName() + " for key " + key);
        }
        return bundle;
    }

    /**
     * The order of the checks matters. Serializable comes last because String, Integer and Double
     * are Serializable too and would otherwise bypass their typed put methods. A Long or Boolean
     * from parsed JSON reaches putSerializable, while a nested JSONObject matches no branch and
     * raises IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public static Bundle toBundle(JSONObject json)
    {
        if (json == null) {
            return null;
        }

        final int size = json.length();
        final Bundle bundle = new Bundle(size);
        final Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            final Object value;
            try {
                value = json.get(key);
            } catch (final JSONException e) {
                throw new RuntimeException(e);
            }

            if (value == null || value == JSONObject.NULL) {
                bundle.putString(key, null);
                continue;
            }

            if (value instanceof String) {
                bundle.putString(key, (String) value);
                continue;
            }

            if (value instanceof CharSequence[]) {
                bundle.putCharSequenceArray(key, (CharSequence[]) value);
                continue;
            }

            if (value instanceof CharSequence) {
                bundle.putCharSequence(key, (CharSequence) value);
                continue;
            }

            if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
                continue;
            }

            if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
                continue;
            }

            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
                continue;
            }

            if (value instanceof Character) {
                bundle.putChar(key, (Character) value);
                continue;
            }

            if (char.class.isInstance(value)) {
                bundle.putChar(key, (Character) value);
                continue;
            }

            if (double.class.isInstance(value)) {
                bundle.putDouble(key, (Double) value);
                continue;
            }

            if (float.class.isInstance(value)) {
                bundle.putFloat(key, (Float) value);
                continue;
            }

            if (int.class.isInstance(value)) {
                bundle.putInt(key, (Integer) value);
                continue;
            }

            if (value instanceof int[]) {
                bundle.putIntArray(key, (int[]) value);
                continue;
            }

            if (value instanceof Parcelable[]) {
                bundle.putParcelableArray(key, (Parcelable[]) value);
                continue;
            }

            if (value instanceof Parcelable) {
                bundle.putParcelable(key, (Parcelable) value);
                continue;
            }

            // This catch-all takes the remaining Serializable values, such as Long and Boolean.
            if (value instanceof Serializable) {
                bundle.putSerializable(key, (Serializable) value);
                continue;
            }

            throw new IllegalArgumentException("toBundle(): Unknown type " +
                    value.getClass().getSimpleName() + " for key " + key);
        }
        return bundle;
    }

    /**
     * Default is returned only for a null input. Otherwise a fresh Bundle receives every mapping
     * of pb through putAll, and pb itself is left as it was.
     */
    @SuppressWarnings("all")
    public static Bundle toBundle(PersistableBundle pb, Bundle Default)
    {
        if(pb == null)
            return Default;

        Bundle Ret = new Bundle();

        Ret.putAll(pb);

        return Ret;
    }

    /**
     * The size is read from a Parcel after writeBundle, so it reflects the bundle's serialized
     * byte count rather than its number of keys. A null bundle counts as 0.
     */
    public static int getSize(Bundle Bundle)
    {
        if(Bundle == null)
            return 0;

        Parcel p = Parcel.obtain();

        try
        {
            p.writeBundle(Bundle);

            return p.dataSize();
        }
        finally
        {
            // recycle runs in finally, after dataSize has been taken, so the pooled Parcel is
            // released even if writeBundle throws on a value it cannot parcel.
            p.recycle();
        }
    }

    /**
     * Compare two Bundles.
     *
     * @param one Bundle 1
     * @param two Bundle 2
     *
     * @return True if Bundles contain equal values for matching keys.
     */
    @SuppressWarnings("unchecked")
    public static boolean isSameBundle(Bundle one, Bundle two) {
        // Check both null and both non-null cases.
        if (one == null && two == null) {
            return true;
        } else if (one == null) {
            return false;
        } else if (two == null) {
            return false;
        }

        // Check same number of keys
        if (one.size() != two.size()) {
            // Equal sizes plus the containsKey test below make the key sets identical: if either
            // bundle has a key the other lacks, the union contains it and the loop returns false.
            return false;
        }

        // Union of the keys of both bundles.
        Set<String> allKeys = new HashSet<>(one.keySet());
        allKeys.addAll(two.keySet());

        // Check same keys
        for (final String key : allKeys) {
            if (!one.containsKey(key) || !two.containsKey(key)) {
                return false;
            }

            Object value1 = one.get(key);
            Object value2 = two.get(key);

            // Null case.
            if (value1 == null && value2 == null) {
                continue;
            } else if (value1 == null || value2 == null) {
                return false;
            }

            Class<?> value1Class = value1.getClass();
            // Values of different runtime classes count as unequal, so an Integer 1 and a Long 1
            // differ.
            if (value1Class != value2.getClass()) {
                return false;
            }

            if (value1Class.isArray()) {
                if (value1Class == Integer[].class ||
                        value1Class == int[].class) {
                    // Primitive arrays need the matching typed Arrays.equals overload, because
                    // equals on an array compares identity only.
                    if (!Arrays.equals((int[]) value1, (int[]) value2)) {
                        return false;
                    }
                }
                else if (value1Class == Float[].class ||
                        value1Class == float[].class) {
                    if (!Arrays.equals((float[]) value1, (float[]) value2)) {
                        return false;
                    }
                }
                else if (value1Class == Double[].class ||
                        value1Class == double[].class) {
                    if (!Arrays.equals((double[]) value1, (double[]) value2)) {
                        return false;
                    }
                }
                else if (value1Class == Byte[].class ||
                        value1Class == byte[].class) {
                    if (!Arrays.equals((byte[]) value1, (byte[]) value2)) {
                        return false;
                    }
                }
                else if (value1Class == Short[].class ||
                        value1Class == short[].class) {
                    if (!Arrays.equals((short[]) value1, (short[]) value2)) {
                        return false;
                    }
                }
                else if (value1Class == Long[].class ||
                        value1Class == long[].class) {
                    if (!Arrays.equals((long[]) value1, (long[]) value2)) {
                        return false;
                    }
                }
                else if (value1Class == Character[].class ||
                        value1Class == char[].class) {
                    if (!Arrays.equals((char[]) value1, (char[]) value2)) {
                        return false;
                    }
                }
                else if (value1Class == Boolean[].class ||
                        value1Class == boolean[].class) {
                    if (!Arrays.equals((boolean[]) value1,
                            (boolean[]) value2)) {
                        return false;
                    }
                }
                else {
                    // Object arrays such as String[] are compared element by element with equals,
                    // one level deep, so arrays nested inside them are compared by identity.
                    if (!Arrays.equals((Object[]) value1, (Object[]) value2)) {
                        return false;
                    }
                }
            }

            // Nested bundles are compared recursively, so a difference at any depth makes the
            // whole comparison false.
            if (value1 instanceof Bundle && value2 instanceof Bundle &&
                    !isSameBundle((Bundle) value1, (Bundle) value2)) {
                return false;
            }

            // Arrays and bundles were already compared by content above.
            if (!value1Class.isArray() && !(value1 instanceof Bundle) &&
                    !value1.equals(value2)) {
                return false;
            }
        }

        return true;
    }

}
