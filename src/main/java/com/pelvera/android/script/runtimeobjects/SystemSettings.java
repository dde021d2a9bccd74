/*
 * Exposes device and system settings to the scripting runtime through two routes. On the Rhino
 * JavaScript side, each @ScriptAllowed method becomes a callable property, and get/put on other
 * names read or write Settings entries. On the VBScript-style side, GetTypeInfo,
 * GetPropertyManager and Invoke work from a static type-info table built once when the class
 * loads. Property reads and writes turn a Settings constant name into its key and go through the
 * content resolver, while the two GMT offset properties are computed from the default time zone
 * with a set of calendar helpers. Calls that need UI reach the app's last visible edit view
 * through the application object, and several calls block the calling thread until a broadcast
 * reply, a store task or an NTP exchange completes.
 */
package com.pelvera.android.script.runtimeobjects;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.google.android.play.core.tasks.Tasks;
import com.instacart.library.truetime.TrueTime;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.callbacks.AppUpdateStartActivityCallback;
import com.pelvera.android.script.exceptions.PropertyNotFoundException;
import com.pelvera.android.script.other.ScriptOverlayPermissionRequestTask;
import com.pelvera.android.script.other.ScriptPermissionsRequestTask;
import com.pelvera.android.script.receivers.SystemSettingsBroadcastReceiver;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.android.utils.XOne;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Kit;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * One instance serves two callers: as a Rhino BaseFunction it answers JavaScript property access
 * and calls, and as an IRuntimeObject it answers Invoke with the flag values 0, 1 and 2.
 */
@ScriptAllowed
public class SystemSettings extends BaseFunction implements IRuntimeObject {

    private static final String NAME = "SystemSettings";
    /**
     * Matched by GetProperty with a case-sensitive compareTo, so scripts must use exactly this
     * spelling.
     */
    private static final String PROPERTY_GMT_OFFSET = "GMT_OFFSET";
    private static final String PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME = "GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME";
    /**
     * Handed to ScriptPermissionsRequestTask as the request code of the runtime permission request
     * started by requestPermissions.
     */
    private static final int REQUEST_CODE_PERMISSIONS_SCRIPT_SYSTEMSETTINGS = 8007;
    /**
     * The same action string is put in the "target" extra of the isPasswordSecured broadcast, so a
     * reply sent back with that action reaches the receiver registered with this filter.
     */
    private final IntentFilter intentFilter = new IntentFilter("target_message_result_action");
    /**
     * Built with this instance, so the receiver can reach the public setResult and setFinished
     * setters that end the isPasswordSecured wait.
     */
    private final SystemSettingsBroadcastReceiver receiver = new SystemSettingsBroadcastReceiver(this);
    /**
     * Volatile because one thread writes these flags while the thread in isPasswordSecured polls
     * them; without it the polling loop might never see the change.
     */
    private volatile boolean bResult = false;
    private volatile boolean bFinished = false;
    /**
     * Holds the application context, taken in the constructor, so the object never keeps an
     * activity alive; getApp relies on this being the application object.
     */
    private final Context context;
    private final IScriptRuntime scriptRuntime;

    /**
     * Type metadata for the VBScript side, keyed by exact name; function entries are stored
     * lowercase and Settings fields under their constant names, and GetTypeInfo falls back to a
     * case-insensitive scan.
     */
    private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
    /**
     * Filled by reflection when the class loads; addJavascriptFunctions turns each of these
     * methods into a JavaScript property on every new instance.
     */
    private final static ArrayList<java.lang.reflect.Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(SystemSettings.class, ScriptAllowed.class);
    /**
     * Maps a Settings constant name, such as a field of Settings.Global, to its Field, so a
     * property name can be turned into the actual settings key by reading the static value.
     */
    private final static HashMap<String, Field> publicFields = new HashMap<String, Field>();
    /**
     * Lazy static cache filled on the first call to getPowerManagerIntentList and reused by every
     * later instance; once built it is never rebuilt, even when it is empty.
     */
    private static ArrayList<Intent> lstPowerManagerIntents;

    static {
        // Static initializers run in source order, so this block must stay after the three static
        // collections above; moved earlier, initTypeInfoData would write into null maps.
        initTypeInfoData();
    }

    /**
     * Registers the script methods during construction, so a new instance is usable from
     * JavaScript straight away.
     */
    public SystemSettings(Context context, IScriptRuntime scriptRuntime) {
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new SystemSettings(getContext(), this.scriptRuntime);
    }

    private Context getContext() {
        return this.context;
    }

    private PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    /**
     * Throws instead of returning null, so callers such as clearApplicationData can use the result
     * directly.
     */
    private ActivityManager getActivityManager() {
        Object o = getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (o instanceof ActivityManager)
            return (ActivityManager) o;
        else
            throw new UnsupportedOperationException("Cannot obtain ActivityManager instance");
    }

