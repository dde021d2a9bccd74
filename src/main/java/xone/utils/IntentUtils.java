package xone.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for reading, writing, comparing and logging intents. A null intent or empty key
 * gives a default instead of an exception.
 */
public class IntentUtils {

    /**
     * inspects Intent and logs the result
     *
     * @param data Intent passed
     */
    public static void inspectIntent(Intent data) {
        inspectIntent("XOneAndroidFramework", data);
    }

    /**
     * inspects Intent and logs the result
     *
     * @param logTag Prefix for inspection results
     * @param data   Intent passed
     */
    public static void inspectIntent(String logTag, Intent data) {
        StringBuilder sb = getInspectIntentDetails(data);
        Utils.DebugLog(logTag, sb);
    }

    public static StringBuilder getInspectIntentDetails(Intent data) {
        StringBuilder sb = new StringBuilder();

        // A null intent gives a message instead of an exception, so logging code can pass any
        // intent.
        if (data == null) {
            return sb.append("inspectIntent(): intent == null");
        }

        final ComponentName cn = data.getComponent();
        if (cn != null) {
            final String packageName = cn.getPackageName();
            final String className = cn.getClassName();
            sb.append("Explicit intent.").append("\nPackage: ");
            if (!TextUtils.isEmpty(packageName)) {
                sb.append(packageName);
            } else {
                sb.append(" Not set");
            }

            sb.append("\nClass: ");

            if (!TextUtils.isEmpty(className)) {
                sb.append(className);
            } else {
                sb.append(" Not set");
            }
        } else {
            sb.append("Implicit intent");
        }

        sb.append("\nIntent action: ");
        final String action = data.getAction();
        if (!TextUtils.isEmpty(action)) {
            sb.append(action);
        } else {
            sb.append("Not set");
        }

        // Flags and extras follow the component and action, each part on its own line.
        sb.append('\n')
                .append(inspectIntentFlagsInternal(data))
                .append('\n')
                .append(BundleUtils.inspectBundleInternal(data.getExtras()));

        return sb;
    }

    private static StringBuilder inspectIntentFlagsInternal(Intent intent) {
        StringBuilder sb = new StringBuilder();
        if (intent == null) {
            return sb.append("inspectIntentFlags(): intent == null");
        }

        // Only names starting with FLAG_ACTIVITY_ are listed, so flags from other families set on
        // the intent never appear in the output.
        final List<Field> fields = WrapReflection.SafeGetFields(Intent.class);
        final ArrayList<Field> flagFields = new ArrayList<>();
        for (Field field : fields) {
            if (field.getName().startsWith("FLAG_ACTIVITY_")) {
                flagFields.add(field);
            }
        }

        final int flag = intent.getFlags();
        int flagValue;
        for (Field field : flagFields) {
            // A flag counts only when every bit of its constant is set in the intent's flags. For
            // example, flags 0b0110 match a constant 0b0100 but not 0b1100. A constant equal to 0
            // passes this test for any flags.
            flagValue = (Integer) WrapReflection.SafeStaticInvokeGetField(field);
            if ((flag & flagValue) == flagValue) {
                appendNewFlag(sb, field.getName());
            }
        }

        // appendNewFlag adds a newline only between names, so an empty builder here means no
        // constant matched.
        if (sb.length() <= 0) {
            sb.append("No flags were set on this intent");
        }

        return sb;
    }

    private static void appendNewFlag(StringBuilder sb, String field) {
        if (sb.length() != 0) {
            sb.append("\n");
        }

        sb.append(field);
    }

    /**
     * Safe check for an extra key in intent
     * @param i Intent to look for key
     * @param key Key to check
     * @return TRUE if key exists
     */
    public static boolean ContainsKey(final Intent i, final String key) {
        // Both operands of the non-short-circuit | are evaluated. TextUtils.isEmpty accepts a null
        // key and does not touch the intent, so the order of the two checks does not matter.
        if (i == null | TextUtils.isEmpty(key)) {
            return false;
        }
        final Bundle b = i.getExtras();
        return b != null && b.containsKey(key);
    }

