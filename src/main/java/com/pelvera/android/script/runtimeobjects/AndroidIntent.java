/*
 * Wraps one android.content.Intent so that scripts can build it step by step and then launch it as
 * an activity, service or broadcast, either through Rhino function properties or through the
 * name-based Invoke dispatch. Builder methods check their Object[] arguments, write into the
 * targetIntent field and return this same wrapper so calls can be chained, while the launch
 * methods read that field and return 0. Action, category and flag values can be given as a class
 * name plus a static field name; these are resolved by reflection and cached in static maps that
 * every instance shares. Broadcast receivers registered from scripts are kept in a static map
 * keyed by action, so any instance can query or unregister them. For StartActivityForResult, a
 * callback is registered on the current activity before launch and carries the result back to the
 * script.
 */
package com.pelvera.android.script.runtimeobjects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.callbacks.ScriptStartActivityForResultCallback;
import com.pelvera.android.script.receivers.ScriptBroadcastReceiverWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IAndroidIntent;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IStartActivityForResultCallback;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.IntentUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Extending Rhino's BaseFunction lets a script call the object as a function and read the
 * per-instance function properties installed at construction. IRuntimeObject supplies the Invoke
 * and GetTypeInfo entry points, which take method names as strings.
 */
@ScriptAllowed
public class AndroidIntent extends BaseFunction implements IRuntimeObject, IAndroidIntent {
    /**
     * Holds only the application context obtained from the context passed to the constructor.
     * Starting services, sending broadcasts and registering receivers all go through this context,
     * never through the one the caller supplied.
     */
    final Context context;
    private final IScriptRuntime scriptRuntime;
    /**
     * Built once when the class loads. Keys are lower-case method names, so GetTypeInfo matches a
     * script's call in any casing.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Reflected list of the ScriptAllowed methods, computed once per class load and read by every
     * constructor through addJavascriptFunctions.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(AndroidIntent.class, ScriptAllowed.class);
    /**
     * Reflection caches for the two-argument forms of SetAction, AddCategory and AddFlag. They are
     * keyed by "class.field", shared by all instances, and no shown code ever removes an entry.
     */
    private static final HashMap<String, String> mapCachedActions = new HashMap<>();
    private static final HashMap<String, String> mapCachedCategories = new HashMap<>();
    private static final HashMap<String, Integer> mapCachedFlags = new HashMap<>();
    /**
     * Receivers registered by any instance, keyed by action string. registerBroadcastReceiver
     * allows at most one receiver per action, and only unregisterBroadcastReceiver removes an
     * entry.
     */
    private static final HashMap<String, ScriptBroadcastReceiverWrapper> mapRegisteredReceivers = new HashMap<>();


    /**
     * The intent that every builder writes into and every launch method sends.
     * getLaunchIntentForPackage replaces it wholesale and leaves it null when the package lookup
     * fails.
     */
    private Intent targetIntent;

    /**
     * Each instance starts from an empty Intent and gets its own set of script functions bound to
     * it. The static method list they are built from is already filled by class initialisation.
     */
    public AndroidIntent(Context context, IScriptRuntime runtime) {
        this.context = context.getApplicationContext();
        this.scriptRuntime = runtime;
        this.targetIntent = new Intent();

        addJavascriptFunctions();
    }

    /**
     * Runs when a script calls the object as a function. It returns a fresh wrapper on the same
     * context and runtime, so each call yields an independent, empty intent and leaves this one
     * untouched.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new AndroidIntent(context, scriptRuntime);
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return AndroidIntent.class.getSimpleName();
    }

    /**
     * Read on each call, so it reflects whichever scope the runtime has current at that moment.
     */
    @Override
    public IRuntimeScope getScope() {
        return scriptRuntime.getCurrentScope();
    }

    /**
     * Lower-cases the name with Locale.US to match the keys built in createTypeInfoData. Names
     * with no entry, such as SetDataFromFile or PutExtra, yield null.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sName) {
        String sLName = sName.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(sLName))
            return lstTypeInfoList.get(sLName);

        return null;
    }

    /**
     * The name is lower-cased before the switch, so "SetAction" and "setaction" reach the same
     * case. Builder cases return this wrapper, launch cases return 0, GetMyPackageName returns a
     * String and IsReceiverRegistered returns a Boolean.
     */
    @Override
    public Object Invoke(String sMethodName, int nFlags, Object[] arrParams) throws IllegalAccessException, IOException {
        Object objRes;
        String sLName = sMethodName.toLowerCase(Locale.US);

        switch (sLName) {
            case "putstringextra":
                objRes = putStringExtra(arrParams);
                break;
            case "putintegerextra":
                objRes = putIntegerExtra(arrParams);
                break;
            case "putfloatextra":
                objRes = putFloatExtra(arrParams);
                break;
            case "putdoubleextra":
                objRes = putDoubleExtra(arrParams);
                break;
            case "putbooleanextra":
                objRes = putBooleanExtra(arrParams);
                break;
            case "putbundleextra":
                objRes = putBundleExtra(arrParams);
                break;
            case "putstringarrayextra":
                objRes = putStringArrayExtra(arrParams);
                break;
            case "putintegerarrayextra":
                objRes = putIntegerArrayExtra(arrParams);
                break;
            case "putfloatarrayextra":
                objRes = putFloatArrayExtra(arrParams);
                break;
            case "putdoublearrayextra":
                objRes = putDoubleArrayExtra(arrParams);
                break;
            case "putbooleanarrayextra":
                objRes = putBooleanArrayExtra(arrParams);
                break;
            case "getlaunchintentforpackage":
                objRes = getLaunchIntentForPackage(arrParams);
                break;
            case "getmypackagename":
                objRes = getMyPackageName();
                break;
            case "startactivity":
                objRes = startActivity();
                break;
            // This case goes to WrapStartActivityForResult, which expects an object and a node
            // name. It does not use the script-facing startActivityForResult, which takes a
            // JavaScript function. The two forms take different parameters but launch with the
            // same request code, 4000.
            case "startactivityforresult":
                objRes = WrapStartActivityForResult(arrParams);
                break;
            case "startservice":
                objRes = startService();
                break;
            case "stopservice":
                objRes = stopService();
                break;
            case "sendbroadcast":
                objRes = sendBroadcast(arrParams);
                break;
            case "sendorderedbroadcast":
                objRes = sendOrderedBroadcast(arrParams);
                break;
            case "registerbroadcastreceiver":
                objRes = registerBroadcastReceiver(arrParams);
                break;
            case "unregisterbroadcastreceiver":
                objRes = unregisterBroadcastReceiver(arrParams);
                break;
            case "isreceiverregistered":
                objRes = isReceiverRegistered(arrParams);
                break;
            case "setaction":
                objRes = setAction(arrParams);
                break;
            case "setdata":
                objRes = setData(arrParams);
                break;
            case "setdatafromfile":
                objRes = setDataFromFile(arrParams);
                break;
            case "settype":
                objRes = setType(arrParams);
                break;
            case "setdataandtype":
                objRes = setDataAndType(arrParams);
                break;
            case "addcategory":
                objRes = addCategory(arrParams);
                break;
            case "setpackage":
                objRes = setPackage(arrParams);
                break;
            case "addflag":
                objRes = addFlag(arrParams);
                break;
            case "setclassname":
                objRes = setClassName(arrParams);
                break;
            // putExtra and the four ...ArrayListExtra methods have no case here and end in this
            // exception. Scripts reach them only through the function properties installed by
            // addJavascriptFunctions.
            default:
                throw new IllegalArgumentException(getName() + ": Function/method/property " + sMethodName + " not implemented.");
        }

        return objRes;
    }