    /**
     * Cast of the application context; it throws ClassCastException if the application class does
     * not implement IXoneAndroidApp, and every UI-dependent method goes through here.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) this.getContext();
    }

    private ContentResolver getContentResolver() {
        return getContext().getContentResolver();
    }

    /**
     * Each wrapper is stored through ScriptableObject.putProperty, which lands in put below; put
     * sees a BaseFunctionJavaMethodWrapper and stores it on the base object instead of treating it
     * as a settings write.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (java.lang.reflect.Method m : lstScriptAllowedMethods)
            ScriptableObject.putProperty(this, m.getName(), new BaseFunctionJavaMethodWrapper(this, m));
    }

    // Init type info hash with the settings fields and the script functions
    private static void initTypeInfoData() {
        IRuntimeTypeInfo tiHolder;

        // Before API 17 the System fields are used; from API 17 the array is replaced entirely by
        // the Global fields, so only one of the two sets is ever registered and both GetProperty
        // and SetProperty follow the same split.
        Field[] fields = Settings.System.class.getFields();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            fields = Settings.Global.class.getFields();

        for (Field field : fields) {
            String name = field.getName();
            publicFields.put(name, field);

            tiHolder = new XoneVBSTypeInfoHolder(name, RuntimeTypeInfoType.RTTI_PROPERTY);
            lstTypeInfoList.put(tiHolder.getName(), tiHolder);
        }

        // The two computed offsets are added after the Settings fields, so a same-named field
        // would be overwritten in lstTypeInfoList but would still win in GetProperty, which checks
        // publicFields first.
        tiHolder = new XoneVBSTypeInfoHolder(PROPERTY_GMT_OFFSET, RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder(PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME, RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("ispasswordsecured", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("getbrightness", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("setbrightness", RuntimeTypeInfoType.RTTI_FUNCTION);
        // AddParam records the parameter name, a type code and whether it is optional; the type
        // codes are passed through to XoneVBSTypeInfoHolder unchanged.
        tiHolder.AddParam("brightness", 2, false);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("setbrightnessmode", RuntimeTypeInfoType.RTTI_FUNCTION);
        tiHolder.AddParam("brightnessmode", 2, false);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("gethardwareids", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("addpinshortcut", RuntimeTypeInfoType.RTTI_FUNCTION);
        tiHolder.AddParam("object", 8, false);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("getnetworktime", RuntimeTypeInfoType.RTTI_FUNCTION);
        tiHolder.AddParam("object", 8, false);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("ispermissiongranted", RuntimeTypeInfoType.RTTI_FUNCTION);
        tiHolder.AddParam("object", 8, false);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("requestpermissions", RuntimeTypeInfoType.RTTI_FUNCTION);
        tiHolder.AddParam("object", 8, false);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("showappsettingswindow", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("isignoringbatteryoptimizations", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Registered as optional to match isIgnoringBatteryOptimizations, which falls back to this
        // app's own package when no name is passed.
        tiHolder.AddParam("packageName", 1, true);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("requestignorebatteryoptimizations", RuntimeTypeInfoType.RTTI_FUNCTION);
        tiHolder.AddParam("usePermission", 6, true);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("requestignorespecialbatteryoptimizations", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("isairplanemode", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("mergejavascriptcache", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("clearjavascriptcache", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("clearbitmapcache", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("clearapplicationdata", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);

        tiHolder = new XoneVBSTypeInfoHolder("checkmarketupdate", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Optional, because checkMarketUpdate defaults to "immediate" when the argument is
        // missing.
        tiHolder.AddParam("updatetype", 1, true);
        lstTypeInfoList.put(tiHolder.getName(), tiHolder);
    }

    @Override
    public IRuntimeScope getScope() {
        // Without a runtime there is no scope to report, so null is returned instead of failing.
        if (this.scriptRuntime == null)
            return null;

        return this.scriptRuntime.getCurrentScope();
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String funcname) {
        // Fast path with the exact key; the loop below only runs on a miss and compares
        // case-insensitively, so "GetBrightness" still finds the entry stored as "getbrightness".
        if (lstTypeInfoList.containsKey(funcname))
            return lstTypeInfoList.get(funcname);

        for (String s : lstTypeInfoList.keySet())
            if (!TextUtils.isEmpty(s) && funcname.compareToIgnoreCase(s) == 0)
                return lstTypeInfoList.get(s);

        return null;
    }

    @Override
    public Object GetPropertyManager(String funcname, Object[] params) {
        // The type info may be null for unregistered names; the property manager is built anyway
        // and receives the raw parameters for later evaluation.
        IRuntimeTypeInfo iTypeInfo = GetTypeInfo(funcname);
        XoneVBSPropertyManager propertyManager = new XoneVBSPropertyManager(funcname, this, this.scriptRuntime, iTypeInfo);
        propertyManager.setParameters(params);

        return propertyManager;
    }

    @Override
    public Object Invoke(String method, int wFlags, Object[] params) throws IllegalAccessException, Settings.SettingNotFoundException, InterruptedException, IOException, IntentSender.SendIntentException {
        Object result = null;

        // 2: property get, 1: property set, 0: function call
        if (wFlags == 2)
            result = GetProperty(method);
        else if (wFlags == 1)
            SetProperty(method, params);
        else if (wFlags == 0) {
            // Lowercased with Locale.US so names compare the same on devices whose default locale
            // changes case rules, such as a Turkish locale turning "I" into a dotless "ı".
            String methodLower = method.toLowerCase(Locale.US);
            switch (methodLower) {
                // The switch list is wider than lstTypeInfoList: getbrightnessmode, getpackagename
                // and getshareduserid are callable here but have no type-info entry, so
                // GetTypeInfo returns null for them.
                case "getbrightness":
                    result = getBrightness();
                    break;
                case "setbrightness":
                    result = setBrightness(params);
                    break;
                case "getbrightnessmode":
                    result = getBrightnessMode();
                    break;
                case "setbrightnessmode":
                    result = setBrightnessMode(params);
                    break;
                case "ispasswordsecured":
                    result = isPasswordSecured();
                    break;
                case "getpackagename":
                    result = getPackageName();
                    break;
                case "getshareduserid":
                    result = getSharedUserId();
                    break;
                case "gethardwareids":
                    result = getHardwareIds();
                    break;
                case "addpinshortcut":
                    result = addPinShortcut(params);
                    break;
                case "getnetworktime":
                    result = getNetworkTime(params);
                    break;
                case "ispermissiongranted":
                    result = isPermissionGranted(params);
                    break;
                case "requestpermissions":
                    result = requestPermissions(params);
                    break;
                case "showappsettingswindow":
                    result = showAppSettingsWindow();
                    break;
                case "isignoringbatteryoptimizations":
                    result = isIgnoringBatteryOptimizations(params);
                    break;
                case "requestignorebatteryoptimizations":
                    result = requestIgnoreBatteryOptimizations(params);
                    break;
                case "requestignorespecialbatteryoptimizations":
                    result = requestIgnoreSpecialBatteryOptimizations(params);
                    break;
                case "isairplanemode":
                    result = isAirplaneMode();
                    break;
                case "mergejavascriptcache":
                    result = mergeJavascriptCache();
                    break;
                case "clearjavascriptcache":
                    result = clearJavascriptCache();
                    break;
                case "clearbitmapcache":
                    result = clearBitmapCache();
                    break;
                case "clearapplicationdata":
                    result = clearApplicationData();
                    break;
                case "checkmarketupdate":
                    result = checkMarketUpdate(params);
                    break;
                default:
                    // Reached for any function name not listed here, including @ScriptAllowed
                    // methods that JavaScript can call, such as getWallpaper.
                    throw new IllegalArgumentException(getName() + ": Function/method/property " + method + " not implemented");
            }
        } else
            throw new IllegalArgumentException(getName() + ": Invalid invoke type " + wFlags + " on function/method/property " + method);

        return result;
    }

    private Object GetProperty(String method) throws IllegalAccessException {
        Object value;
        // Lookup is by exact case; field.get(null) reads the static constant, which is the key
        // string used by the settings provider.
        Field field = publicFields.get(method);
        if (field != null) {
            String fieldClean = (String) field.get(null);
            // Mirrors initTypeInfoData: on API 17 and above only Global fields are in
            // publicFields, so reads go to Settings.Global; below that they go to Settings.System.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                value = Settings.System.getString(getContentResolver(), fieldClean);
            else
                value = Settings.Global.getString(getContentResolver(), fieldClean);
        } else if (method.compareTo(PROPERTY_GMT_OFFSET) == 0)
            value = getGmtOffset();
        else if (method.compareTo(PROPERTY_GMT_OFFSET_WITH_DAYLIGHT_SAVING_TIME) == 0)
            value = getGmtOffsetWithDaylightSaving();
        else
            throw new PropertyNotFoundException(getName() + ": Property " + method + " not implemented.");

        return value;
    }

    private void SetProperty(String method, Object[] params) throws IllegalAccessException {
        // Exactly one value is required; a property set with no argument or with two fails here
        // before any field lookup.
        Utils.CheckIncorrectParamCount(method, params, 1);
        Field field = publicFields.get(method);
        if (field != null) {
            String fieldClean = (String) field.get(null);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The write is chosen by the runtime type of the value; a Double is narrowed to
                // float, and any other type, such as a Boolean, writes nothing and the method
                // still returns normally.
                if (params[0] instanceof Float)
                    Settings.System.putFloat(getContentResolver(), fieldClean, (Float) params[0]);
                else if (params[0] instanceof Integer)
                    Settings.System.putInt(getContentResolver(), fieldClean, (Integer) params[0]);
                else if (params[0] instanceof Long)
                    Settings.System.putLong(getContentResolver(), fieldClean, (Long) params[0]);
                else if (params[0] instanceof Double)
                    Settings.System.putFloat(getContentResolver(), fieldClean, ((Double) params[0]).floatValue());
                else if (params[0] instanceof String)
                    Settings.System.putString(getContentResolver(), fieldClean, (String) params[0]);
            } else if (params[0] instanceof Float)
                Settings.Global.putFloat(getContentResolver(), fieldClean, (Float) params[0]);
            else if (params[0] instanceof Integer)
                Settings.Global.putInt(getContentResolver(), fieldClean, (Integer) params[0]);
            else if (params[0] instanceof Long)
                Settings.Global.putLong(getContentResolver(), fieldClean, (Long) params[0]);
            else if (params[0] instanceof Double)
                Settings.Global.putFloat(getContentResolver(), fieldClean, ((Double) params[0]).floatValue());
            else if (params[0] instanceof String)
                Settings.Global.putString(getContentResolver(), fieldClean, (String) params[0]);

            return;
        }

        // Only reached when the name is not a Settings field; the two GMT offsets are read-only
        // because SetProperty never handles them.
        throw new PropertyNotFoundException(getName() + ": Property " + method + " not implemented.");
    }

    @Override
    public Object get(final String name, final Scriptable start) {
        Object value;
        try {
            // Every JavaScript property read tries the settings first, so a Settings constant name
            // shadows any ordinary property of the same name on this object.
            value = GetProperty(name);
        } catch (PropertyNotFoundException ex) {
            // Unknown names fall back to normal Rhino lookup, which is how script code reaches the
            // method wrappers stored by addJavascriptFunctions.
            value = super.get(name, start);
        } catch (IllegalAccessException e) {
            throw ExceptionUtils.throwUnchecked(e);
        }

        return value;
    }

    @Override
    public void put(final String name, final Scriptable start, final Object value) {
        try {
            // Function wrappers go straight to the base object so that registering script methods
            // is never turned into a settings write.
            if (value instanceof BaseFunctionJavaMethodWrapper)
                super.put(name, start, value);
            else
                SetProperty(name, new Object[]{value});
        } catch (PropertyNotFoundException ex) {
            // A name that is not a Settings field becomes an ordinary property on the object, so
            // scripts can still attach their own values.
            super.put(name, start, value);
        } catch (IllegalAccessException e) {
            throw ExceptionUtils.throwUnchecked(e);
        }
    }

    @ScriptAllowed()
    public boolean isPasswordSecured() throws InterruptedException {
        // A profile or device owner can ask DevicePolicyManager directly; a null manager reads as
        // not secured.
        if (XOne.isProfileOrDeviceOwner(getContext())) {
            DevicePolicyManager dpm = getDpm();
            return dpm != null && dpm.isActivePasswordSufficient();
        }

        // Both flags are reset before the broadcast so a previous call's answer cannot end this
        // wait early.
        this.setFinished(false);
        this.setResult(false);

        // Without an active managed profile or device owner the method skips the broadcast and
        // returns the false set just above.
        if (XOne.isMdmManagedProfileOrDeviceOwnerActive(getContext())) {
            getContext().registerReceiver(receiver, intentFilter);

            Intent intent = new Intent();
            // Explicit component target, so only that receiver gets the query; it is told to
            // answer with the action registered in intentFilter.
            intent.setClassName("com.pelvera.live.services", "com.pelvera.mdm.receivers.MessagesReceiver");
            intent.putExtra("message", "isPasswordSecured");
            intent.putExtra("target", "target_message_result_action");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The broadcast is sent only if some receiver resolves; otherwise the method returns
            // false at once instead of waiting for a reply that cannot come.
            List<ResolveInfo> list = getPackageManager().queryBroadcastReceivers(intent, 0);
            if (list != null && list.size() > 0) {
                getContext().sendBroadcast(intent);

                // Polls every 100 ms and keeps the calling thread blocked until setFinished(true)
                // is called; the answer is then whatever setResult stored.
                while (!this.getFinished())
                    Thread.sleep(100);
            } else
                return getResult();
        }

        return getResult();
    }

    @ScriptAllowed()
    public double getBrightness() throws Settings.SettingNotFoundException {
        // SCREEN_BRIGHTNESS holds 0 to 255, turned into a percentage; a stored 128 gives 128 / 255
        // * 100 = about 50.2. It throws SettingNotFoundException if the setting is missing.
        double value = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        return value / 255.0 * 100.0;
    }

    @ScriptAllowed()
    public boolean setBrightness(Object... args) {
        final String FUNCTION_NAME = "SetBrightness";
        Utils.CheckNullParameters(FUNCTION_NAME, args);
        Utils.CheckIncorrectParamCount(FUNCTION_NAME, args, 1);

        // The percentage is clamped to 0..100 and then scaled to 0..255; for example 50 gives
        // 127.5, which the int cast below truncates to 127, and 150 is clamped to 100 and gives
        // 255.
        double brightness = NumberUtils.SafeToDouble(args[0]);
        if (brightness < 0.0)
            brightness = 0.0;
        else if (brightness > 100.0)
            brightness = 100.0;

        brightness = brightness / 100.0 * 255.0;

        ContentResolver contentResolver = getContentResolver();
        // Returns false without writing when the app cannot write system settings; in that case
        // the grant screen has just been opened, and the script must call again after the user
        // allows it.
        if (doWriteSettingsPermissionCheck()) return false;

        return Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, (int) brightness);
    }

    @ScriptAllowed()
    public String getBrightnessMode() throws Settings.SettingNotFoundException {
        // Only the two known values 0 and 1 are mapped; any other stored value makes the method
        // throw instead of returning a string.
        int brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);

        String value;
        switch (brightnessMode) {
            case 0:
                value = "manual";
                break;
            case 1:
                value = "automatic";
                break;
            default:
                throw new IllegalArgumentException("GetBrightnessMode(): Unknown brightness mode " + brightnessMode);
        }

        return value;
    }

    @ScriptAllowed()
    public boolean setBrightnessMode(Object... args) {
        final String FUNCTION_NAME = "SetBrightnessMode";
        Utils.CheckNullParameters(FUNCTION_NAME, args);
        Utils.CheckIncorrectParamCount(FUNCTION_NAME, args, 1);

        String brightnessMode = StringUtils.SafeToString(args[0]);
        if (TextUtils.isEmpty(brightnessMode))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty brightness mode");

        int mode;
        // Case-sensitive: "Manual" or "AUTOMATIC" are rejected as unknown modes.
        if (brightnessMode.compareTo("manual") == 0)
            mode = 0;
        else if (brightnessMode.compareTo("automatic") == 0)
            mode = 1;
        else
            throw new IllegalArgumentException("SetBrightnessMode(): Unknown brightness mode " + brightnessMode);

        ContentResolver contentResolver = getContentResolver();
        if (doWriteSettingsPermissionCheck()) return false;

        return Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    @ScriptAllowed()
    public NativeObject getHardwareIds() {
        // Result shape: deviceIdCount, then deviceId0 to deviceId(n-1), then wifiMacAddress and
        // androidId; a script should read the count before indexing.
        NativeObject result = new NativeObject();

        TelephonyManager telephonyManager = getTelephonyManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 each SIM slot is asked separately; a slot that throws SecurityException
            // or returns an empty id is skipped, so the count can be lower than the number of
            // slots.
            int phoneCount = telephonyManager.getPhoneCount();

            ArrayList<String> lstDeviceIds = new ArrayList<>();
            for (int i = 0; i < phoneCount; i++) {
                String currentDeviceId;
                try {
                    currentDeviceId = telephonyManager.getDeviceId(i);
                } catch (SecurityException se) {
                    continue;
                }

                if (!TextUtils.isEmpty(currentDeviceId))
                    lstDeviceIds.add(currentDeviceId);
            }

            // On API 29 and above, when no slot returned an id, the ids are taken from
            // Utils.getMultipleDeviceIdsFromDpc instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && lstDeviceIds.size() <= 0)
                lstDeviceIds.addAll(Utils.getMultipleDeviceIdsFromDpc(this.context));

            ScriptableObject.putProperty(result, "deviceIdCount", lstDeviceIds.size());
            for (int i = 0; i < lstDeviceIds.size(); i++)
                ScriptableObject.putProperty(result, "deviceId" + i, lstDeviceIds.get(i));

        } else {
            // Older API levels expose a single id, so the count is 0 or 1.
            String deviceId = telephonyManager.getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                ScriptableObject.putProperty(result, "deviceIdCount", 0);
            } else {
                ScriptableObject.putProperty(result, "deviceIdCount", 1);
                ScriptableObject.putProperty(result, "deviceId0", deviceId);
            }
        }

        String wifiAddress = Utils.getWifiMac(getContext());
        if (TextUtils.isEmpty(wifiAddress))
            wifiAddress = "";

        // The fixed address 02:00:00:00:00:00 is reported as an empty string, the same as a
        // missing address.
        if (TextUtils.equals(wifiAddress, "02:00:00:00:00:00"))
            wifiAddress = "";

        ScriptableObject.putProperty(result, "wifiMacAddress", wifiAddress);
        ScriptableObject.putProperty(result, "androidId", Utils.getAndroidId(getContext()));

        return result;
    }

    @ScriptAllowed
    public Object addPinShortcut(Object... args) throws FileNotFoundException {
        final String FUNCTION_NAME = "AddPinShortcut";
        Utils.CheckNullParameters(FUNCTION_NAME, args);
        Utils.CheckIncorrectParamCount(FUNCTION_NAME, args, 1);
        if (!(args[0] instanceof NativeObject))
            throw new IllegalArgumentException("Invalid parameter type");

        NativeObject jsParameters = (NativeObject) args[0];

        // The parameter object is read as id, label, icon and extras; only extras may be absent,
        // and it becomes an empty Bundle.
        String id = RhinoUtils.SafeGetString(jsParameters, "id", null);
        String label = RhinoUtils.SafeGetString(jsParameters, "label", null);
        File icon = RhinoUtils.SafeGetIconFile(getContext(), jsParameters, "icon", null);
        Bundle intentBundle = RhinoUtils.SafeGetNativeObjectAsBundle(jsParameters, "extras", null);

        if (TextUtils.isEmpty(id))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty id parameter");

        if (TextUtils.isEmpty(label))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty label parameter");

        if (icon == null)
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty icon parameter");

        // The icon file is checked and decoded before the API level check below, so on old devices
        // a bad icon is reported before the unsupported-version error.
        if (!icon.exists())
            throw new FileNotFoundException("AddPinShortcut(): File " + icon.getAbsolutePath() + " doesn't exists");

        if (!icon.isFile())
            throw new FileNotFoundException("AddPinShortcut(): Path " + icon.getAbsolutePath() + " is not a file");

        if (intentBundle == null)
            intentBundle = new Bundle();

        // The id is always added to the extras, overwriting any "id" the script supplied, so the
        // launched intent can tell which shortcut started it.
        intentBundle.putSerializable("id", id);

        Bitmap bitmap = BitmapFactory.decodeFile(icon.getAbsolutePath());
        if (bitmap == null)
            throw new IllegalArgumentException("AddPinShortcut(): Cannot decode icon " + icon.getAbsolutePath());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            throw new UnsupportedOperationException(FUNCTION_NAME + "(): Not available on API levels below 25");

        ShortcutManager shortcutManager = getShortcutManager();
        // The launcher capability check and the pin request exist only from API 26, so on 25 the
        // shortcut is only added as a dynamic one, without the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !shortcutManager.isRequestPinShortcutSupported())
            throw new UnsupportedOperationException(FUNCTION_NAME + "(): Pin shortcuts not available on this launcher app");

        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(getContext(), id);
        builder.setShortLabel(label);
        builder.setLongLabel(label);
        builder.setIcon(Icon.createWithBitmap(bitmap));
        // Clicking the shortcut fires the intent built by getPinShortcutIntent, which carries
        // these extras.
        builder.setIntent(getPinShortcutIntent(intentBundle));

        ArrayList<ShortcutInfo> lstDynamicShortcuts = new ArrayList<>();
        lstDynamicShortcuts.add(builder.build());

        // The shortcut is first published as a dynamic one; the pin request then uses the same
        // ShortcutInfo, and its outcome is not waited for, so the method returns null once the
        // request is sent.
        if (!shortcutManager.addDynamicShortcuts(lstDynamicShortcuts))
            throw new IllegalStateException(FUNCTION_NAME + "(): Failed adding shortcut. Is the shortcut limit reached?");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            shortcutManager.requestPinShortcut(lstDynamicShortcuts.get(0), null);

        return null;
    }

    @ScriptAllowed()
    public Scriptable getNetworkTime(Object... args) throws IOException {
        final String FUNCTION_NAME = "GetNetworkTime";
        // Zero or one argument; a non-object first argument fails the NativeObject cast.
        Utils.CheckIncorrectParamRange(FUNCTION_NAME, args, 0, 1);

        NativeObject jsParameters = (NativeObject) Utils.SafeGetParameter(args, 0, null);

        // TrueTime is initialized once per process; after that every call returns TrueTime.now()
        // and ignores its arguments, including any different ntpServer.
        if (!TrueTime.isInitialized()) {
            String ntpServer;
            // A parameter object without ntpServer yields "" and fails below; only a call with no
            // object at all uses the built-in default host.
            if (jsParameters != null)
                ntpServer = RhinoUtils.SafeGetString(jsParameters, "ntpServer", "");
            else
                ntpServer = "time.google.com";

            if (TextUtils.isEmpty(ntpServer))
                throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty NTP server argument");

            // Blocking network exchange with the NTP host; failures surface as IOException to the
            // script.
            TrueTime.build().withNtpHost(ntpServer).initialize();
        }

        return TypeConverter.toJavascript(TrueTime.now());
    }

    @ScriptAllowed()
    public NativeArray getDeclaredPermissions() {
        List<String> lstPermissions = PermissionManager.getDeclaredPermissions(getContext());
        return new NativeArray(lstPermissions.toArray());
    }

    @ScriptAllowed()
    public NativeArray getGrantedPermissions() {
        // Every declared permission is tested with the full check, so the granted and not-granted
        // lists together cover the declared list with no overlap.
        List<String> lstDeclaredPermissions = PermissionManager.getDeclaredPermissions(getContext());

        ArrayList<String> lstGrantedPermissions = new ArrayList<>();
        for (String s : lstDeclaredPermissions) {
            if (PermissionManager.isPermissionGrantedFullCheck(getContext(), s))
                lstGrantedPermissions.add(s);
        }

        return new NativeArray(lstGrantedPermissions.toArray());
    }

    @ScriptAllowed()
    public NativeArray getNotGrantedPermissions() {
        List<String> lstDeclaredPermissions = PermissionManager.getDeclaredPermissions(getContext());

        ArrayList<String> lstNotGrantedPermissions = new ArrayList<>();
        for (String s : lstDeclaredPermissions) {
            if (!PermissionManager.isPermissionGrantedFullCheck(getContext(), s))
                lstNotGrantedPermissions.add(s);
        }

        return new NativeArray(lstNotGrantedPermissions.toArray());
    }

    @ScriptAllowed
    public boolean isPermissionGranted(Object... args) {
        final String FUNCTION_NAME = "IsPermissionGranted";
        // Exactly one argument, either a single name or an array of names.
        Utils.CheckIncorrectParamCount(FUNCTION_NAME, args, 1);

        HashSet<String> permissions = new HashSet<>();
        Object param = args[0];
        PackageManager packageManager = getPackageManager();

        if (param instanceof CharSequence) {
            String permission = param.toString();
            if (TextUtils.isEmpty(permission))
                throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty permission argument");

            // A name the package manager knows is used as-is; an unknown name is taken as a group
            // name and expanded through PermissionManager.resolvePermissionGroup, which may add
            // several permissions or none.
            try {
                PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
                if (permissionInfo != null)
                    permissions.add(permission);
            } catch (PackageManager.NameNotFoundException e) {
                permissions.addAll(PermissionManager.resolvePermissionGroup(permission));
            }

        } else if (param instanceof NativeArray) {
            NativeArray array = (NativeArray) param;
            // Array entries go through the same name-or-group resolution; a null or non-string
            // entry aborts the whole call with its position in the message.
            for (int i = 0; i < array.size(); i++) {
                Object arrayValue = array.get(i);
                if (arrayValue == null)
                    throw new IllegalArgumentException("IsPermissionGranted(): Empty permission group value found in array position: " + i);

                if (!(arrayValue instanceof CharSequence))
                    throw new IllegalArgumentException("IsPermissionGranted(): Invalid argument of type " + arrayValue.getClass().getSimpleName() + " found in array position: " + i);

                String permission = arrayValue.toString();
                try {
                    PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
                    if (permissionInfo != null)
                        permissions.add(permission);
                } catch (PackageManager.NameNotFoundException e) {
                    permissions.addAll(PermissionManager.resolvePermissionGroup(permission));
                }
            }
        } else
            throw new IllegalArgumentException("IsPermissionGranted(): Invalid argument of type " + param.getClass().getSimpleName());

        // The HashSet drops duplicates from overlapping groups; the result is true only if
        // PermissionManager.arePermissionsGranted accepts the whole set.
        return PermissionManager.arePermissionsGranted(getContext(), permissions);
    }

    /**
     * Synchronized so that two script threads cannot start overlapping permission requests on this
     * instance.
     */
    @ScriptAllowed
    public synchronized FutureScriptWrapper<Boolean> requestPermissions(Object... args) {
        final String FUNCTION_NAME = "RequestPermissions";
        final int MIN_PARAM_COUNT = 1;

        // At least one argument is required and no maximum is set (-1), but only the first object
        // is read.
        Utils.CheckIncorrectParamRange(FUNCTION_NAME, args, MIN_PARAM_COUNT, -1);

        HashSet<String> permissions = new HashSet<>();
        Object param = args[0];
        PackageManager packageManager = getPackageManager();

        if (!(param instanceof NativeObject))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Invalid argument type");

        NativeObject objRequest = (NativeObject) param;

        String requestMessage = RhinoUtils.SafeGetString(objRequest, "requestMessage", null);
        boolean mandatory = RhinoUtils.SafeGetBoolean(objRequest, "mandatory", false);
        // A missing or empty requestMessage falls back to a string resource shown by the
        // permission task.
        if (TextUtils.isEmpty(requestMessage))
            requestMessage = this.context.getString(R.string.you_must_enable_permissions_to_use_this_app);

        NativeArray permissionsArray = RhinoUtils.SafeGetNativeArray(objRequest, "permissions", null);
        if (permissionsArray == null || permissionsArray.getLength() <= 0)
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty permissions array");

        // Permission names are resolved the same way as in isPermissionGranted, with unknown names
        // expanded as groups.
        for (Object arrayValue : permissionsArray) {
            String permission = arrayValue.toString();

            if (TextUtils.isEmpty(permission))
                throw new IllegalArgumentException(FUNCTION_NAME + "(): Empty permission argument");

            try {
                PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
                if (permissionInfo != null)
                    permissions.add(permission);
            } catch (PackageManager.NameNotFoundException e) {
                permissions.addAll(PermissionManager.resolvePermissionGroup(permission));
            }
        }

        // The request needs a visible edit view; without one the call fails before the task is
        // created.
        IXoneActivity activity = (IXoneActivity) getApp().getLastEditView();
        if (activity == null)
            throw new NullPointerException(FUNCTION_NAME + "(): No activity is visible, cannot request permissions");

        ScriptPermissionsRequestTask permissionsRequestTask = new ScriptPermissionsRequestTask(
                mandatory,
                REQUEST_CODE_PERMISSIONS_SCRIPT_SYSTEMSETTINGS,
                requestMessage,
                permissions);

        try {
            // Any checked exception from the activity is rethrown unchecked, so the script sees
            // the original failure.
            activity.requestNeededPermissions(permissionsRequestTask);
        } catch (Exception ex) {
            throw ExceptionUtils.throwUnchecked(ex);
        }

        // The returned wrapper wraps the task, so the script can wait for the outcome of the
        // permission dialog instead of getting it here.
        return new FutureScriptWrapper<>(permissionsRequestTask);
    }