    /**
     * Safe get extra from intent
     * @param i Intent to look for key
     * @param key Key to look for
     * @param defaultValue Default value to return if key or intent is missing
     * @return the boolean extra or defaultValue if missing
     */
    public static boolean SafeGetBoolean(final Intent i, final String key, boolean defaultValue) {
        if (i == null | TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        final Bundle b = i.getExtras();
        if (b == null) {
            return defaultValue;
        }
        // getBoolean(key) alone gives false for a missing key, which would ignore a default of
        // true. The containsKey check keeps defaultValue in that case.
        return b.containsKey(key) ? b.getBoolean(key) : defaultValue;
    }

    /**
     * Safe extras get
     */
    public static Bundle SafeGetExtras(Intent i) {
        return i == null ? null : i.getExtras();
    }

    public static String SafeGetAction(final Intent i) {
        // An intent with no action gives "" here, never null.
        return SafeGetAction(i, "");
    }

    public static String SafeGetAction(final Intent i, final String defaultValue) {
        if (i == null) {
            return defaultValue;
        }

        String result = i.getAction();
        if (result == null) {
            return defaultValue;
        }

        return result;
    }

    public static CharSequence SafeGetCharSequence(final Intent i, final String key, final CharSequence defaultValue) {
        if (i == null | TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        final CharSequence result = i.getCharSequenceExtra(key);
        if (result == null) {
            return defaultValue;
        }

        return result;
    }

    public static CharSequence SafeGetCharSequence(final Intent i, final String key) {
        return SafeGetCharSequence(i, key, null);
    }

    public static String SafeGetString(final Intent i, final String key, final String defaultValue) {
        if (i == null | TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        // Reading as CharSequence also accepts non-String text extras. toString() flattens any
        // styling into a plain String.
        final CharSequence result = i.getCharSequenceExtra(key);
        if (result == null) {
            return defaultValue;
        }

        return result.toString();
    }

    public static String SafeGetString(final Intent i, final String key) {
        return SafeGetString(i, key, null);
    }

    /**
     * Safe get field
     *
     * @param a            Activity to fetch intent from
     * @param key          Key to look for
     * @param defaultValue Defaut value
     */
    public static int SafeGetInteger(Activity a, String key, int defaultValue) {
        if (a == null) {
            return defaultValue;
        }

        return SafeGetInteger(a.getIntent(), key, defaultValue);
    }

    /**
     * Safe get field
     *
     * @param i            Intent to fetch from
     * @param key          Key to look for
     * @param defaultValue default value
     */
    public static int SafeGetInteger(Intent i, String key, int defaultValue) {
        if (i == null | TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        // getIntExtra also returns defaultValue when the key holds a value of another type.
        return i.getIntExtra(key, defaultValue);
    }

    /**
     * @see IntentUtils#SafeGetShort(android.content.Intent, String, short)
     */
    public static short SafeGetShort(final Intent i, final String key) {
        return SafeGetShort(i, key, (short) 0);
    }

    /**
     * Safe get for short
     */
    public static short SafeGetShort(final Intent i, final String key, final short defaultValue) {
        if (i == null | TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        return i.getShortExtra(key, defaultValue);
    }

    /**
     * @see IntentUtils#SafeGetLong(android.content.Intent, String, long)
     */
    public static long SafeGetLong(final Intent i, final String key) {
        return SafeGetLong(i, key, 0L);
    }

    /**
     * Safe  get for long
     */
    public static long SafeGetLong(final Intent i, final String key, final long defaultValue) {
        if (i == null | TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        return i.getLongExtra(key, defaultValue);
    }

    /**
     * Safe  get for Serializable object
     *
     * @param <T>          Serializable object type
     * @param i            Intent to fetch Serializable from
     * @param key          Key to look for
     * @param defaultValue default object value
     * @return T object or defaultValue if missing
     */
    public static <T extends Serializable> T SafeGetSerializable(final Intent i, final String key, final T defaultValue) {
        if (i == null | TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        // Because of erasure this cast is not checked here. An extra of another Serializable type
        // makes the caller throw ClassCastException when it assigns the result.
        @SuppressWarnings("unchecked") final T result = (T) i.getSerializableExtra(key);
        if (result == null) {
            return defaultValue;
        }

        return result;
    }

    /**
     * Safe get field
     */
    public static int SafeGetInteger(Intent i, String key) {
        return SafeGetInteger(i, key, 0);
    }

    /**
     * @see IntentUtils#SafeGetIntent(android.content.Intent, String, android.content.Intent)
     */
    public static Intent SafeGetIntent(final Intent i, final String key) {
        return SafeGetIntent(i, key, null);
    }

    /**
     * Safe read for nested intent extra
     */
    public static Intent SafeGetIntent(final Intent i, final String key, final Intent defaultValue) {
        if (i == null | TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        final Intent result = i.getParcelableExtra(key);
        if (result == null) {
            return defaultValue;
        }

        return result;
    }

    /**
     * Get Array List of Strings from Intent's extras
     *
     * @param intent       - source intent
     * @param key          - keyname for value
     * @param defaultValue - value if it's not found
     * @return ArrayList of Strings
     */
    public static ArrayList<String> SafeGetStringArrayList(final Intent intent, final String key,
                                                           final ArrayList<String> defaultValue) {
        if (intent == null | TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        final ArrayList<String> result = intent.getStringArrayListExtra(key);
        if (result == null) {
            return defaultValue;
        }

        return result;
    }

    /**
     * @return the same intent with set of string extra data
     */
    public static Intent SafePutCharSequence(Intent intent, String key, CharSequence adata) {
        // Returns null rather than the intent when the intent is null or the key is empty. A
        // caller chaining on the result must check for null. Otherwise putExtra returns the same
        // intent.
        if (intent == null | TextUtils.isEmpty(key)) {
            return null;
        }

        return intent.putExtra(key, adata);
    }

    /**
     * @return the same intent with set of string extra data
     */
    public static Intent SafePutString(Intent intent, String key, String adata) {
        if (intent == null | TextUtils.isEmpty(key)) {
            return null;
        }

        return intent.putExtra(key, adata);
    }

    /**
     * @return the same intent with set of Parcelable extra data
     */
    public static Intent SafePutParcelable(Intent intent, String key, Parcelable adata) {
        if (intent == null | TextUtils.isEmpty(key)) {
            return null;
        }

        return intent.putExtra(key, adata);
    }

    /**
     * @return the same intent with set of Serializable extra data
     */
    public static Intent SafePutSerializable(Intent intent, String key, Serializable adata) {
        if (intent == null | TextUtils.isEmpty(key)) {
            return null;
        }

        return intent.putExtra(key, adata);
    }

    /**
     * @return the same intent with set of boolean extra data
     */
    public static Intent SafePutBoolean(Intent intent, String key, boolean adata) {
        if (intent == null | TextUtils.isEmpty(key)) {
            return null;
        }

        return intent.putExtra(key, adata);
    }

    /**
     * @return the same intent with set of integer extra data
     */
    public static Intent SafePutInteger(final Intent intent, final String key, final int adata) {
        if (intent == null | TextUtils.isEmpty(key)) {
            return null;
        }

        return intent.putExtra(key, adata);
    }

    /**
     * @return the same intent with set of long extra data
     */
    public static Intent SafePutLong(final Intent intent, final String key, final long adata) {
        if (intent == null | TextUtils.isEmpty(key)) {
            return null;
        }

        return intent.putExtra(key, adata);
    }

    /**
     * Safe get for  intent data
     *
     * @param a Activity to fetch data from
     * @return Intent Data or null
     */
    public static Uri SafeGetDataUri(final Activity a) {
        if (a == null) {
            return null;
        }

        Intent i = a.getIntent();
        if (i == null) {
            return null;
        }

        return i.getData();
    }

    /**
     * Safe get for intent data
     */
    public static Uri SafeGetDataUri(final Intent intent) {
        if (intent == null) {
            return null;
        }

        return intent.getData();
    }

    /**
     * @see IntentUtils#SafeGetParcelable(android.content.Intent, String, android.os.Parcelable)
     */
    public static <T extends Parcelable> T SafeGetParcelable(final Intent i, final String key) {
        return SafeGetParcelable(i, key, null);
    }

    /**
     * Safe get parcelable
     *
     * @param <T>          Class which extends Parcelable
     * @param i            Intent to fetch from
     * @param key          Key to look for
     * @param defaultValue Default value
     * @return instance of T or defaultValue if missing
     */
    public static <T extends Parcelable> T SafeGetParcelable(final Intent i, final String key, final Parcelable defaultValue) {
        if (i == null | TextUtils.isEmpty(key)) {
            // Totally unsafe
            //noinspection unchecked
            return (T) defaultValue;
        }

        final Bundle b = i.getExtras();
        if (b == null) {
            // Totally unsafe
            //noinspection unchecked
            return (T) defaultValue;
        }

        // A key that is present but mapped to null passes this check, so null is returned rather
        // than defaultValue. The default is typed Parcelable, not T, so a mismatched default also
        // fails only at the caller.
        if (!b.containsKey(key)) {
            // Totally unsafe
            //noinspection unchecked
            return (T) defaultValue;
        }

        // Totally unsafe
        //noinspection unchecked
        return b.getParcelable(key);
    }

    /**
     * @see IntentUtils#SafeGetUri(android.content.Intent, String, android.net.Uri)
     */
    public static Uri SafeGetUri(final Intent i, final String key) {
        return SafeGetUri(i, key, null);
    }

    /**
     * Safe get for URI
     */
    public static Uri SafeGetUri(final Intent i, final String key, final Uri defaultValue) {
        if (i == null | TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        final Bundle b = i.getExtras();
        if (b == null) {
            return defaultValue;
        }

        if (!b.containsKey(key)) {
            return defaultValue;
        }

        // Here T is inferred as Uri, so a Parcelable extra of another type throws
        // ClassCastException in this method. A key mapped to null returns null, not defaultValue.
        return b.getParcelable(key);
    }

    /**
     * Wraps Intent.removeFlags()
     */
    public static void removeFlag(Intent intent, int flag) {
        if (intent == null) {
            return;
        }

        // Intent.removeFlags exists from API 26. Before that the bits are cleared by hand with the
        // same result. For example, flags 0b1110 with flag 0b0110 become 0b1000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(flag);
        } else {
            int flags = intent.getFlags();
            flags &= ~flag;
            intent.setFlags(flags);
        }
    }

    /**
     * Check whether Intent has flag
     *
     * @param intent Intent to check flags for
     * @param flag   flag to check
     * @return boolean whether flag is set up or not
     */
    public static boolean hasFlag(Intent intent, int flag) {
        if (intent == null) {
            return false;
        }

        return Utils.hasFlag(intent.getFlags(), flag);
    }

    public static Intent toIntent(Map<String, String> map) {
        final Intent intent = new Intent();
        // A null map gives an empty Intent, not null. Each value is stored as a String extra.
        if (map == null) {
            return intent;
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        return intent;
    }

    public static Intent toIntent(JSONObject json) throws JSONException {
        final Intent intent = new Intent();
        // A null object gives an empty Intent, not null.
        if (json == null) {
            return intent;
        }

        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object obj = json.get(key);
            // Each value is checked for Parcelable first, so a value that is both is stored as
            // Parcelable. Strings, numbers and booleans are Serializable. Nested objects, arrays
            // and JSONObject.NULL are neither, so they are dropped without error.
            if (obj instanceof Parcelable) {
                intent.putExtra(key, (Parcelable) obj);
            } else if (obj instanceof Serializable) {
                intent.putExtra(key, (Serializable) obj);
            }
        }

        return intent;
    }

    public static boolean contains(List<Intent> list, Intent intent) {
        if (list == null) {
            return false;
        }

        // A null intent matches a null element, because isSameIntent treats two nulls as equal.
        for (Intent item : list) {
            if (isSameIntent(item, intent)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares action, component, flags and extras only. Data URI, type and categories are not
     * compared, so intents that differ only there count as the same. Two null intents are equal.
     */
    public static boolean isSameIntent(Intent intent1, Intent intent2) {
        if (intent1 == null && intent2 == null) {
            return true;
        }

        if (intent1 == null || intent2 == null) {
            return false;
        }

        // TextUtils.equals treats null and "" as different, so an intent with no action never
        // matches one with an empty action.
        if (!TextUtils.equals(intent1.getAction(), intent2.getAction())) {
            return false;
        }

        ComponentName componentName1 = intent1.getComponent();
        ComponentName componentName2 = intent2.getComponent();

        // This block and the next one make the comparison symmetric. If exactly one component is
        // null the intents differ; if both are null this step is passed.
        if (componentName1 != null) {
            if (!componentName1.equals(componentName2)) {
                return false;
            }
        }

        if (componentName2 != null) {
            if (!componentName2.equals(componentName1)) {
                return false;
            }
        }

        if (intent1.getFlags() != intent2.getFlags()) {
            return false;
        }

        Bundle bundle1 = intent1.getExtras();
        Bundle bundle2 = intent2.getExtras();

        return BundleUtils.isSameBundle(bundle1, bundle2);
    }

    /**
     * Method checks weither exists Activity which can handle passed action.
     * If it's exist then creates Intent object for passed action.
     *
     * @param context input context
     * @param action  checked action
     * @return Intent object if there is any activity.
     */
    public static Intent SafeGetIntent(final Context context, final String action) {
        // Returns null when no activity resolves the action, so the result can be passed on
        // without a further check.
        if (!isIntentAvailable(context, action)) {
            return null;
        }

        return new Intent(action);
    }

    /**
     * Checks if there are available activities to handle intent's action
     *
     * @param context - context used to query the package manager
     * @param action  - action string
     * @return true if activity is known to handle that action
     */
    public static boolean isIntentAvailable(final Context context, final String action) {
        // context must be non-null. MATCH_DEFAULT_ONLY keeps only activities declaring
        // CATEGORY_DEFAULT, which an implicit startActivity requires.
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }


}