    @Override
    public Intent getTargetIntent() {
        return targetIntent;
    }

    /**
     * Also exposed to scripts. The null branch covers a failed GetLaunchIntentForPackage, which
     * leaves targetIntent null.
     */
    @Override
    @ScriptAllowed
    public String toString() {
        if (targetIntent == null)
            return "Empty intent";

        return IntentUtils.getInspectIntentDetails(targetIntent).toString();
    }

    /**
     * Installs one property per ScriptAllowed method, named exactly like the Java method (for
     * example putStringExtra). Each property wraps that Method bound to this instance. Because the
     * builders return this, a script can chain their results.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (Method eMethod : lstScriptAllowedMethods) {
            final AndroidIntent myThis = this;
            ScriptableObject.putProperty(this, eMethod.getName(), new BaseFunctionJavaMethodWrapper(myThis, eMethod));
        }
    }

    /**
     * Declares the parameter signatures that GetTypeInfo reports. Each holder gets its parameters
     * in call order and is stored under its lower-cased name. Later entries reuse the same local
     * variable but are separate objects.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> data = new Hashtable<>();

        XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder("SetAction", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("action", 1, false);
        typeInfo.AddParam("field", 1, true);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SetData", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("uri", 1, false);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SetType", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("type", 1, false);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SetDataAndType", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("uri", 1, false);
        typeInfo.AddParam("type", 1, false);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SetPackage", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("packagename", 1, false);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SetClassName", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("packagename", 1, false);
        typeInfo.AddParam("classname", 1, false);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("AddCategory", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("category", 1, false);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("AddFlag", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("flags", 1, false);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("PutStringExtra", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("name", 1, false);
        typeInfo.AddParam("value", 1, false);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("PutStringArrayExtra", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("name", 1, false);
        typeInfo.AddParam("value", 1, false);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("PutIntegerExtra", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("name", 1, false);
        typeInfo.AddParam("value", 2, false);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("PutIntegerArrayExtra", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("name", 1, false);
        typeInfo.AddParam("value", 2, false);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("PutFloatExtra", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("name", 1, false);
        typeInfo.AddParam("value", 5, false);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("PutFloatArrayExtra", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("name", 1, false);
        typeInfo.AddParam("value", 5, false);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("PutDoubleExtra", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("name", 1, false);
        typeInfo.AddParam("value", 5, false);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("PutDoubleArrayExtra", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("name", 1, false);
        typeInfo.AddParam("value", 5, false);
        data.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("PutBooleanExtra", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("name", 1, false);
        typeInfo.AddParam("value", 6, false);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("PutBooleanArrayExtra", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("name", 1, false);
        typeInfo.AddParam("value", 6, false);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("PutBundleExtra", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("name", 1, false);
        typeInfo.AddParam("value", 8, false);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("GetLaunchIntentForPackage", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("packagename", 1, false);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("GetMyPackageName", RuntimeTypeInfoType.RTTI_FUNCTION);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("StartActivity", RuntimeTypeInfoType.RTTI_FUNCTION);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        // Describes the Invoke form handled by WrapStartActivityForResult (object, node name,
        // bundle), not the JavaScript form that takes a function.
        typeInfo = new XoneVBSTypeInfoHolder("StartActivityForResult", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("callbackObjItem", 8, false);
        typeInfo.AddParam("callbackNodeName", 1, false);
        typeInfo.AddParam("bundleExtras", 8, true);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("StartService", RuntimeTypeInfoType.RTTI_FUNCTION);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("StopService", RuntimeTypeInfoType.RTTI_FUNCTION);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SendBroadcast", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("receiverpermission", 1, true);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SendOrderedBroadcast", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("receiverpermission", 1, false);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("RegisterBroadcastReceiver", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("params", 8, false);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("UnregisterBroadcastReceiver", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("action", 1, false);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("IsReceiverRegistered", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("action", 1, false);
        data.put(typeInfo.getName().toLowerCase(), typeInfo);

        return data;
    }

    /**
     * Limits which components can receive the intent to those in the given package. An empty or
     * missing name is rejected before the intent is touched.
     */
    @ScriptAllowed
    public AndroidIntent setPackage(Object... arrParams) {
        Utils.CheckNullParameters("SetPackage", arrParams);
        Utils.CheckIncorrectParamCount("SetPackage", arrParams, 1);

        String sPackage_name = StringUtils.SafeToString(arrParams[0]);

        if (TextUtils.isEmpty(sPackage_name))
            throw new IllegalArgumentException("SetPackage" + "(): Error, empty package name parameter");

        targetIntent.setPackage(sPackage_name);

        return this;
    }