    @ScriptAllowed
    public SystemSettings showAppSettingsWindow() {
        // Below API 23 nothing is opened; the method still returns this so calls can be chained.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return this;

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", this.context.getPackageName(), null));

        this.context.startActivity(intent);
        return this;
    }

    @ScriptAllowed
    public boolean isIgnoringBatteryOptimizations(Object... params) {
        final String FUNCTION_NAME = "IsIgnoringBatteryOptimizations";
        Utils.CheckIncorrectParamRange(FUNCTION_NAME, params, 0, 1);

        // Defaults to this app's package; the version check comes after the argument check, so a
        // bad argument count still throws on old devices, where the answer is always true.
        String packageName = params != null && params.length > 0 ?
                StringUtils.SafeToString(params[0]) :
                getPackageName();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return getPowerManager().isIgnoringBatteryOptimizations(packageName);
    }

    @ScriptAllowed
    public boolean requestIgnoreBatteryOptimizations(Object... params) {
        final String FUNCTION_NAME = "RequestIgnoreBatteryOptimizations";
        Utils.CheckIncorrectParamRange(FUNCTION_NAME, params, 0, 1);

        // usePermission defaults to true; when the argument is given it is converted with
        // SafeToBool, which also falls back to true.
        boolean usePermission = params != null && params.length > 0 ?
                NumberUtils.SafeToBool(params[0], true) :
                true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        Utils.DebugLog("XOneAndroidFramework", "SystemSettings.requestIgnoreBatteryOptimizations() has been invoked");

        Activity currentActivity = getApp().getLastEditView();
        if (currentActivity == null) {
            Utils.DebugLog("XOneAndroidFramework", "No edit view is visible, cannot request battery optimization whitelist");
            return false;
        }

        Intent requestIgnoreOptimizationsIntent;
        // The direct per-app request screen is used only if asked for and
        // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS is granted; otherwise the general optimization
        // settings list opens, and the method returns true in both cases.
        if (usePermission && PermissionManager.isPermissionGranted((Context) getApp(), Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))
            requestIgnoreOptimizationsIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()));
        else
            requestIgnoreOptimizationsIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);

        currentActivity.startActivity(requestIgnoreOptimizationsIntent);
        return true;
    }

    @ScriptAllowed
    public boolean requestIgnoreSpecialBatteryOptimizations(Object... params) {
        Utils.DebugLog("XOneAndroidFramework", "SystemSettings.requestIgnoreSpecialBatteryOptimizations() has been invoked");

        FragmentActivity currentActivity = getApp().getLastEditView();
        if (currentActivity == null) {
            Utils.DebugLog("XOneAndroidFramework", "No edit view is visible, cannot request battery optimization whitelist");
            return false;
        }

        // Every known vendor screen that resolved on this device is launched in turn; an empty
        // list does nothing, yet the method still returns true.
        ArrayList<Intent> pmIntents = getPowerManagerIntentList(this.context);
        if (pmIntents.size() > 0) {
            for (Intent i : pmIntents)
                startActivitySafe(currentActivity, i);
        }

        return true;
    }

    @ScriptAllowed()
    public boolean isBackgroundDataDisabled() {
        // The service is fetched before the version check, so a missing ConnectivityManager throws
        // even below API 24.
        ConnectivityManager connectivityManager = getConnectivityManager();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return false;

        // Only RESTRICT_BACKGROUND_STATUS_ENABLED counts as disabled; the whitelisted and disabled
        // statuses both return false.
        return connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    @ScriptAllowed()
    public boolean isAirplaneMode() {
        // AIRPLANE_MODE_ON moved to Settings.Global in API 17; any non-zero value counts as on,
        // and a missing value reads as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return Settings.Global.getInt(this.context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

        return Settings.System.getInt(this.context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    @ScriptAllowed()
    public boolean mergeJavascriptCache() throws IOException {
        // These cache methods return true unconditionally; failures can only show up as exceptions
        // from the called utility.
        XOneJavascript.mergeDexFiles();
        return true;
    }

    @ScriptAllowed()
    public boolean clearJavascriptCache() {
        XOneJavascript.clearAllClassCaches(getApp());
        return true;
    }

    @ScriptAllowed()
    public boolean clearBitmapCache() {
        PicturesUtils.clearBitmapCache(false);
        return true;
    }

    @ScriptAllowed()
    public boolean clearApplicationData() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            throw new UnsupportedOperationException("ClearApplicationData(): Not available on API levels below 19 (Android 4.4 KitKat)");

        // A false result from clearApplicationUserData is turned into an exception, so a true
        // return means the request was accepted.
        if (!getActivityManager().clearApplicationUserData())
            throw new IllegalStateException("ClearApplicationData(): Cannot delete application data");

        return true;
    }

    @ScriptAllowed()
    public String getPackageName() {
        return getContext().getPackageName();
    }

    @ScriptAllowed()
    public String getSharedUserId() {
        Context context = getContext();
        PackageManager packageManager = getPackageManager();

        String sharedUserId = "";
        try {
            // An app with no sharedUserId gets "" rather than null; a NameNotFoundException for
            // its own package is rethrown unchecked.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null)
                return "";

            sharedUserId = packageInfo.sharedUserId;
            if (sharedUserId == null)
                sharedUserId = "";
        } catch (PackageManager.NameNotFoundException e) {
            throw ExceptionUtils.throwUnchecked(e);
        }

        return sharedUserId;
    }

    @ScriptAllowed
    public int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    @ScriptAllowed
    public String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    @ScriptAllowed
    public int getMinSdkVersion() throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            throw new UnsupportedOperationException("Not available on API levels lower than 24 (Android Nougat)");

        // minSdkVersion on ApplicationInfo exists only from API 24, hence the guard;
        // targetSdkVersion below has no such limit.
        return getPackageManager().getApplicationInfo(this.context.getPackageName(), 0).minSdkVersion;
    }

    @ScriptAllowed
    public int getTargetSdkVersion() throws PackageManager.NameNotFoundException {
        return getPackageManager().getApplicationInfo(this.context.getPackageName(), 0).targetSdkVersion;
    }

    @ScriptAllowed()
    public void getWallpaper(Object... args) throws IOException {
        final String FUNCTION_NAME = "GetWallpaper";
        Utils.CheckIncorrectParamCount(FUNCTION_NAME, args, 1);

        // A null or empty argument is rejected before path resolution.
        String filePath = StringUtils.SafeToString(args[0], null);
        if (TextUtils.isEmpty(filePath))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): File name cannot be null");

        // The script-given name is resolved against the app name and execution path by
        // Utils.getPathFromAllDirectories; an empty result means no usable path.
        filePath = Utils.getPathFromAllDirectories(getApp().getAppName(), getApp().getExecutionPath(), filePath);
        if (TextUtils.isEmpty(filePath))
            throw new IllegalArgumentException("Cannot obtain file path");

        File destinationFile = new File(filePath);
        File destinationFolder = destinationFile.getParentFile();
        // Missing parent folders are created first, so the output stream below can open the file.
        if (destinationFolder != null && !destinationFolder.exists()) {
            if (!destinationFolder.mkdirs())
                throw new IOException("Cannot create parent folder " + destinationFolder.getAbsolutePath());
        }

        WallpaperManager manager = getWallpaperManager();

        Drawable wallpaperDrawable = manager.getDrawable();
        if (wallpaperDrawable == null)
            throw new NullPointerException("Cannot obtain wallpaper");

        Bitmap wallpaper = PicturesUtils.toBitmap(wallpaperDrawable);
        if (wallpaper == null)
            throw new NullPointerException("Cannot obtain wallpaper bitmap");

        FileOutputStream fos = new FileOutputStream(destinationFile);
        try {
            //noinspection ConstantConditions
            wallpaper.compress(PicturesUtils.getTargetImageExtension(destinationFile), 100, fos);
        } finally {
            Utils.closeSafely(fos);
        }
    }

    @ScriptAllowed()
    public void setWallpaper(Object... args) throws IOException {
        final String FUNCTION_NAME = "SetWallpaper";
        Utils.CheckIncorrectParamCount(FUNCTION_NAME, args, 1);

        String filePath = StringUtils.SafeToString(args[0], null);
        if (TextUtils.isEmpty(filePath))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): File name cannot be null");

        filePath = Utils.getPathFromAllDirectories(getApp().getAppName(), getApp().getExecutionPath(), filePath);
        if (TextUtils.isEmpty(filePath))
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Cannot obtain file path");

        // The file is decoded before the permission check, so an unreadable file is reported even
        // when SET_WALLPAPER is missing.
        Bitmap fileBitmap = BitmapFactory.decodeFile(filePath);
        if (fileBitmap == null)
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Cannot decode wallpaper bitmap");

        if (!PermissionManager.isPermissionGranted((Context) getApp(), Manifest.permission.SET_WALLPAPER))
            throw new SecurityException(FUNCTION_NAME + "(): Permission " + Manifest.permission.SET_WALLPAPER + " not granted, cannot set wallpaper");

        getWallpaperManager().setBitmap(fileBitmap);
    }

    @ScriptAllowed()
    public boolean isNetworkAutoTimeEnabled() {
        String autoTime;

        // The key string differs by API level; the stored value is parsed with a false default, so
        // a missing setting reads as disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            autoTime = Settings.System.getString(getContentResolver(), Settings.System.AUTO_TIME);
        else
            autoTime = Settings.System.getString(getContentResolver(), Settings.Global.AUTO_TIME);

        return StringUtils.ParseBoolValue(autoTime, false);
    }

    @ScriptAllowed()
    public boolean checkMarketUpdate(Object... parameters) throws IntentSender.SendIntentException, InterruptedException {
        final String FUNCTION_NAME = "CheckMarketUpdate";
        Utils.CheckIncorrectParamRange(FUNCTION_NAME, parameters, 0, 1);

        // Defaults to "immediate"; the switch is case-sensitive, so only the exact strings
        // "flexible" and "immediate" are accepted.
        String updateType = StringUtils.SafeToString(parameters, 0, "immediate");
        int appUpdateType;
        switch (updateType) {
            case "flexible":
                appUpdateType = AppUpdateType.FLEXIBLE;
                break;
            case "immediate":
                appUpdateType = AppUpdateType.IMMEDIATE;
                break;
            default:
                throw new IllegalArgumentException(FUNCTION_NAME + "(): Unknown update type " + updateType);
        }

        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this.context);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        AppUpdateInfo appUpdateInfo;
        try {
            // Tasks.await blocks the calling thread until the store answers; a failed lookup is
            // printed and reported as false instead of thrown.
            appUpdateInfo = Tasks.await(appUpdateInfoTask);
        } catch (ExecutionException e) {
            Throwable unwrappedException = ExceptionUtils.unwrapExecutionException(e);
            unwrappedException.printStackTrace();
            return false;
        }

        int updateStatus = appUpdateInfo.updateAvailability();
        // Only UPDATE_AVAILABLE can lead to true; every other status, known or not, is logged and
        // falls through to false.
        switch (updateStatus) {
            case UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS:
                Utils.DebugLog("XOneAndroidFramework", "SystemSettings.checkMarketUpdate(): DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS");
                break;
            case UpdateAvailability.UNKNOWN:
                Utils.DebugLog("XOneAndroidFramework", "SystemSettings.checkMarketUpdate(): UNKNOWN");
                break;
            case UpdateAvailability.UPDATE_AVAILABLE:
                Utils.DebugLog("XOneAndroidFramework", "SystemSettings.checkMarketUpdate(): UPDATE_AVAILABLE");
                FragmentActivity fragmentActivity = getApp().getLastEditView();
                if (fragmentActivity == null) {
                    Utils.DebugLog("XOneAndroidFramework", "SystemSettings.checkMarketUpdate(): No XOne activity found, cannot launch update. Returning false");
                    return false;
                }

                // The activity must also implement IStartActivityForResult, so the update flow's
                // activity result can be routed back to the callback.
                if (!(fragmentActivity instanceof IStartActivityForResult)) {
                    Utils.DebugLog("XOneAndroidFramework", "SystemSettings.checkMarketUpdate(): No suitable activity found, cannot launch update. Returning false");
                    return false;
                }

                AppUpdateStartActivityCallback callback = new AppUpdateStartActivityCallback();
                IStartActivityForResult startActivityForResultInterface = (IStartActivityForResult) fragmentActivity;
                // The callback is registered before the flow starts, so its request code is
                // already known when the result comes back; true only means the flow was started.
                startActivityForResultInterface.addStartActivityForResultCallback(callback);

                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, appUpdateType, fragmentActivity, callback.getRequestCode());
                return true;
            case UpdateAvailability.UPDATE_NOT_AVAILABLE:
                Utils.DebugLog("XOneAndroidFramework", "SystemSettings.checkMarketUpdate(): UPDATE_NOT_AVAILABLE");
                break;
            default:
                Utils.DebugLog("XOneAndroidFramework", "SystemSettings.checkMarketUpdate(): Unknown status code received. Code: " + updateStatus);
                break;
        }

        return false;
    }

    @ScriptAllowed()
    public boolean hasLocationFeature() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            throw new UnsupportedOperationException("hasLocationFeature(): Not available on API levels below 8 (Android 2.2)");

        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    @ScriptAllowed()
    public boolean hasNetworkLocationFeature() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            throw new UnsupportedOperationException("HasNetworkLocationFeature(): Not available on API levels below 8 (Android 2.2)");

        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
    }

    @ScriptAllowed()
    public boolean hasGpsLocationFeature() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            throw new UnsupportedOperationException("HasGpsLocationFeature(): Not available on API levels below 8 (Android 2.2)");

        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    @ScriptAllowed()
    public NativeArray getFeatures() {
        FeatureInfo[] availableFeatures = getPackageManager().getSystemAvailableFeatures();
        ArrayList<String> lstFeatures = new ArrayList<>();

        if (availableFeatures != null && availableFeatures.length > 0) {
            // Reflection collects the PackageManager FEATURE_ constants and their string values;
            // the lookup below takes the field at the same index, so the two lists must stay
            // aligned.
            List<Field> lstPackageManagerFields = WrapReflection.SafeGetFields(PackageManager.class, "FEATURE_", String.class, Build.VERSION_CODES.N_MR1);
            List<String> lstPackageManagerValues = WrapReflection.GetStaticFieldValues(lstPackageManagerFields);

            for (FeatureInfo fi : availableFeatures) {
                if (fi == null || TextUtils.isEmpty(fi.name))
                    continue;

                String featureDesc = fi.name;

                // A feature whose string matches a constant is reported by the constant's name,
                // for example FEATURE_LOCATION_GPS; unmatched features keep their raw name, and
                // null or unnamed entries are skipped.
                int index = lstPackageManagerValues.indexOf(featureDesc);
                if (index >= 0)
                    featureDesc = lstPackageManagerFields.get(index).getName();

                lstFeatures.add(featureDesc);
            }

            // Both branches convert the same list, so no features yields an empty JavaScript
            // array.
            return TypeConverter.toJavascript(lstFeatures);
        } else
            return TypeConverter.toJavascript(lstFeatures);
    }

    @ScriptAllowed
    public boolean hasOverlayPermission() {
        // Below API 23 the overlay permission is granted at install, so true is returned without a
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return android.provider.Settings.canDrawOverlays(this.context);
    }

    @ScriptAllowed
    public FutureScriptWrapper<Boolean> requestOverlayPermission() {
        IXoneActivity activity = getLastEditView();
        // A null view also fails this instanceof test, so a missing view and one that cannot take
        // activity results give the same error.
        if (!(activity instanceof IStartActivityForResult))
            throw new IllegalStateException("RequestOverlayPermission(): No edit view is visible");

        IStartActivityForResult startActivityForResultInterface = (IStartActivityForResult) activity;

        ScriptOverlayPermissionRequestTask requestTask = new ScriptOverlayPermissionRequestTask(this.context);
        // The task is registered as a result callback before its check runs, so the answer from
        // the settings screen reaches it.
        startActivityForResultInterface.addStartActivityForResultCallback(requestTask);
        requestTask.doOverlayPermissionCheck((Activity) startActivityForResultInterface);

        // Like requestPermissions, the result arrives later through the wrapped task.
        return new FutureScriptWrapper<>(requestTask);
    }

    @ScriptAllowed
    public String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @ScriptAllowed
    public String getGalleryPath() {
        // The public-directory getters return "" when the API level lacks the directory or the
        // platform returns null, never null; documents need API 19 and screenshots API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            return "";

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (path == null)
            return "";

        return path.getAbsolutePath();
    }

    @ScriptAllowed
    public String getDownloadsPath() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            return "";

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (path == null)
            return "";

        return path.getAbsolutePath();
    }

    @ScriptAllowed
    public String getMusicPath() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            return "";

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        if (path == null)
            return "";

        return path.getAbsolutePath();
    }

    @ScriptAllowed
    public String getAlarmsPath() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            return "";

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
        if (path == null)
            return "";

        return path.getAbsolutePath();
    }

    @ScriptAllowed
    public String getRingtonesPath() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            return "";

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        if (path == null)
            return "";

        return path.getAbsolutePath();
    }

    @ScriptAllowed
    public String getDocumentsPath() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return "";

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (path == null)
            return "";

        return path.getAbsolutePath();
    }

    @ScriptAllowed
    public String getScreenshotsPath() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return "";

        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_SCREENSHOTS);
        if (path == null)
            return "";

        return path.getAbsolutePath();
    }

    @ScriptAllowed
    public String getPhoneNumber() {
        String phoneNumber = Utils.getPhoneNumber(getContext());
        // A null number from Utils.getPhoneNumber is returned as "" so scripts always get a
        // string.
        if (phoneNumber == null)
            phoneNumber = "";

        return phoneNumber;
    }

    @ScriptAllowed
    public int getPid() {
        return Process.myPid();
    }

    @ScriptAllowed
    public int getUid() {
        return Process.myUid();
    }

    @ScriptAllowed
    public int getTid() {
        return Process.myTid();
    }

    @ScriptAllowed
    public boolean is64Bit() {
        // Below API 23 the answer is always false, even on a 64-bit process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;

        return Process.is64Bit();
    }

    @ScriptAllowed
    public void killProcess(Object... args) {
        final String FUNCTION_NAME = "KillProcess";
        Utils.CheckNullParameters(FUNCTION_NAME, args);
        Utils.CheckIncorrectParamCount(FUNCTION_NAME, args, 1);

        // Unparseable input converts to -1 and is rejected, so an explicit -1 is refused as well.
        int pid = NumberUtils.SafeToInt(args[0], -1);
        if (pid == -1)
            throw new IllegalArgumentException(FUNCTION_NAME + "(): Process ID argument cannot be empty");

        Process.killProcess(pid);
    }

    @ScriptAllowed
    public int getThreadPriority(Object... args) {
        final String FUNCTION_NAME = "GetThreadPriority";
        Utils.CheckIncorrectParamRange(FUNCTION_NAME, args, 0, 1);

        // With no argument the priority of the calling thread is read, using its own thread id.
        return Process.getThreadPriority(Utils.SafeGetInteger(args, 0, Process.myTid()));
    }

    @ScriptAllowed
    public boolean isPermissionAutoRevokeEnabled(Object... args) {
        final String FUNCTION_NAME = "IsPermissionAutoRevokeEnabled";
        Utils.CheckIncorrectParamRange(FUNCTION_NAME, args, 0, 1);

        // Returns false below API 30; otherwise it reports PackageManager.isAutoRevokeWhitelisted
        // for the given package, or for this app when the name is missing or empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return false;

        String packageName = Utils.SafeGetString(args, 0, null);

        PackageManager pm = getPackageManager();
        if (TextUtils.isEmpty(packageName))
            return pm.isAutoRevokeWhitelisted();
        else
            return pm.isAutoRevokeWhitelisted(packageName);

    }

    @ScriptAllowed
    public boolean isIntuneCompilation() {
        return Utils.isIntuneCompilation();
    }

    @ScriptAllowed
    public String getIntuneId() {
        return Utils.getIntuneId();
    }

    @ScriptAllowed
    public boolean isIntunePinRequired() {
        return Utils.isIntunePinRequired(this.context);
    }

    private IXoneActivity getLastEditView() {
        return (IXoneActivity) getApp().getLastEditView();
    }

    /**
     * Returns null below API 8; isPasswordSecured treats that null as not secured.
     */
    private DevicePolicyManager getDpm() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            return null;

        return (DevicePolicyManager) getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Generic return so callers can assign the result without naming ShortcutManager on old API
     * levels; the unchecked cast is only valid when the target type is ShortcutManager.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private <T> T getShortcutManager() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            throw new UnsupportedOperationException("ShortcutManager not implemented on Android < 7.1");

        Object o = getContext().getSystemService(Context.SHORTCUT_SERVICE);
        if (!(o instanceof ShortcutManager))
            throw new NullPointerException("Cannot obtain ShortcutManager instance");

        //noinspection unchecked
        return (T) o;
    }

    /**
     * These service getters throw on a missing or unexpected service, so callers never need a null
     * check.
     */
    private PowerManager getPowerManager() {
        Object o = getContext().getSystemService(Context.POWER_SERVICE);
        if (!(o instanceof PowerManager))
            throw new NullPointerException("Cannot obtain PowerManager instance");

        return (PowerManager) o;
    }

    private TelephonyManager getTelephonyManager() {
        Object o = getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (!(o instanceof TelephonyManager))
            throw new NullPointerException("Cannot obtain TelephonyManager instance");

        return (TelephonyManager) o;
    }

    private WallpaperManager getWallpaperManager() {
        Object o = getContext().getSystemService(Context.WALLPAPER_SERVICE);
        if (!(o instanceof WallpaperManager))
            throw new NullPointerException("Cannot obtain WallpaperManager instance");

        return (WallpaperManager) o;
    }

    private ConnectivityManager getConnectivityManager() {
        Object o = getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!(o instanceof ConnectivityManager))
            throw new NullPointerException("Cannot obtain ConnectivityManager instance");

        return (ConnectivityManager) o;
    }

    private Intent getPinShortcutIntent(Bundle intentBundle) {
        Intent result = new Intent();
        result.setAction(Intent.ACTION_VIEW);
        // Explicit class name inside this app's own package; the shortcut therefore only works
        // while that alias component exists.
        result.setClassName(getContext(), "com.pelvera.android.framework.MainEntryMessageAlias");

        // The script extras travel as one nested Bundle under "intentBundle", next to a flag
        // asking the entry point to run them.
        result.putExtra("executeOnMessage", true);
        result.putExtra("intentBundle", intentBundle);

        return result;
    }

    private static final double HoursPerDay = 24;
    private static final double MinutesPerDay = 1440;
    private static final double MinutesPerHour = 60;
    private static final double SecondsPerDay = 86400;
    private static final double SecondsPerHour = 3600;
    private static final double SecondsPerMinute = 60;
    private static final double msPerDay = 86400000;
    private static final double msPerHour = 3600000;
    private static final double msPerMinute = 60000;
    private static final double msPerSecond = 1000;

    /**
     * Local time in ms is UTC time plus the zone's raw offset plus one hour when DST applies; with
     * raw +3600000 and DST active, local = t + 7200000.
     */
    private static double getLocalTime(double t) {
        return t + TimeZone.getDefault().getRawOffset() + DaylightSavingTA(t);
    }

    private static double MakeDate(double day, double time) {
        // Day number times 86400000 plus the ms within that day; for example day 1 at 0 ms gives
        // 86400000.
        return day * msPerDay + time;
    }

    private static double TimeWithinDay(double t) {
        // Java's % keeps the sign of t, so negative times are shifted into 0..msPerDay-1; t = -1
        // gives 86399999.
        double result = t % msPerDay;
        if (result < 0)
            result += msPerDay;

        return result;
    }

    private static double MakeDay(double year, double month, double date) {
        // Months outside 0..11 roll into the year, for example year 2000 with month 13 becomes
        // 2001 with month 1; the result is the day number since 1970 of the given 1-based date.
        double y = year + Math.floor(month / 12);
        double m = month % 12;
        if (m < 0)
            m += 12;

        double day = TimeFromYear(y) / msPerDay;
        int yearInt = (int) y;
        int monthInt = (int) m;
        return Math.floor(day) + DayFromMonth(monthInt, yearInt) + date - 1;
    }

    /**
     * Month is zero-based and the result is the days before it in the year; for example month 2
     * (March) gives 60 + 0 - 1 = 59, month 7 gives 210 + 3 - 1 = 212, and leap years add one from
     * March on.
     */
    private static double DayFromMonth(int month, int year) {
        int day = month * 30;

        if (month >= 7)
            day += (month / 2) - 1;
        else if (month >= 2)
            day += ((month - 1) / 2) - 1;
        else
            day += month;

        if (month >= 2 && IsLeapYear(year))
            day += 1;

        return day;
    }

    /**
     * Returns msPerHour when the default time zone is in daylight time at t, else 0; a DST shift
     * of other than one hour is still counted as one hour.
     */
    private static double DaylightSavingTA(double t) {

        if (t < 0) // Times before 1970 are mapped onto an equivalent year
            t = MakeDate(MakeDay(EquivalentYear(YearFromTime(t)), MonthFromTime(t), DateFromTime(t)), TimeWithinDay(t));

        // The (long) cast drops any fraction of a millisecond before asking the time zone.
        Date date = new Date((long) t);
        TimeZone defaultTimeZone = TimeZone.getDefault();
        boolean daylightSavings = defaultTimeZone.inDaylightTime(date);
        return daylightSavings ? msPerHour : 0.0;
    }

    private static int MonthFromTime(double t) {
        int year = YearFromTime(t);
        // Day index within the year, 0 for January 1; leap = day - 59 makes March 1 of a common
        // year zero, so days before it fall into January or February.
        int day = (int) (Day(t) - DayFromYear(year));
        int leap = day - 59;
        if (leap < 0) {
            if (leap < -28) {
                return 0;
            }
            return 1;
        }

        // In a leap year day 59 is February 29; later days are shifted back by one so the table
        // below works for both kinds of year.
        if (IsLeapYear(year)) {
            if (leap == 0) {
                return 1;
            }
            leap--;
        }

        // leap / 30 is a first guess at the month counted from March, corrected with the day
        // number where the next month starts; for example leap 41 gives guess 1, next 31, and
        // since 41 >= 31 the result is 3 (April).
        int month = leap / 30;
        int next;
        switch (month) {
            case 0:
                return 2;

            case 1:
                next = 31;
                break;

            case 2:
                next = 61;
                break;

            case 3:
                next = 92;
                break;

            case 4:
                next = 122;
                break;

            case 5:
                next = 153;
                break;

            case 6:
                next = 184;
                break;

            case 7:
                next = 214;
                break;

            case 8:
                next = 245;
                break;

            case 9:
                next = 275;
                break;

            case 10:
                return 11;

            default:
                // Any leap value from 0 to 305 ends in one of the cases above, so reaching here
                // means the day index was out of range.
                throw Kit.codeBug();
        }

        return (leap >= next) ? (month + 2) : (month + 1);
    }

    private static double Day(double t) {
        return Math.floor(t / msPerDay);
    }

    /**
     * Returns the 1-based day of the month with the same leap-adjusted index as MonthFromTime; for
     * example day index 5 gives -54, then -23 after adding 31, and 6 (January 6) after adding 29.
     */
    private static int DateFromTime(double t) {
        int year = YearFromTime(t);
        int day = (int) (Day(t) - DayFromYear(year));
        int leap = day - 59;
        if (leap < 0) {
            if (leap < -28) {
                leap += 31;
            }
            return leap + 29;
        }

        if (IsLeapYear(year)) {
            if (leap == 0) {
                return 29;
            }
            leap--;
        }

        // For the guessed month, next is the index where the following month starts and days the
        // length of the guessed month; for example leap 41 minus 31 gives 10, so the date is 11.
        int next = 31;
        int days = 30;
        int month = leap / 30;
        switch (month) {
            case 0:
                return leap + 1;

            case 1:
                next = 31;
                days = 31;
                break;

            case 2:
                next = 61;
                break;

            case 3:
                next = 92;
                days = 31;
                break;

            case 4:
                next = 122;
                break;

            case 5:
                next = 153;
                days = 31;
                break;

            case 6:
                next = 184;
                days = 31;
                break;

            case 7:
                next = 214;
                break;

            case 8:
                next = 245;
                days = 31;
                break;

            case 9:
                next = 275;
                break;

            case 10:
                return leap - 275 + 1;

            default:
                throw Kit.codeBug();
        }

        leap -= next;
        // A negative remainder means the guess overshot by a month, so adding that month's length
        // gives the date in the previous month.
        if (leap < 0) {
            leap += days;
        }
        return leap + 1;
    }

    // Finds the year of a time value in milliseconds since 1970 by
    // searching between the estimates based on 366 and 365 day years.
    private static int YearFromTime(double t) {
        // Dividing the day count by 366 and by 365 gives a lower and an upper year bound for
        // positive t; for negative t they swap, which the check below fixes.
        double estimateddays = Math.floor(t / msPerDay / 366) + 1970;
        double estimatedMaximumsDays = Math.floor(t / msPerDay / 365) + 1970;

        //Range in which the search occurs
        int min = (int) estimateddays;
        int max = (int) estimatedMaximumsDays;

        if (max < min) {
            int temp = min;
            min = max;
            max = temp;
        }

        // Binary Search
        while (max > min) {

            // A year is accepted when t lies between its start and the start of the next year; t =
            // 0 never enters the loop because both bounds are 1970.
            int mid = (max + min) / 2;

            double midDays = TimeFromYear(mid);
            if (midDays > t)
                max = mid - 1;
            else {
                midDays = TimeFromYear(mid + 1);
                if (midDays > t) {
                    return mid;
                } else
                    min = mid + 1;
            }

        }
        return min;
    }

    private static double TimeFromYear(double year) {
        return msPerDay * DayFromYear(year);
    }

    private static double DayFromYear(double y) {
        // Days from 1970-01-01 to January 1 of year y with Gregorian leap rules; for example 1971
        // gives 365 and 1973 gives 365 * 3 + 1 = 1096.
        return 365 * (y - 1970) + Math.floor((y - 1969) / 4) -
                Math.floor((y - 1901) / 100) + Math.floor((y - 1601) / 400);
    }

    private static boolean IsLeapYear(int year) {
        // Gregorian rule: every fourth year, except centuries not divisible by 400; 2000 is a leap
        // year, 1900 is not.
        if (year % 4 != 0) {
            return false;
        } else if (year % 100 != 0) {
            return true;
        } else {
            return (year % 400 == 0);
        }
    }

    // Returns a year that starts on the same day of the week and has the
    // same leap year status as the given one. Used by DaylightSavingTA.
    private static int EquivalentYear(int year) {
        int day = (int) DayFromYear(year);
        // Adding 4 to the day count gives the weekday of January 1 with Sunday as 0, since day 0
        // is a Thursday; the sign fix covers years before 1970.
        int day_of_the_week = (day + 4) % 7;
        if (day_of_the_week < 0) {
            day_of_the_week += 7;
        }

        boolean is_leap_year = IsLeapYear(year);

        // Each weekday and leap-status pair maps to a fixed year from 1971 to 1996 with the same
        // calendar, so DST lookups for pre-1970 dates use a date the Date and TimeZone classes
        // handle.
        if (is_leap_year) {
            switch (day_of_the_week) {
                case 0:
                    year = 1984;
                    break;
                case 1:
                    year = 1996;
                    break;
                case 2:
                    year = 1980;
                    break;
                case 3:
                    year = 1992;
                    break;
                case 4:
                    year = 1976;
                    break;
                case 5:
                    year = 1988;
                    break;
                case 6:
                    year = 1972;
                    break;
                default:
                    throw Kit.codeBug();
            }
        } else {
            switch (day_of_the_week) {
                case 0:
                    year = 1978;
                    break;
                case 1:
                    year = 1973;
                    break;
                case 2:
                    year = 1985;
                    break;
                case 3:
                    year = 1986;
                    break;
                case 4:
                    year = 1981;
                    break;
                case 5:
                    year = 1971;
                    break;
                case 6:
                    year = 1977;
                    break;
                default:
                    throw Kit.codeBug();
            }
        }
        return year;
    }

    private boolean getResult() {
        return bResult;
    }

    /**
     * Public so the reply path of isPasswordSecured can set the answer; setFinished must come
     * after it, or the waiting thread may read the old result.
     */
    public void setResult(boolean bResult) {
        this.bResult = bResult;
    }

    private boolean getFinished() {
        return bFinished;
    }

    public void setFinished(boolean bFinished) {
        this.bFinished = bFinished;
    }

    /**
     * Returns true when the write is blocked; it then also opens the grant screen, so callers
     * simply return false.
     */
    private boolean doWriteSettingsPermissionCheck() {
        if (!canWriteSettings()) {
            launchEnableWriteSettings();
            return true;
        }

        return false;
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        // WRITE_SETTINGS became a special permission in API 23; earlier versions allow the write
        // without asking.
        return Settings.System.canWrite((Context) getApp());
    }

    private void launchEnableWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        // With no visible edit view the grant screen is not shown, and the calling setter still
        // returns false.
        Activity currentActivity = getApp().getLastEditView();
        if (currentActivity == null)
            return;

        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        grantIntent.setData(Uri.parse("package:" + getPackageName()));
        grantIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        currentActivity.startActivity(grantIntent);
    }

    private double getGmtOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        // Raw offset without DST, in hours; for example 19800000 ms gives 5.5.
        return (double) timeZone.getRawOffset() / 1000.0 / 60.0 / 60.0;
    }

    private double getGmtOffsetWithDaylightSaving() {
        double nowTS = (new Date()).getTime();
        double localTS = getLocalTime(nowTS);
        // now minus local time is minus the offset; dividing by 60000 gives minutes and then by 60
        // gives hours, negated at the end, so a +1 h zone in daylight time gives -7200000 ms, -120
        // min, -2 h and finally 2.
        double diffIn = (nowTS - localTS) / msPerMinute;
        return diffIn / SecondsPerMinute * -1.0;
    }

    /**
     * Null arguments are ignored and any exception from the launch is only printed, so one failing
     * vendor screen does not stop the others.
     */
    private static void startActivitySafe(Activity activity, Intent intent) {
        if (activity == null || intent == null)
            return;

        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void addActivityIntentIfExists(PackageManager packageManager, ArrayList<Intent> intents, String packageName, String activityName) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, activityName));

        // Only intents that resolve to an installed activity are kept, so the list holds just the
        // screens present on this device.
        if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
            intents.add(intent);
    }

    /**
     * Built once per process from the first context passed in; later calls return the cached list
     * even if apps have since been installed or removed.
     */
    private static ArrayList<Intent> getPowerManagerIntentList(Context context) {
        if (lstPowerManagerIntents != null)
            return lstPowerManagerIntents;

        PackageManager packageManager = context.getPackageManager();
        lstPowerManagerIntents = new ArrayList<>();

        // Vendor specific autostart and battery manager screens
        addActivityIntentIfExists(packageManager, lstPowerManagerIntents, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        addActivityIntentIfExists(packageManager, lstPowerManagerIntents, "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
        addActivityIntentIfExists(packageManager, lstPowerManagerIntents, "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
        addActivityIntentIfExists(packageManager, lstPowerManagerIntents, "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        addActivityIntentIfExists(packageManager, lstPowerManagerIntents, "com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
        addActivityIntentIfExists(packageManager, lstPowerManagerIntents, "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
        addActivityIntentIfExists(packageManager, lstPowerManagerIntents, "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
        addActivityIntentIfExists(packageManager, lstPowerManagerIntents, "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
        addActivityIntentIfExists(packageManager, lstPowerManagerIntents, "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
        addActivityIntentIfExists(packageManager, lstPowerManagerIntents, "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
        addActivityIntentIfExists(packageManager, lstPowerManagerIntents, "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        addActivityIntentIfExists(packageManager, lstPowerManagerIntents, "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
        addActivityIntentIfExists(packageManager, lstPowerManagerIntents, "com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity");
        addActivityIntentIfExists(packageManager, lstPowerManagerIntents, "com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity");

        return lstPowerManagerIntents;
    }

    @Override
    public String getClassName() {
        return "SystemSettings";
    }

    @Override
    public String getDefaultMethod() {
        // No default method: the object is only used through named calls and properties.
        return null;
    }

    @Override
    public String getName() {
        return "SystemSettings";
    }

    @Override
    @ScriptAllowed
    public String toString() {
        return "SystemSettings object with access to several device properties";
    }
}