    /**
     * Makes the intent explicit for one component. Both strings must be non-empty and are passed
     * to Intent.setClassName as package then class, e.g. ("pkg", "pkg.MainActivity").
     */
    @ScriptAllowed
    public AndroidIntent setClassName(Object... arrParams) {
        Utils.CheckNullParameters("SetClassName", arrParams);
        Utils.CheckIncorrectParamCount("SetClassName", arrParams, 2);

        String sPackage_name = StringUtils.SafeToString(arrParams[0]);
        String sClass_name = StringUtils.SafeToString(arrParams[1]);

        if (TextUtils.isEmpty(sPackage_name))
            throw new IllegalArgumentException("SetClassName" + "(): Error, empty package name parameter");

        if (TextUtils.isEmpty(sClass_name))
            throw new IllegalArgumentException("SetClassName" + "(): Error, empty class name parameter");

        targetIntent.setClassName(sPackage_name, sClass_name);

        return this;
    }

    /**
     * Accepts either a literal action string or a class name plus a static field name. For
     * example, ("android.content.Intent", "ACTION_VIEW") is resolved by reflection on first use,
     * then served from mapCachedActions under "android.content.Intent.ACTION_VIEW".
     */
    @ScriptAllowed
    public AndroidIntent setAction(Object... arrParams) throws IllegalAccessException {
        Utils.CheckNullParameters("SetAction", arrParams);

        // Any count other than 1 or 2 goes to CheckIncorrectParamCount with 1 as the expected
        // count. If that call returns, neither branch below runs and the intent is left as it was.
        if (arrParams.length != 1 && arrParams.length != 2) {
            Utils.CheckIncorrectParamCount("SetAction", arrParams, 1);
        }

        // The single-argument form uses the string exactly as given, with no emptiness check.
        if (arrParams.length == 1) {
            String sAction = StringUtils.SafeToString(arrParams[0]);
            targetIntent.setAction(sAction);
        } else if (arrParams.length == 2) {
            String sActionClass = StringUtils.SafeToString(arrParams[0]);
            String sActionField = StringUtils.SafeToString(arrParams[1]);

            if (TextUtils.isEmpty(sActionClass))
                throw new IllegalArgumentException("SetAction" + "(): Error, empty class parameter");

            if (TextUtils.isEmpty(sActionField))
                throw new IllegalArgumentException("SetAction" + "(): Error, empty field parameter");

            String sFullClassAndName = sActionClass + "." + sActionField;
            String sAction = mapCachedActions.get(sFullClassAndName);

            // A missing or empty cache entry triggers a lookup, so a field whose value is an empty
            // string is re-read on every call.
            if (TextUtils.isEmpty(sAction)) {
                sAction = findStaticStringValue("SetAction", sActionClass, sActionField);
                mapCachedActions.put(sFullClassAndName, sAction);
            }

            targetIntent.setAction(sAction);
        }

        return this;
    }

    /**
     * The string is parsed as a URI without validation. As with Intent.setData, any MIME type set
     * earlier is cleared.
     */
    @ScriptAllowed
    public AndroidIntent setData(Object... arrParams) {
        Utils.CheckNullParameters("SetData", arrParams);
        Utils.CheckIncorrectParamCount("SetData", arrParams, 1);

        String sUri = StringUtils.SafeToString(arrParams[0]);

        targetIntent.setData(Uri.parse(sUri));

        return this;
    }

    /**
     * Resolves the script's path through Utils.getFileFromAllDirectories, using the app name and
     * execution path from the IXoneAndroidApp application object.
     */
    @ScriptAllowed
    public AndroidIntent setDataFromFile(Object... arrParams) throws IOException {
        Utils.CheckNullParameters("SetDataFromFile", arrParams);
        Utils.CheckIncorrectParamCount("SetDataFromFile", arrParams, 1);

        String sFile = StringUtils.SafeToString(arrParams[0]);
        IXoneAndroidApp app = getApp();
        File file = Utils.getFileFromAllDirectories(app.getAppName(), app.getExecutionPath(), sFile);

        // Missing paths and directories are both rejected with FileNotFoundException before any
        // URI is built.
        if (!file.exists())
            throw new FileNotFoundException("SetDataFromFile(): File " + file.getAbsolutePath() + " does not exist");

        if (!file.isFile())
            throw new FileNotFoundException("SetDataFromFile(): Path " + file.getAbsolutePath() + " is not a file");

        // As in SetDataAndType, the URI here comes from Utils.getFileUri.
        targetIntent.setData(Utils.getFileUri(context, file));

        return this;
    }

    /**
     * Sets only the MIME type. As with Intent.setType, any data URI set earlier is cleared, so
     * SetDataAndType is needed when both must be kept.
     */
    @ScriptAllowed
    public AndroidIntent setType(Object... arrParams) {
        Utils.CheckNullParameters("SetType", arrParams);
        Utils.CheckIncorrectParamCount("SetType", arrParams, 1);

        String sType = StringUtils.SafeToString(arrParams[0]);

        targetIntent.setType(sType);

        return this;
    }

    /**
     * The first argument is tried as a local file path first. An existing file such as
     * "/sdcard/report.pdf" becomes the URI from Utils.getFileUri, and the read-grant flag is
     * added. A string that names no existing file is parsed as a URI as-is.
     */
    @ScriptAllowed
    public AndroidIntent setDataAndType(Object... arrParams) throws IOException {
        Utils.CheckNullParameters("SetDataAndType", arrParams);
        Utils.CheckIncorrectParamCount("SetDataAndType", arrParams, 2);

        String sUri = StringUtils.SafeToString(arrParams[0]);
        String sType = StringUtils.SafeToString(arrParams[1]);
        File file = new File(sUri);

        Uri uri = file.exists() ? Utils.getFileUri(context, file) : Uri.parse(sUri);

        // The read grant is added only in the file case, giving the receiving component read
        // access to the URI built from the local file.
        if (file.exists())
            targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        targetIntent.setDataAndType(uri, sType);

        return this;
    }

    /**
     * Takes the same two forms as setAction. Here, though, a single category string must be
     * non-empty, and a resolved value is cached in mapCachedCategories.
     */
    @ScriptAllowed
    public AndroidIntent addCategory(Object... arrParams) throws IllegalAccessException {
        Utils.CheckNullParameters("AddCategory", arrParams);

        if (arrParams.length != 1 && arrParams.length != 2) {
            Utils.CheckIncorrectParamCount("AddCategory", arrParams, 1);
        }

        if (arrParams.length == 1) {
            String sCategory = StringUtils.SafeToString(arrParams[0]);

            if (TextUtils.isEmpty(sCategory))
                throw new IllegalArgumentException("AddCategory" + "(): Error, empty category parameter");

            targetIntent.addCategory(sCategory);
        } else if (arrParams.length == 2) {
            String sCategoryClass = StringUtils.SafeToString(arrParams[0]);
            String sCategoryField = StringUtils.SafeToString(arrParams[1]);

            if (TextUtils.isEmpty(sCategoryClass))
                throw new IllegalArgumentException("AddCategory" + "(): Error, empty class parameter");

            if (TextUtils.isEmpty(sCategoryField))
                throw new IllegalArgumentException("AddCategory" + "(): Error, empty field parameter");

            String sFullClassAndName = sCategoryClass + "." + sCategoryField;
            String sCategory = mapCachedCategories.get(sFullClassAndName);

            // Cached like actions: a missing or empty entry forces a fresh reflection lookup.
            if (TextUtils.isEmpty(sCategory)) {
                sCategory = findStaticStringValue("AddCategory", sCategoryClass, sCategoryField);
                mapCachedCategories.put(sFullClassAndName, sCategory);
            }

            targetIntent.addCategory(sCategory);
        }

        return this;
    }

    /**
     * With one argument, the value is converted to int and ORed into the flags. With two, the
     * arguments name a class and a static int field, e.g. ("android.content.Intent",
     * "FLAG_ACTIVITY_NEW_TASK"), which is resolved once and then cached.
     */
    @ScriptAllowed
    public AndroidIntent addFlag(Object... arrParams) throws IllegalAccessException {
        Utils.CheckNullParameters("AddFlag", arrParams);

        if (arrParams.length != 1 && arrParams.length != 2) {
            Utils.CheckIncorrectParamCount("AddFlag", arrParams, 1);
        }

        if (arrParams.length == 1) {
            // -1 marks a failed conversion, so a literal -1 passed as a flag is rejected by the
            // check below as well.
            int nFlag = NumberUtils.SafeToInt(arrParams[0], -1);

            if (nFlag == -1)
                throw new IllegalArgumentException("AddFlag" + "(): Error, empty flag parameter");

            targetIntent.addFlags(nFlag);
        } else if (arrParams.length == 2) {
            String sFlagClass = StringUtils.SafeToString(arrParams[0]);
            String sFlagField = StringUtils.SafeToString(arrParams[1]);

            if (TextUtils.isEmpty(sFlagClass))
                throw new IllegalArgumentException("AddFlag" + "(): Error, empty class parameter");

            if (TextUtils.isEmpty(sFlagField))
                throw new IllegalArgumentException("AddFlag" + "(): Error, empty field parameter");

            String sFullClassAndName = sFlagClass + "." + sFlagField;
            Integer nFlag = mapCachedFlags.get(sFullClassAndName);

            // The flag cache tests for null rather than emptiness, so a field whose value is 0 is
            // cached and not looked up again.
            if (nFlag == null) {
                nFlag = findStaticIntegerValue("AddFlag", sFlagClass, sFlagField);
                mapCachedFlags.put(sFullClassAndName, nFlag);
            }

            // addFlags ORs into the existing flags, so repeated calls accumulate bits and none of
            // these calls clears one.
            targetIntent.addFlags(nFlag);
        }

        return this;
    }

    /**
     * Stores the value in its string form. Only the name is checked, so an empty value string is
     * stored as-is.
     */
    @ScriptAllowed
    public AndroidIntent putStringExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutStringExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutStringExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        String sValue = StringUtils.SafeToString(arrParams[1]);

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutStringExtra" + "(): Error, empty name parameter");

        targetIntent.putExtra(sName, sValue);

        return this;
    }

    /**
     * The second argument must be a Rhino NativeArray; any other type fails the cast with
     * ClassCastException. Its elements are converted to a String[] before the name is checked.
     */
    @ScriptAllowed
    public AndroidIntent putStringArrayExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutStringArrayExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutStringArrayExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        String[] arrValues = TypeConverter.toJava((NativeArray) arrParams[1], String[].class);

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutStringArrayExtra" + "(): Error, empty name parameter");

        targetIntent.putExtra(sName, arrValues);

        return this;
    }

    /**
     * Stores an ArrayList<String> instead of an array. A receiver reads it with
     * getStringArrayListExtra, not getStringArrayExtra.
     */
    @ScriptAllowed
    public AndroidIntent putStringArrayListExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutStringArrayListExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutStringArrayListExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        ArrayList<String> alValues = TypeConverter.toJavaArrayList((NativeArray) arrParams[1], String.class);

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutStringArrayListExtra" + "(): Error, empty name parameter");

        targetIntent.putStringArrayListExtra(sName, alValues);

        return this;
    }

    /**
     * Throws on devices below Froyo (API 8) before converting the array. On newer devices, the
     * NativeArray elements are converted to CharSequence.
     */
    @ScriptAllowed
    public AndroidIntent putCharSequenceArrayListExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutCharSequenceArrayListExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutCharSequenceArrayListExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        NativeArray nativeArray = (NativeArray) arrParams[1];
        ArrayList<CharSequence> alValues;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            throw new IllegalArgumentException("PutCharSequenceArrayListExtra" + "(): Not available on Android versions lower than Froyo");

        alValues = TypeConverter.toJavaArrayList(nativeArray,CharSequence.class);

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutCharSequenceArrayListExtra" + "(): Error, empty name parameter");

        targetIntent.putCharSequenceArrayListExtra(sName, alValues);

        return this;
    }

    /**
     * Follows the same pattern as putCharSequenceArrayListExtra, with the elements converted to
     * Parcelable.
     */
    @ScriptAllowed
    public AndroidIntent putParcelableArrayListExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutParcelableArrayListExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutParcelableArrayListExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        NativeArray nativeArray = (NativeArray) arrParams[1];
        ArrayList<Parcelable> alValues;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            throw new IllegalArgumentException("PutParcelableArrayListExtra" + "(): Not available on Android versions lower than Froyo");

        alValues = TypeConverter.toJavaArrayList(nativeArray,Parcelable.class);

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutParcelableArrayListExtra" + "(): Error, empty name parameter");

        targetIntent.putParcelableArrayListExtra(sName, alValues);

        return this;
    }

    /**
     * Converts the array to an ArrayList<Integer>. The extra boolean argument to toJavaArrayList
     * is not passed by the other list converters here.
     */
    @ScriptAllowed
    public AndroidIntent putIntegerArrayListExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutIntegerArrayListExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutIntegerArrayListExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        ArrayList<Integer> alValues = TypeConverter.toJavaArrayList((NativeArray) arrParams[1], Integer.class,true);

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutIntegerArrayListExtra" + "(): Error, empty name parameter");

        targetIntent.putIntegerArrayListExtra(sName, alValues);

        return this;
    }

    /**
     * SafeToInt runs twice, first with default -1, then with default 0. The check fires only when
     * the results are -1 and 0 in turn, i.e. when both simply follow the default. A real -1 gives
     * -1 on both calls and is stored; input that yields each default in turn throws.
     */
    @ScriptAllowed
    public AndroidIntent putIntegerExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutIntegerExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutIntegerExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        int nValue = NumberUtils.SafeToInt(arrParams[1], -1);

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutIntegerExtra" + "(): Error, empty name parameter");

        if (nValue == -1 && NumberUtils.SafeToInt(arrParams[1], 0) == 0)
            throw new IllegalArgumentException("PutIntegerExtra" + "(): Error, empty value parameter");

        targetIntent.putExtra(sName, nValue);

        return this;
    }

    @ScriptAllowed
    public AndroidIntent putIntegerArrayExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutIntegerArrayExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutIntegerArrayExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        int[] arrValues = TypeConverter.toJavaIntArray((NativeArray) arrParams[1]);

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutIntegerArrayExtra" + "(): Error, empty name parameter");

        targetIntent.putExtra(sName, arrValues);

        return this;
    }

    /**
     * Uses the same two-default test as putIntegerExtra, with SafeToFloat. An input that converts
     * to -1.0 is kept; one that yields -1 and then 0 is rejected as empty.
     */
    @ScriptAllowed
    public AndroidIntent putFloatExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutFloatExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutFloatExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        float fValue = NumberUtils.SafeToFloat(arrParams[1], -1);

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutFloatExtra" + "(): Error, empty name parameter");

        if (fValue == -1 && NumberUtils.SafeToFloat(arrParams[1], 0) == 0)
            throw new IllegalArgumentException("PutFloatExtra" + "(): Error, empty value parameter");

        targetIntent.putExtra(sName, fValue);

        return this;
    }

    @ScriptAllowed
    public AndroidIntent putFloatArrayExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutFloatArrayExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutFloatArrayExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        float[] arrValues = TypeConverter.toJavaFloatArray((NativeArray) arrParams[1]);

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutFloatArrayExtra" + "(): Error, empty name parameter");

        targetIntent.putExtra(sName, arrValues);

        return this;
    }

    /**
     * Uses the same two-default test, with SafeToDouble and defaults -1 and 0. Only input whose
     * result follows the default each time is rejected.
     */
    @ScriptAllowed
    public AndroidIntent putDoubleExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutDoubleExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutDoubleExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        double fValue = NumberUtils.SafeToDouble(arrParams[1], -1);

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutDoubleExtra" + "(): Error, empty name parameter");

        if (fValue == -1 && NumberUtils.SafeToDouble(arrParams[1], 0) == 0)
            throw new IllegalArgumentException("PutDoubleExtra" + "(): Error, empty value parameter");

        targetIntent.putExtra(sName, fValue);

        return this;
    }

    @ScriptAllowed
    public AndroidIntent putDoubleArrayExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutDoubleArrayExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutDoubleArrayExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        double[] arrValues = TypeConverter.toJavaDoubleArray((NativeArray) arrParams[1]);

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutDoubleArrayExtra" + "(): Error, empty name parameter");

        targetIntent.putExtra(sName, arrValues);

        return this;
    }

    /**
     * The value is first taken as a string so that an empty one can be rejected. Only then is it
     * turned into a boolean by NumberUtils.SafeToBool.
     */
    @ScriptAllowed
    public AndroidIntent putBooleanExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutBooleanExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutBooleanExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        String sTmpValue = StringUtils.SafeToString(arrParams[1]);
        boolean bValue;

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutBooleanExtra" + "(): Error, empty name parameter");

        if (TextUtils.isEmpty(sTmpValue))
            throw new IllegalArgumentException("PutBooleanExtra" + "(): Error, empty value parameter");

        bValue = NumberUtils.SafeToBool(sTmpValue);

        targetIntent.putExtra(sName, bValue);

        return this;
    }

    /**
     * The array conversion happens before the name check, so a second argument that is not a
     * NativeArray fails on the cast even when the name is also empty.
     */
    @ScriptAllowed
    public AndroidIntent putBooleanArrayExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutBooleanArrayExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutBooleanArrayExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        boolean[] arrValues = TypeConverter.toJavaBooleanArray((NativeArray) arrParams[1]);

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutBooleanArrayExtra" + "(): Error, empty name parameter");

        targetIntent.putExtra(sName, arrValues);

        return this;
    }

    /**
     * The value must be a ScriptBundleWrapper; other types fail the cast with ClassCastException
     * before any check runs. The wrapped Bundle is stored, not the wrapper.
     */
    @ScriptAllowed
    public AndroidIntent putBundleExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutBundleExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutBundleExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        ScriptBundleWrapper bundleWrapper = (ScriptBundleWrapper) arrParams[1];

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutBundleExtra" + "(): Error, empty name parameter");

        if (bundleWrapper == null)
            throw new IllegalArgumentException("PutBundleExtra" + "(): Error, empty value parameter");

        targetIntent.putExtra(sName, bundleWrapper.getBundle());

        return this;
    }

    /**
     * Picks the putExtra overload from the value's runtime type, so branch order matters. String
     * is tested before CharSequence because every String is a CharSequence. Parcelable comes
     * before Serializable, so an object implementing both is stored as Parcelable. A value
     * matching no branch is skipped without error, and this is still returned.
     */
    @ScriptAllowed
    public AndroidIntent putExtra(Object... arrParams) {
        Utils.CheckNullParameters("PutExtra", arrParams);
        Utils.CheckIncorrectParamCount("PutExtra", arrParams, 2);

        String sName = StringUtils.SafeToString(arrParams[0]);
        Object oValue = arrParams[1];

        if (TextUtils.isEmpty(sName))
            throw new IllegalArgumentException("PutExtra" + "(): Error, empty name parameter");

        if (oValue == null)
            throw new IllegalArgumentException("PutExtra" + "(): Error, empty value parameter");

        if (oValue instanceof String) targetIntent.putExtra(sName, (String) oValue);
        else if (oValue instanceof CharSequence) targetIntent.putExtra(sName, (CharSequence) oValue);
        else if (oValue instanceof Integer) targetIntent.putExtra(sName, ((Integer) oValue).intValue());
        else if (oValue instanceof Short) targetIntent.putExtra(sName, ((Short) oValue).shortValue());
        else if (oValue instanceof Float) targetIntent.putExtra(sName, ((Float) oValue).floatValue());
        else if (oValue instanceof Double) targetIntent.putExtra(sName, ((Double) oValue).doubleValue());
        else if (oValue instanceof Boolean) targetIntent.putExtra(sName, ((Boolean) oValue).booleanValue());
        else if (oValue instanceof Parcelable) targetIntent.putExtra(sName, (Parcelable) oValue);
        else if (oValue instanceof Serializable) targetIntent.putExtra(sName, (Serializable) oValue);

        return this;
    }

    /**
     * Replaces targetIntent with the package manager's launch intent, discarding everything set
     * earlier, so it belongs at the start of a chain. When the package has no launch intent, the
     * field is already null before the exception is thrown.
     */
    @ScriptAllowed
    public AndroidIntent getLaunchIntentForPackage(Object... arrParams){
        Utils.CheckNullParameters("GetLaunchIntentForPackage", arrParams);
        Utils.CheckIncorrectParamCount("GetLaunchIntentForPackage", arrParams, 1);

        String sPackage = StringUtils.SafeToString(arrParams[0]);

        if(TextUtils.isEmpty(sPackage))
            throw new IllegalArgumentException("GetLaunchIntentForPackage" + "(): Error, empty package name parameter");

        targetIntent = context.getPackageManager().getLaunchIntentForPackage(sPackage);

        if(targetIntent == null)
            throw new IllegalArgumentException("GetLaunchIntentForPackage" + "(): Error, package name "+sPackage+" not found");

        return this;
    }

    /**
     * Returns the running app's own package name from the application context; targetIntent is not
     * used.
     */
    @ScriptAllowed
    public String getMyPackageName()  {
        return  context.getPackageName();
    }

    /**
     * Launches from an activity rather than the application context, which avoids needing
     * FLAG_ACTIVITY_NEW_TASK. A missing activity is reported as NullPointerException; otherwise
     * the method returns 0.
     */
    @ScriptAllowed
    public int startActivity() {
        final Activity currentActivity = getActivity();

        if (currentActivity == null)
            throw new NullPointerException("StartActivity" + "(): No activity present to launch intent");

        currentActivity.startActivity(targetIntent);

        return 0;
    }

    /**
     * Script-facing form. The first argument must be a JavaScript Function, which is wrapped
     * together with the app in a ScriptStartActivityForResultCallback. An optional second argument
     * must be a ScriptBundleWrapper, and its Bundle is passed on as the launch options.
     */
    @ScriptAllowed
    public int startActivityForResult(Object... arrParams) {
        Utils.CheckNullParameters("StartActivityForResult", arrParams);
        Utils.CheckIncorrectParamRange("StartActivityForResult",arrParams,1,2);

        Function callback = (Function) arrParams[0];
        ScriptStartActivityForResultCallback scriptCallBack = new ScriptStartActivityForResultCallback(getApp(),callback);

        if(arrParams.length == 1)
            return internalStartActivityForResult(scriptCallBack, null);
        else return internalStartActivityForResult(scriptCallBack,(ScriptBundleWrapper)arrParams[1]);
    }

    /**
     * Both service calls go through the application context and return 0 whatever the framework
     * call itself returns.
     */
    @ScriptAllowed
    public int startService() {
        context.startService(targetIntent);

        return 0;
    }

    @ScriptAllowed
    public int stopService() {
        context.stopService(targetIntent);

        return 0;
    }

    /**
     * If no permission string is passed, or the one passed is empty, the broadcast is sent without
     * a permission. Otherwise the string names the permission that receivers must hold.
     */
    @ScriptAllowed
    public int sendBroadcast(Object... arrParams) {
        Utils.CheckIncorrectParamRange("SendBroadcast", arrParams, 0, 1);

        String sPermission = StringUtils.SafeToString(Utils.SafeGetParameter(arrParams, 0, null), null);
        if (TextUtils.isEmpty(sPermission))
            context.sendBroadcast(targetIntent);
        else context.sendBroadcast(targetIntent, sPermission);

        return 0;
    }

    /**
     * Handles the permission the same way as sendBroadcast. Without one, it passes null explicitly
     * to the two-argument ordered overload.
     */
    @ScriptAllowed
    public int sendOrderedBroadcast(Object... arrParams) {
        Utils.CheckIncorrectParamRange("SendOrderedBroadcast", arrParams, 0, 1);

        String sPermission = StringUtils.SafeToString(Utils.SafeGetParameter(arrParams, 0, null), null);
        if (TextUtils.isEmpty(sPermission))
            context.sendOrderedBroadcast(targetIntent, null);
        else context.sendOrderedBroadcast(targetIntent, sPermission);

        return 0;
    }

    /**
     * Expects one script object such as {action: "x.y.DONE", permission: optional, onReceive:
     * function}, where action and onReceive are required. The receiver listens on the application
     * context for that single action, independent of targetIntent. A second registration for an
     * action already in the static map throws IllegalStateException.
     */
    @ScriptAllowed
    public int registerBroadcastReceiver(Object... arrParams) {
        Utils.CheckNullParameters("RegisterBroadcastReceiver", arrParams);
        Utils.CheckIncorrectParamCount("RegisterBroadcastReceiver", arrParams, 1);

        if (!(arrParams[0] instanceof NativeObject))
            throw new IllegalArgumentException("RegisterBroadcastReceiver" + "(): Invalid parameter type");

        NativeObject nobjParams = (NativeObject) arrParams[0];
        String sAction = RhinoUtils.SafeGetString(nobjParams, "action", null);
        String sPermission = RhinoUtils.SafeGetString(nobjParams, "permission", null);
        Function onReceive = RhinoUtils.SafeGetFunction(nobjParams, "onReceive");

        if (TextUtils.isEmpty(sAction))
            throw new IllegalArgumentException("RegisterBroadcastReceiver" + "(): Empty action parameter");

        if (onReceive == null)
            throw new IllegalArgumentException("RegisterBroadcastReceiver" + "(): Empty onReceive parameter");

        if (mapRegisteredReceivers.containsKey(sAction))
            throw new IllegalStateException("RegisterBroadcastReceiver(): Receiver for action " + sAction + " already registered");

        IntentFilter filter = new IntentFilter();
        filter.addAction(sAction);

        ScriptBroadcastReceiverWrapper receiver = new ScriptBroadcastReceiverWrapper(onReceive);

        // With a permission, the four-argument overload is used with a null Handler, so onReceive
        // runs on the main thread. Only senders holding that permission reach it.
        if (TextUtils.isEmpty(sPermission))
            context.registerReceiver(receiver, filter);
        else context.registerReceiver(receiver, filter, sPermission, null);

        // Recorded only after registerReceiver returns, so a registration that throws leaves no
        // map entry.
        mapRegisteredReceivers.put(sAction, receiver);

        return 0;
    }

    /**
     * An action with no map entry is ignored and returns 0. The receiver is unregistered from the
     * context before its entry is removed, so if unregisterReceiver throws, the entry stays.
     */
    @ScriptAllowed
    public int unregisterBroadcastReceiver(Object... arrParams) {
        Utils.CheckNullParameters("UnregisterBroadcastReceiver", arrParams);
        Utils.CheckIncorrectParamCount("UnregisterBroadcastReceiver", arrParams, 1);

        String sAction = StringUtils.SafeToString(arrParams[0], null);

        if (TextUtils.isEmpty(sAction))
            throw new IllegalArgumentException("UnregisterBroadcastReceiver" + "(): Empty action parameter");

        if (!mapRegisteredReceivers.containsKey(sAction))
            return 0;

        ScriptBroadcastReceiverWrapper receiver = mapRegisteredReceivers.get(sAction);
        context.unregisterReceiver(receiver);
        mapRegisteredReceivers.remove(sAction);

        return 0;
    }

    /**
     * Answers from the static map alone, so it reports receivers registered by any AndroidIntent
     * instance.
     */
    @ScriptAllowed
    public boolean isReceiverRegistered(Object... arrParams) {
        Utils.CheckNullParameters("IsReceiverRegistered", arrParams);
        Utils.CheckIncorrectParamCount("IsReceiverRegistered", arrParams, 1);

        String sAction = StringUtils.SafeToString(arrParams[0], null);

        if (TextUtils.isEmpty(sAction))
            throw new IllegalArgumentException("IsReceiverRegistered" + "(): Empty action parameter");

        return mapRegisteredReceivers.containsKey(sAction);
    }

    /**
     * Invoke form of StartActivityForResult. The arguments are an IXoneObject, the name of a node
     * on it to run with the result, and an optional ScriptBundleWrapper of launch options. The
     * node receives (resultCode) or (resultCode, bundle wrapper), depending on whether the
     * returned intent carries extras.
     */
    private int WrapStartActivityForResult(Object... arrParams) {
        Utils.CheckNullParameters("StartActivityForResult", arrParams);
        Utils.CheckIncorrectParamRange("StartActivityForResult", arrParams, 2, 3);

        final IXoneObject myObj = (IXoneObject) arrParams[0];
        String sNodeName = StringUtils.SafeToString(arrParams[1]);
        // Built before launch and handed to the activity. getRequestCode returns 4000, the same
        // code that internalStartActivityForResult passes when starting.
        final IStartActivityForResultCallback startActivityForResultCallback = new IStartActivityForResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                try {
                    Bundle bundle = data != null ? data.getExtras() : null;
                    Object[] callbackParams;

                    if (bundle != null)
                        callbackParams = new Object[]{resultCode, new ScriptBundleWrapper(bundle)};
                    else callbackParams = new Object[]{resultCode};

                    myObj.ExecuteNode(sNodeName, callbackParams);
                } catch (Exception eError) {
                    // Runs later from the activity's result handling, after the launching call has
                    // already returned 0, so failures are shown as a toast rather than thrown.
                    Utils.showToast(AndroidIntent.this.context, Utils.getThrowableMessage(eError));
                }
            }

            @Override
            public int getRequestCode() {
                return 4000;
            }
        };

        if (arrParams.length == 2)
            return internalStartActivityForResult(startActivityForResultCallback, null);
        else
            return internalStartActivityForResult(startActivityForResultCallback, (ScriptBundleWrapper) arrParams[2]);
    }

    /**
     * Registers the callback on the activity before starting, so it is in place whenever the
     * result arrives. Without options, it uses the two-argument call with request code 4000. With
     * options, it needs Jelly Bean (API 16) for the overload that takes a Bundle.
     */
    private int internalStartActivityForResult(IStartActivityForResultCallback scriptCallBack, ScriptBundleWrapper bundleWrapper) {
        final IStartActivityForResult currentActivity = getActivity();

        if (currentActivity == null)
            throw new NullPointerException("StartActivityForResult" + "(): No activity present to launch intent");

        currentActivity.addStartActivityForResultCallback(scriptCallBack);
        if (bundleWrapper == null) {
            currentActivity.startActivityForResult(targetIntent, 4000);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                throw new UnsupportedOperationException("StartActivityForResult" + "(): Cannot use startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) on API levels below 16 (Jelly Bean)");

            Bundle bundle = bundleWrapper.getBundle();
            currentActivity.startActivityForResult(targetIntent, 4000, bundle);
        }

        return 0;
    }

    /**
     * Requires the application object to implement IXoneAndroidApp; otherwise the cast throws
     * ClassCastException.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) context.getApplicationContext();
    }

    /**
     * Prefers the app's last edit view and falls back to the main entry, returning null when
     * neither exists. The result is cast unchecked to the type the caller expects. Assigning it to
     * IStartActivityForResult therefore depends on the returned object implementing that
     * interface.
     */
    private <T extends Activity> T getActivity() {
        final IXoneAndroidApp app = getApp();
        final FragmentActivity activity = app.getLastEditView();

        if (activity != null)
            return (T) activity;

        final IMainEntry mainActivity = app.getMainEntry();

        if (mainActivity != null)
            return (T) mainActivity;

        return null;
    }

    /**
     * Class.forName needs a fully qualified name. getDeclaredField finds only fields declared on
     * that class itself, not inherited ones, and get(null) reads the static value. A missing class
     * or field becomes an IllegalArgumentException naming the calling method; an
     * IllegalAccessException for a non-public field is passed to the caller.
     */
    private static String findStaticStringValue(String sCalledFrom, String sClass, String sField) throws IllegalAccessException {
        Class<?> myClass;
        Field tField;

        try {
            myClass = Class.forName(sClass);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(sCalledFrom + "(): Error, class " + sClass + " not found.");
        }

        try {
            tField = myClass.getDeclaredField(sField);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(sCalledFrom + "(): Error, field " + sField + " not found.");
        }

        // A field of any type other than String fails this cast with ClassCastException.
        return (String) tField.get(null);
    }

    /**
     * Performs the same lookup as findStaticStringValue but reads with getInt. getInt accepts int
     * fields and fields that widen to int, such as byte, short or char.
     */
    private static int findStaticIntegerValue(String sCalledFrom, String sClass, String sField) throws IllegalAccessException {
        Class<?> myClass;
        Field tField;

        try {
            myClass = Class.forName(sClass);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(sCalledFrom + "(): Error, class " + sClass + " not found.");
        }

        try {
            tField = myClass.getDeclaredField(sField);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(sCalledFrom + "(): Error, field " + sField + " not found.");
        }

        return tField.getInt(null);
    }

    /**
     * Returns null for every property name, so no properties are exposed through this path.
     */
    @Override
    public Object GetPropertyManager(String sPropertyName, Object[] arrParams) throws XoneScriptException {
        return null;
    }
}
