/*
 * Script-visible NFC object: scripts reach it by name through Invoke or through JavaScript
 * functions bound in the constructor. It reads and writes MIFARE Classic, MIFARE Ultralight and
 * NDEF tags, watches for any tag, builds device-owner provisioning payloads and drives the
 * DnieManager card reader. On KitKat and later most tag operations start reader mode on the app's
 * last edit view, with a callback object that handles the tag. On older versions they instead save
 * the pending request as keys in one private SharedPreferences file, and onResume/onPause route
 * tag intents to XoneNFCDriverActivity through foreground dispatch. Provisioning options are
 * validated, then serialised either as Properties text inside an NDEF MIME record or as JSON
 * rendered into a QR image. DnieManager results come back through the DnieCallback methods, which
 * run the stored script functions with the global "self" swapped to the object captured when the
 * reader was enabled.
 */
package com.pelvera.android.nfc.runtimeobjects;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.dniemanager.DnieCallback;
import com.pelvera.android.dniemanager.DnieManager;
import com.pelvera.android.dniemanager.DnieReadResult;
import com.pelvera.android.dniemanager.ScriptDnieReadResult;
import com.pelvera.android.dniemanager.exceptions.InvalidDniePasswordException;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.nfc.XoneNFCDriverActivity;
import com.pelvera.android.nfc.callbacks.FormatNdefTagCallback;
import com.pelvera.android.nfc.callbacks.OnTagDiscoveredCallback;
import com.pelvera.android.nfc.callbacks.ReadMifareClassicCallback;
import com.pelvera.android.nfc.callbacks.ReadMifareUltralightCallback;
import com.pelvera.android.nfc.callbacks.ReadNdefMessageCallback;
import com.pelvera.android.nfc.callbacks.SimpleNdefCallback;
import com.pelvera.android.nfc.callbacks.WriteMdmTagCallback;
import com.pelvera.android.nfc.callbacks.WriteMifareClassicCallback;
import com.pelvera.android.nfc.callbacks.WriteMifareUltralightCallback;
import com.pelvera.android.nfc.callbacks.WriteNdefMessageCallback;
import com.pelvera.android.nfc.data.MifareKeyMap;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.BarcodeGenerator;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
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
import xone.utils.JsonUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Extends Rhino's BaseFunction so the object can sit in a script scope and be called. It
 * implements IRuntimeObject for name-based dispatch from the host runtime, DnieCallback to receive
 * card reads, and IActivityLifecycleListener so onResume/onPause follow the hosting activity.
 */
@ScriptAllowed
public class XoneNFCRuntime extends BaseFunction implements IRuntimeObject
,DnieCallback,IActivityLifecycleListener
{

	public static final String TAG_ID_FIELD = "id";

	/**
	 * Preference key holding the fully qualified class name of the tag technology a pending
	 * pre-KitKat request targets, e.g. MifareClassic.class.getName().
	 */
	public static final String NFC_TYPE = "com.pelvera.nfc.type";
	/**
	 * Base key for data to write; single-value writes use it as is, while per-block or per-page
	 * writes append '.' and an index through the four-argument setValue.
	 */
	public static final String DATA_TAG = "com.pelvera.nfc.ViewTag.data";
	/**
	 * Name of the private SharedPreferences file holding every pending-request key;
	 * clearAllPendingOperations wipes this whole file.
	 */
	private static final String PREFERENCES_TAG = "com.pelvera.nfc.ViewTag";
	/**
	 * Preference key for the script callback node name given by the caller.
	 */
	public static final String CALLBACK_NODE_TAG = "com.pelvera.nfc.ViewTag.CallBackNode";
	/**
	 * Preference key for the block list: MIFARE Classic block numbers joined with ';', or a single
	 * Ultralight page number.
	 */
	public static final String BLOCKS_TAG = "com.pelvera.nfc.ViewTag.blocks";
	/**
	 * Preference key set to "0" by the read methods and "1" by the write methods.
	 */
	public static final String NFC_WRITE_CHECK = "com.pelvera.nfc.ViewTag.check";
	/**
	 * Preference key for the MIFARE key map as JSON, written only when a keys file was passed.
	 */
	public static final String MIFARE_KEYS = "com.pelvera.nfc.mifare.keys";

	public static final int STRING_FORMAT = 0;
	public static final int HEX_FORMAT = 1;
	public static final int BYTEARRAY_FORMAT = 2;

	/**
	 * Upper bound on the CAN string length enableDnieReader accepts; the lower bound it checks is
	 * one character.
	 */
	private static final int DNIE_CAN_NUMBER_LENGTH = 6;

	/**
	 * Script object captured by enableDnieReader and installed as the global "self" while DNIe
	 * callbacks run; null when the global self was not an IXoneObject at that moment.
	 */
	private IXoneObject selfObject;
	/**
	 * Required onDnieRead function from the enableDnieReader options, later called with a
	 * ScriptDnieReadResult.
	 */
	private Function jsOnDnieRead;
	/**
	 * Required onDnieReadError function, later called with a single message string.
	 */
	private Function jsOnDnieReadError;
    /**
     * Optional onProgressUpdated function; it stays null when the options object lacks it.
     */
    private Function jsOnProgressUpdated;


	//region Variables

	private final Context context;
	/**
	 * App passed in at construction; getScope casts it to IScriptRuntime. getAppData does not use
	 * this field and instead reaches the app data through the application context.
	 */
	private final IXoneApp appData;
	
	//endregion

	//region Constructor

	public XoneNFCRuntime(Context context, IXoneApp app) {
		// The context is kept for preferences and the application lookups made by the private
		// helpers. Binding script functions reads lstScriptAllowedMethods, a static field that is
		// filled before any constructor runs.
		this.context = context;
		appData = app;
        addJavascriptFunctions();

        // Reader mode exists only from KitKat, so on older versions XoneNFCDriverActivity is
        // enabled as a component to receive the tag intents that onResume's foreground dispatch
        // sends.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT){
            enableNfcActivity();
        }

	}

	public XoneNFCRuntime(Context context, IXoneApp app, Activity activity) {
		// Delegates to the two-argument constructor, which already performs the pre-KitKat
		// component enabling; the check below repeats that step after the activity is stored.
		this(context, app);
		// Storing an activity is what lets onResume and onPause manage foreground dispatch;
		// instances without one skip both.
		this.activity = activity;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT){
			enableNfcActivity();
		}
	}

	/**
	 * Calling the object as a script function yields a new instance sharing the context and app
	 * but holding no activity, so its lifecycle methods do nothing until enableDnieReader assigns
	 * one.
	 */
	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args){
		return new XoneNFCRuntime(this.context, appData);
	}

	//endregion

	//region NFC Activity lifecycle

	private Activity activity;

	@Override
	public void onResume(){
		// getSafeNfcAdapter returns null below GINGERBREAD_MR1 or when there is no adapter; in
		// those cases, or without an activity, dispatch is left alone.
		NfcAdapter adapter = getSafeNfcAdapter();
		if (adapter != null && this.activity != null) {

			// SINGLE_TOP lets an XoneNFCDriverActivity already at the top receive the tag intent
			// through onNewIntent instead of a new copy being stacked.
			Intent intent = new Intent(getContext(), XoneNFCDriverActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, 0);

			// One tech entry: Android matches it only when a tag offers NfcA, MifareUltralight and
			// Ndef together.
			String[][] techList = new String[][]{new String[]{NfcA.class.getName(), MifareUltralight.class.getName(), Ndef.class.getName()}};

			IntentFilter[] filters = new IntentFilter[2];
			filters[0] = new IntentFilter();
			filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
			filters[0].addCategory(Intent.CATEGORY_DEFAULT);
			try {
				filters[0].addDataType("*/*");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				throw new RuntimeException("Check your mime type.");
			}
			filters[1] = new IntentFilter();
			filters[1].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
			filters[1].addCategory(Intent.CATEGORY_DEFAULT);

			// Foreground dispatch needs a resumed activity, which is why it is turned on here and
			// off in onPause.
			adapter.enableForegroundDispatch(this.activity, pendingIntent, filters, techList);
		}
	}

	@Override
	public void onPause(){
		NfcAdapter adapter = getSafeNfcAdapter();
		if (adapter != null && this.activity != null) {
			// Dispatch has to be released while the activity is pausing; onResume sets it up again
			// on return.
			adapter.disableForegroundDispatch(this.activity);
		}
	}

	//endregion

	//region IRuntimeObject

	@Override
	public IRuntimeScope getScope() {
		// Without an app there is no scope; otherwise the app must also implement IScriptRuntime,
		// or the cast throws ClassCastException.
		if (appData == null)
			return null;

		return ((IScriptRuntime) appData).getCurrentScope();
	}

	/**
	 * Built once at class load; keys are lower-cased names, so GetTypeInfo lookups ignore case.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XoneNFCRuntime.class, ScriptAllowed.class);

	@Override
	public Object Invoke(String sFunction, int type, Object oParams[]) throws IOException, XoneScriptException, JSONException {
		// type is ignored

		final String obj = sFunction.toLowerCase(Locale.US);
		// Each case passes the raw parameter array to the method of the same name, which does its
		// own null and count checks. Unknown names throw IllegalArgumentException prefixed with
		// getName().
		switch (obj){
            case "readmifareclassicasync":
                return readMifareClassicAsync(oParams);
            case "readmifareultralightasync":
                return readMifareUltralightAsync(oParams);
            case "writemifareclassicasync":
				return writeMifareClassicAsync(oParams);
            case "writemifareultralightasync":
                return writeMifareUltralightAsync(oParams);
            case "writendefmessageasync":
                return writeNdefMessageAsync(oParams);
            case "writendefformatableasync":
                return writeNdefFormatableAsync(oParams);
            case "setontagdiscoveredcallback":
				return setOnTagDiscoveredCallback(oParams);
            case "readndefmessageasync":
				return readNdefMessageAsync(oParams);
			case "installmdm":
				return installMdm(oParams);
			case "writemdmtag":
				return writeMdmTag(oParams);
            case "enabledniereader":
                return enableDnieReader(oParams);
            case "disabledniereader":
                return disableDnieReader(oParams);
			case "clearallpendingoperations":
				return clearAllPendingOperations();
			case "isavailable":
				return isAvailable();
			case "isenabled":
				return isEnabled();
            default:
                throw new IllegalArgumentException(getName() + ": Function/method/property " + sFunction + " not implemented.");
		}
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String sFunction) {
		// Uses the same US lower-casing as Invoke; names with no registered entry yield null.
		String lcName = sFunction.toLowerCase(Locale.US);

		if (!lstTypeInfoList.containsKey(lcName))
			return null;

		return lstTypeInfoList.get(lcName);
	}

	@Override
	public Object GetPropertyManager(String sProperty, Object[] oParams) {
		return null;
	}

    /**
     * Goes through the application context cast to IXoneAndroidApp, so the application object must
     * implement that interface or a ClassCastException follows.
     */
    private IXoneApp getAppData(){
        return getApp().appData();
    }

    private IXoneAndroidApp getApp() {
		return (IXoneAndroidApp) getApplicationContext();
	}

	private Context getApplicationContext() {
		return getContext().getApplicationContext();
	}

	private Context getContext() {
		return context;
	}

	private PackageManager getPackageManager() {
		return getApplicationContext().getPackageManager();
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
    public String getName() {
		return "NFCRuntime";
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "NFC script object";
	}

	//endregion

	private static final String LINE_SEPARATOR = getLineSeparator();

	/**
	 * Enables XoneNFCDriverActivity at runtime; DONT_KILL_APP keeps the process running while the
	 * component state changes.
	 */
	private void enableNfcActivity(){
		getPackageManager().setComponentEnabledSetting(
				new ComponentName(getApplicationContext(), XoneNFCDriverActivity.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

    /**
     * For operations that need a working adapter: it throws UnsupportedOperationException without
     * the NFC feature, NullPointerException when no adapter is returned, and IllegalStateException
     * when NFC is switched off. sFuncName only prefixes the messages.
     */
    private NfcAdapter getUnsafeNfcAdapter(String sFuncName){
        IXoneAndroidApp app = getApp();
        PackageManager pm = (app).getPackageManager();

        if (!pm.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            throw new UnsupportedOperationException(sFuncName + "(): Device does not have an NFC adapter");
        }

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter((Context) app);
        if (adapter == null){
            throw new NullPointerException(sFuncName + "(): Cannot obtain NFC adapter");
        }

        if (!adapter.isEnabled()){
            throw new IllegalStateException(sFuncName + "(): NFC adapter must be enabled to use this method");
        }
        return adapter;
    }

    /**
     * Non-throwing lookup for the lifecycle methods: null below GINGERBREAD_MR1 or when no adapter
     * exists. It does not check whether NFC is switched on.
     */
    private NfcAdapter getSafeNfcAdapter(){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
            return null;
        return NfcAdapter.getDefaultAdapter((Context) getApp());
    }

	public static void setValue(Context context, String key, String value) {
		// Every key lives in the one private file named by PREFERENCES_TAG; commit writes
		// synchronously, so the value is stored by the time this returns.
		SharedPreferences sp = context.getSharedPreferences(XoneNFCRuntime.PREFERENCES_TAG, Context.MODE_PRIVATE);
		if (sp == null)
			return;
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Indexed keys append '.' and the index; DATA_TAG with 2 becomes
	 * "com.pelvera.nfc.ViewTag.data.2".
	 */
	public static void setValue(Context context, String key, String value, int nRegister) {
		SharedPreferences sp = context.getSharedPreferences(XoneNFCRuntime.PREFERENCES_TAG, Context.MODE_PRIVATE);
		if (sp == null)
			return;
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key + '.' + nRegister, value);
		editor.commit();
	}

	/**
	 * Absent keys read as the empty string, so callers cannot tell an absent value from a stored
	 * empty one.
	 */
	public static String getValue(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(XoneNFCRuntime.PREFERENCES_TAG, Context.MODE_PRIVATE);
		if (sp == null)
			return "";
		return sp.getString(key, "");
	}

	/**
	 * Reads the indexed form written by the four-argument setValue; DATA_TAG with 0 reads
	 * "com.pelvera.nfc.ViewTag.data.0".
	 */
	public static String getValue(Context context, String key, int nRegister) {
		SharedPreferences sp = context.getSharedPreferences(XoneNFCRuntime.PREFERENCES_TAG, Context.MODE_PRIVATE);
		if (sp == null)
			return "";
		return sp.getString(key + '.' + nRegister, "");
	}

	/**
	 * Describes each listed script function for the host runtime: its name, and for each parameter
	 * a name, a type code and whether it is optional. Functions not listed here get null from
	 * GetTypeInfo.
	 */
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
		Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<>();

		//region readMifareClassicAsync

		XoneVBSTypeInfoHolder typeReadMifareClassicAsync = new XoneVBSTypeInfoHolder("ReadMifareClassicAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
		// ReadBlocks and CallBackNode are required and KeysFile is optional, matching the 2-to-3
		// argument range readMifareClassicAsync checks.
		typeReadMifareClassicAsync.AddParam("ReadBlocks", 7, false);
		typeReadMifareClassicAsync.AddParam("CallBackNode", 1, false);
		typeReadMifareClassicAsync.AddParam("KeysFile", 1, true);//optional
		lstTypeInfoList.put(typeReadMifareClassicAsync.getName().toLowerCase(Locale.US), typeReadMifareClassicAsync);

		//endregion

		//region readMifareUltralightAsync

		XoneVBSTypeInfoHolder typeReadMifareUltralightAsync = new XoneVBSTypeInfoHolder("ReadMifareUltralightAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
		// Page then CallBackNode, matching the fixed count of two in readMifareUltralightAsync.
		typeReadMifareUltralightAsync.AddParam("Page", 1, false);
		typeReadMifareUltralightAsync.AddParam("CallBackNode", 1, false);

		lstTypeInfoList.put(typeReadMifareUltralightAsync.getName().toLowerCase(Locale.US), typeReadMifareUltralightAsync);

		//endregion

		//region writeMifareClassicAsync

		XoneVBSTypeInfoHolder typeWriteMifareClassicAsync = new XoneVBSTypeInfoHolder("WriteMifareClassicAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
		// Four entries with only KeysFile optional, matching the 3-to-4 range
		// writeMifareClassicAsync checks.
		typeWriteMifareClassicAsync.AddParam("WriteBlocks", 7, false);
		typeWriteMifareClassicAsync.AddParam("WriteData", 7, false);
		typeWriteMifareClassicAsync.AddParam("CallBackNode", 1, false);
		typeWriteMifareClassicAsync.AddParam("KeysFile", 1, true);//optional

		lstTypeInfoList.put(typeWriteMifareClassicAsync.getName().toLowerCase(Locale.US), typeWriteMifareClassicAsync);

		//endregion

		//region writeMifareUltralightAsync

		XoneVBSTypeInfoHolder typeWriteMifareUltralightAsync = new XoneVBSTypeInfoHolder("WriteMifareUltralightAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeWriteMifareUltralightAsync.AddParam("WriteData", 7, false);
		typeWriteMifareUltralightAsync.AddParam("CallBackNode", 1, false);
		lstTypeInfoList.put(typeWriteMifareUltralightAsync.getName().toLowerCase(Locale.US), typeWriteMifareUltralightAsync);

		//endregion

		//region writeNdefMessageAsync

		XoneVBSTypeInfoHolder typewriteNdefMessageAsync = new XoneVBSTypeInfoHolder("WriteNdefMessageAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
		typewriteNdefMessageAsync.AddParam("Message", 1, false);
		typewriteNdefMessageAsync.AddParam("CallBackNode", 1, false);
		lstTypeInfoList.put(typewriteNdefMessageAsync.getName().toLowerCase(Locale.US), typewriteNdefMessageAsync);

		//endregion

		//region writeNdefFormatableAsync

		XoneVBSTypeInfoHolder typeWriteNdefFormatableAsync = new XoneVBSTypeInfoHolder("WriteNdefFormatableAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeWriteNdefFormatableAsync.AddParam("Message", 1, false);
		typeWriteNdefFormatableAsync.AddParam("CallBackNode", 1, false);
		lstTypeInfoList.put(typeWriteNdefFormatableAsync.getName().toLowerCase(Locale.US), typeWriteNdefFormatableAsync);

		//endregion

		//region setOnTagDiscoveredCallback

		XoneVBSTypeInfoHolder typesSetOnTagDiscoveredCallback = new XoneVBSTypeInfoHolder("SetOnTagDiscoveredCallback", RuntimeTypeInfoType.RTTI_FUNCTION);
		typesSetOnTagDiscoveredCallback.AddParam("CallBackNode", 1, false);
		lstTypeInfoList.put(typesSetOnTagDiscoveredCallback.getName().toLowerCase(Locale.US), typesSetOnTagDiscoveredCallback);

		//endregion

		//region readNdefMessageAsync

		XoneVBSTypeInfoHolder typeReadNdefMessageAsync = new XoneVBSTypeInfoHolder("ReadNdefMessageAsync", RuntimeTypeInfoType.RTTI_FUNCTION);
		typeReadNdefMessageAsync.AddParam("CallBackNode", 1, false);
		lstTypeInfoList.put(typeReadNdefMessageAsync.getName().toLowerCase(Locale.US), typeReadNdefMessageAsync);

		//endregion

		//region installMdm

		XoneVBSTypeInfoHolder typesInstallMdm = new XoneVBSTypeInfoHolder("InstallMdm", RuntimeTypeInfoType.RTTI_FUNCTION);
		typesInstallMdm.AddParam("DownloadUrl", 1, false);
		typesInstallMdm.AddParam("ApkPath", 1, false);
		lstTypeInfoList.put(typesInstallMdm.getName().toLowerCase(Locale.US), typesInstallMdm);

		//endregion

		//region writeMdmTag

		XoneVBSTypeInfoHolder typesWriteMdmTag = new XoneVBSTypeInfoHolder("WriteMdmTag", RuntimeTypeInfoType.RTTI_FUNCTION);
		typesWriteMdmTag.AddParam("DownloadUrl", 1, false);
		typesWriteMdmTag.AddParam("ApkPath", 1, false);
		lstTypeInfoList.put(typesWriteMdmTag.getName().toLowerCase(Locale.US), typesWriteMdmTag);

		//endregion

        //region readDnie

        XoneVBSTypeInfoHolder enableDnieReader = new XoneVBSTypeInfoHolder("EnableDnieReader", RuntimeTypeInfoType.RTTI_FUNCTION);
        // The single Params entry is the options object from which enableDnieReader reads its
        // callbacks, CAN, password and read flags.
        enableDnieReader.AddParam("Params", 8, false);
        lstTypeInfoList.put(enableDnieReader.getName().toLowerCase(Locale.US), enableDnieReader);

        //endregion

        //region disableDnieReader

        XoneVBSTypeInfoHolder disableDnieReader = new XoneVBSTypeInfoHolder("DisableDnieReader", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(disableDnieReader.getName().toLowerCase(Locale.US), disableDnieReader);

        //endregion

        //region clearAllPendingOperations

        XoneVBSTypeInfoHolder typesClearAllPendingOperations = new XoneVBSTypeInfoHolder("ClearAllPendingOperations", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typesClearAllPendingOperations.getName().toLowerCase(Locale.US), typesClearAllPendingOperations);

		//endregion

		//region isEnabled

		XoneVBSTypeInfoHolder typesIsEnabled = new XoneVBSTypeInfoHolder("IsEnabled", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstTypeInfoList.put(typesIsEnabled.getName().toLowerCase(Locale.US), typesIsEnabled);

		//endregion

		return lstTypeInfoList;
	}

	// Exposes every @ScriptAllowed method as a javascript function on this object
	private void addJavascriptFunctions() {
		// Nothing to bind when reflection found no annotated methods.
		if (lstScriptAllowedMethods.size() <= 0) {
			return;
		}
		for (Method method : lstScriptAllowedMethods) {
			// Each wrapper is stored as a property named after the Java method, so scripts can
			// call e.g. readMifareClassicAsync(...) directly, including formatNdefTagAsync and
			// generateMdmQrCode, which Invoke does not dispatch.
			ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
		}
	}

	@ScriptAllowed
	public XoneNFCRuntime readMifareClassicAsync(Object ... oParams) throws XoneScriptException, FileNotFoundException, JSONException {
		// Null check first, then 2 or 3 arguments: block list, callback node, optional keys file.
		Utils.CheckNullParameters("ReadMifareClassicAsync", oParams);
		Utils.CheckIncorrectParamRange("ReadMifareClassicAsync", oParams, 2, 3);

		// A first argument that is neither an IVariable nor a NativeArray becomes an empty list
		// rather than an error.
		ArrayList<?> lstBlocks = fromScriptArray(oParams[0]);
		String sCallBackNode = StringUtils.SafeToString(oParams[1]);

		MifareKeyMap keys = null;

		// Keys are loaded only when a third argument is present; getMifareKeys rejects an empty
		// file name and a file that does not exist.
		if(oParams.length > 2){
			String keysFile = StringUtils.SafeToString(oParams[2], null);
			keys = getMifareKeys("ReadMifareClassicAsync", keysFile);
		}

        // From KitKat, reader mode on the last edit view hands tags to ReadMifareClassicCallback;
        // getUnsafeNfcAdapter throws first if NFC is absent or off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IXoneActivity act = (IXoneActivity) getApp().getLastEditView();
            NfcAdapter adapter = getUnsafeNfcAdapter("ReadMifareClassicAsync");
            // Only NFC-A and NFC-B tags are polled while this reader mode is active.
            int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;
            adapter.enableReaderMode((Activity) act, new ReadMifareClassicCallback(context, sCallBackNode, lstBlocks, keys), flags, null);
        }else{
            // Older versions save the request instead: blocks [4, 5, 6] are joined as "4;5;6"
            // under BLOCKS_TAG, and NFC_WRITE_CHECK "0" marks it as a read.
            StringBuilder sbBlocks = new StringBuilder();

            for (int i = 0; i < lstBlocks.size(); i++) {
                if (sbBlocks.length() > 0) {
                    sbBlocks.append(";");
                }

                sbBlocks.append(StringUtils.SafeToString(lstBlocks.get(i)));
            }

            setValue(getContext(), NFC_TYPE, MifareClassic.class.getName());
            setValue(getContext(), BLOCKS_TAG, sbBlocks.toString());
            setValue(getContext(), CALLBACK_NODE_TAG, sCallBackNode);
            setValue(getContext(), NFC_WRITE_CHECK, "0");

            // MIFARE_KEYS is written only when keys were given; otherwise that key keeps whatever
            // it held until clearAllPendingOperations empties the file.
            if(keys != null) {
                setValue(getContext(), MIFARE_KEYS, keys.toJsonString());
            }
        }

		return this;
	}

    @ScriptAllowed
    public XoneNFCRuntime readMifareUltralightAsync(Object... oParams) {
        Utils.CheckNullParameters("ReadMifareUltralightAsync", oParams);
        // Exactly two arguments: page number and callback node.
        Utils.CheckIncorrectParamCount("ReadMifareUltralightAsync", oParams, 2);

        // The page is converted by NumberUtils.SafeToInt and used as one number, both for the
        // callback and, before KitKat, as the whole BLOCKS_TAG value.
        int nPage = NumberUtils.SafeToInt(oParams[0]);
        String sCallBackNode = StringUtils.SafeToString(oParams[1]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IXoneActivity act = (IXoneActivity) getApp().getLastEditView();
            NfcAdapter adapter = getUnsafeNfcAdapter("ReadMifareUltralightAsync");
            int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;
            adapter.enableReaderMode((Activity) act, new ReadMifareUltralightCallback(context, sCallBackNode, nPage), flags, null);
        }else {
            setValue(getContext(), NFC_TYPE, MifareUltralight.class.getName());
            setValue(getContext(), BLOCKS_TAG, String.valueOf(nPage));
            setValue(getContext(), CALLBACK_NODE_TAG, sCallBackNode);
            setValue(getContext(), NFC_WRITE_CHECK, "0");
        }

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime readNdefMessageAsync(Object... oParams) {
        // Refused below GINGERBREAD_MR1 before any argument is checked.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            throw new UnsupportedOperationException("ReadNdefMessageAsync" + "(): Unsupported method on Android API levels below " + android.os.Build.VERSION_CODES.GINGERBREAD_MR1);
        }

		Utils.CheckNullParameters("ReadNdefMessageAsync", oParams);
		Utils.CheckIncorrectParamCount("ReadNdefMessageAsync", oParams, 1);

		String sCallBackNode = StringUtils.SafeToString(oParams[0]);

		// Same split as the MIFARE reads: reader mode with ReadNdefMessageCallback from KitKat,
		// saved preference keys before it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			IXoneActivity act = (IXoneActivity) getApp().getLastEditView();
			NfcAdapter adapter = getUnsafeNfcAdapter("ReadNdefMessageAsync");
			int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;
			adapter.enableReaderMode((Activity) act, new ReadNdefMessageCallback(context, sCallBackNode), flags, null);
		}else {
            // NDEF reads write neither BLOCKS_TAG nor DATA_TAG; values saved by an earlier request
            // stay in the file.
            setValue(getContext(), NFC_TYPE, Ndef.class.getName());
            setValue(getContext(), CALLBACK_NODE_TAG, sCallBackNode);
            setValue(getContext(), NFC_WRITE_CHECK, "0");
        }

		return this;
	}

	@ScriptAllowed
	public XoneNFCRuntime writeMifareClassicAsync(Object ... oParams) throws FileNotFoundException, XoneScriptException, JSONException {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            throw new UnsupportedOperationException("WriteMifareClassicAsync" + "(): Unsupported method on Android API levels below " + android.os.Build.VERSION_CODES.GINGERBREAD_MR1);
        }

		Utils.CheckNullParameters("WriteMifareClassicAsync", oParams);
		// 3 or 4 arguments: block list, data list, callback node, optional keys file.
		Utils.CheckIncorrectParamRange("WriteMifareClassicAsync", oParams, 3, 4);

        ArrayList<?> lstBlocks = fromScriptArray(oParams[0]);
        ArrayList<?> lstData = fromScriptArray(oParams[1]);
		String sCallBackNode = StringUtils.SafeToString(oParams[2]);

		MifareKeyMap keys = null;
		if(oParams.length > 3){
			String keysFile = StringUtils.SafeToString(oParams[3], null);
			keys = getMifareKeys("WriteMifareClassicAsync", keysFile);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			IXoneActivity act = (IXoneActivity) getApp().getLastEditView();
			NfcAdapter adapter = getUnsafeNfcAdapter("WriteMifareClassicAsync");
			int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;
			// Unlike the read callbacks, which get the stored context, the write callbacks receive
			// the edit view activity.
			adapter.enableReaderMode((Activity) act, new WriteMifareClassicCallback(act, sCallBackNode, lstBlocks, lstData, keys), flags, null);
		}else {
            StringBuilder sbBlocks = new StringBuilder();

            for (int i = 0; i < lstBlocks.size(); i++) {
                if (sbBlocks.length() > 0) {
                    sbBlocks.append(";");
                }

                sbBlocks.append(StringUtils.SafeToString(lstBlocks.get(i)));
            }

            // Data is saved by position in the block list, not by block number: blocks [8, 9] with
            // data ["AA"] give data.0 = "AA" and data.1 = "". Data entries beyond the block count
            // are not saved.
            for (int i = 0; i < lstBlocks.size(); i++) {
                if (lstData.size() > i) {
                    setValue(getContext(), DATA_TAG, StringUtils.SafeToString(lstData.get(i)), i);
                } else {
                    setValue(getContext(), DATA_TAG, "", i);
                }
            }

            setValue(getContext(), NFC_TYPE, MifareClassic.class.getName());
			setValue(getContext(), BLOCKS_TAG, sbBlocks.toString());
			setValue(getContext(), CALLBACK_NODE_TAG, sCallBackNode);
			setValue(getContext(), NFC_WRITE_CHECK, "1");

			if(keys != null) {
				setValue(getContext(), MIFARE_KEYS, keys.toJsonString());
			}
        }

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime writeMifareUltralightAsync(Object... oParams) throws XoneScriptException {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            throw new UnsupportedOperationException("WriteMifareUltralightAsync" + "(): Unsupported method on Android API levels below " + android.os.Build.VERSION_CODES.GINGERBREAD_MR1);
        }

        Utils.CheckNullParameters("WriteMifareUltralightAsync", oParams);
        // Exactly two arguments: the page data array and the callback node.
        Utils.CheckIncorrectParamCount("WriteMifareUltralightAsync", oParams, 2);

        ArrayList<?> lstData = fromScriptArray(oParams[0]);
        String sCallBackNode = StringUtils.SafeToString(oParams[1]);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            IXoneActivity act = (IXoneActivity) getApp().getLastEditView();
            NfcAdapter adapter = getUnsafeNfcAdapter("WriteMifareUltralightAsync");
            int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;
            adapter.enableReaderMode((Activity) act, new WriteMifareUltralightCallback(act, sCallBackNode, lstData), flags, null);
        }else {
            // Each entry goes to DATA_TAG.i by its position; no BLOCKS_TAG is written for
            // Ultralight writes.
            for (int i = 0; i < lstData.size(); i++) {
                String sData = StringUtils.SafeToString(lstData.get(i));
                // A null or empty converted value is saved as "".
                if (TextUtils.isEmpty(sData)) {
                    sData = "";
                }

                setValue(getContext(), DATA_TAG, sData, i);
            }

            setValue(getContext(), NFC_TYPE, MifareUltralight.class.getName());
            setValue(getContext(), CALLBACK_NODE_TAG, sCallBackNode);
            setValue(getContext(), NFC_WRITE_CHECK, "1");
        }

        return this;
    }

    @ScriptAllowed
    public XoneNFCRuntime writeNdefMessageAsync(Object... oParams) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            throw new UnsupportedOperationException("WriteNdefMessageAsync" + "(): Unsupported method on Android API levels below " + android.os.Build.VERSION_CODES.GINGERBREAD_MR1);
        }

		Utils.CheckNullParameters("WriteNdefMessageAsync", oParams);
		Utils.CheckIncorrectParamCount("WriteNdefMessageAsync", oParams, 2);

		// The message argument stays as text and is handed unparsed to WriteNdefMessageCallback or
		// to the DATA_TAG key.
		String sXmlNdefData = StringUtils.SafeToString(oParams[0]);
		String sCallBackNode = StringUtils.SafeToString(oParams[1]);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			IXoneActivity act = (IXoneActivity) getApp().getLastEditView();
			NfcAdapter adapter = getUnsafeNfcAdapter("WriteNdefMessageAsync");
			int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;
			adapter.enableReaderMode((Activity) act, new WriteNdefMessageCallback(act, sCallBackNode, sXmlNdefData), flags, null);
		}else {
            setValue(getContext(), NFC_TYPE, NdefMessage.class.getName());
            setValue(getContext(), DATA_TAG, sXmlNdefData);
            setValue(getContext(), CALLBACK_NODE_TAG, sCallBackNode);
            setValue(getContext(), NFC_WRITE_CHECK, "1");
		}

		return this;
	}

	@ScriptAllowed
	public XoneNFCRuntime formatNdefTagAsync(Object ... oParams) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			throw new UnsupportedOperationException("FormatNdefTagAsync" + "(): Unsupported method on Android API levels below " + android.os.Build.VERSION_CODES.GINGERBREAD_MR1);
		}

		Utils.CheckNullParameters("FormatNdefTagAsync", oParams);
		Utils.CheckIncorrectParamCount("FormatNdefTagAsync", oParams, 1);

		String sCallBackNode = StringUtils.SafeToString(oParams[0]);

		// Only reader mode is offered: API levels from GINGERBREAD_MR1 up to just below KitKat
		// pass the first check but throw here.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			IXoneActivity act = (IXoneActivity) getApp().getLastEditView();
			NfcAdapter adapter = getUnsafeNfcAdapter("FormatNdefTagAsync");
			int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B;
			adapter.enableReaderMode((Activity) act, new FormatNdefTagCallback(act, sCallBackNode), flags, null);
		}else {
			throw new UnsupportedOperationException("FormatNdefTagAsync" + "(): Not implemented on API levels below " + android.os.Build.VERSION_CODES.KITKAT + " (Android 4.4)");
		}

		return this;
	}

	@ScriptAllowed
	public XoneNFCRuntime writeNdefFormatableAsync(Object... oParams) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            throw new UnsupportedOperationException("WriteNdefFormatableAsync" + "(): Unsupported method on Android API levels below " + android.os.Build.VERSION_CODES.GINGERBREAD_MR1);
        }

		Utils.CheckNullParameters("WriteNdefFormatableAsync", oParams);
		Utils.CheckIncorrectParamCount("WriteNdefFormatableAsync", oParams, 2);

		// There is no reader-mode branch: on every supported version the request is only saved in
		// preferences.
		setValue(getContext(), NFC_TYPE, NdefFormatable.class.getName());
		setValue(getContext(), DATA_TAG, StringUtils.SafeToString(oParams[0]));
		setValue(getContext(), CALLBACK_NODE_TAG, StringUtils.SafeToString(oParams[1]));
		setValue(getContext(), NFC_WRITE_CHECK, "1");

		return this;
	}

    @ScriptAllowed
    public XoneNFCRuntime setOnTagDiscoveredCallback(Object ... oParams) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            throw new UnsupportedOperationException("SetOnTagDiscoveredCallback" + "(): Unsupported method on Android API levels below " + android.os.Build.VERSION_CODES.KITKAT);
        }

        Utils.CheckNullParameters("SetOnTagDiscoveredCallback", oParams);
		Utils.CheckIncorrectParamCount("SetOnTagDiscoveredCallback", oParams, 1);

        // A non-function argument fails this cast with ClassCastException; a null one disables
        // reader mode further down.
        final Function callback = (Function) oParams[0];

        // Requires a live edit view, checked for null and for the destroyed state before the
        // adapter is touched.
        IXoneActivity act = (IXoneActivity) getApp().getLastEditView();
        if (act == null){
            throw new IllegalStateException("SetOnTagDiscoveredCallback" + "(): An edit view must be visible in order to use this method");
        }
        if (act.isDestroyedCompat()){
            throw new IllegalStateException("SetOnTagDiscoveredCallback" + "(): An edit view must be visible in order to use this method, but the last edit view is destroyed");
        }

        IXoneObject self = getSelfObject();
        // Plain adapter lookup, so none of getUnsafeNfcAdapter's feature and enabled checks run
        // here.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
        Bundle options = new Bundle();
        // Polls NFC-A, B, F, V and barcode tags, a wider set than the A/B pair the read and write
        // methods use.
        final int flags
                =   NfcAdapter.FLAG_READER_NFC_A
                |   NfcAdapter.FLAG_READER_NFC_B
                |   NfcAdapter.FLAG_READER_NFC_F
                |   NfcAdapter.FLAG_READER_NFC_V
                |   NfcAdapter.FLAG_READER_NFC_BARCODE
        ;

        if (callback != null) {
            // The callback gets the global self captured now, together with the context, app,
            // activity and script function.
            adapter.enableReaderMode((Activity) act, new OnTagDiscoveredCallback(context, appData, act, self, callback), flags, options);
        } else {
            adapter.disableReaderMode((Activity) act);
        }

		return this;
	}

	@ScriptAllowed
	public XoneNFCRuntime installMdm(Object ... oParams) throws IOException, JSONException {
        // Exactly one argument, which must be a JavaScript object; the Android version check runs
        // after these argument checks.
        Utils.CheckNullParameters("InstallMdm", oParams);
		Utils.CheckIncorrectParamCount("InstallMdm", oParams, 1);

        if (!(oParams[0] instanceof NativeObject)){
			throw new IllegalArgumentException("InstallMdm" + "(): First parameter must be a javascript object containing MDM NFC provisioning properties");
        }

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new UnsupportedOperationException("InstallMdm" + "(): Unsupported Android version");
        }

        final NativeObject data = (NativeObject) oParams[0];

        FragmentActivity act = getApp().getLastEditView();
        NfcAdapter adapter = getUnsafeNfcAdapter("InstallMdm");

        // getMdmNdefMessage validates the options and refuses API levels at or below
        // ICE_CREAM_SANDWICH, so that level passes the check above but throws here.
        NdefMessage msg = getMdmNdefMessage("InstallMdm", data);
        // The message is registered for Beam push from the last edit view.
        adapter.setNdefPushMessage(msg, act);

        // Below Lollipop a push callback supplying the same message is also registered; from
        // Lollipop the beam starts at once, and a false return becomes IOException.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            adapter.setNdefPushMessageCallback(new SimpleNdefCallback(msg), act);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (!adapter.invokeBeam(act)) {
                throw new IOException("InstallMdm" + "(): Cannot invoke Android Beam!");
            }
        }

		return this;
	}

    @ScriptAllowed
    public XoneNFCRuntime generateMdmQrCode(Object ... oParams) throws Exception {
        Utils.CheckNullParameters("GenerateMdmQrCode", oParams);
		Utils.CheckIncorrectParamCount("GenerateMdmQrCode", oParams, 1);

        if (!(oParams[0] instanceof NativeObject)){
			throw new IllegalArgumentException("GenerateMdmQrCode" + "(): First parameter must be a javascript object containing MDM NFC provisioning properties");
        }

        final NativeObject data = (NativeObject) oParams[0];

        // targetFile is required and resolved against the app's execution path by Utils.getFile
        // before any JSON is built.
        String targetFile = RhinoUtils.SafeGetString(data, "targetFile", null);

        if(TextUtils.isEmpty(targetFile)){
            throw new IllegalArgumentException("GenerateMdmQrCode" + "(): Empty target file");
        }

        IXoneAndroidApp app = getApp();
        final File file = Utils.getFile(app.getAppName(), app.getExecutionPath(), targetFile, false, 1);

        IXoneObjectFactory objFactory = (IXoneObjectFactory) getApp();
        // Same option checks as the NFC path, but the result is JSON; unescapeSlashes then turns
        // org.json's "\/" back into "/" in the QR text.
        JSONObject jData = getMdmJson("GenerateMdmQrCode", data);
        String contents = unescapeSlashes(jData);
        // The generator comes from the app's object factory and writes a 640x480 QR image with no
        // margin to the resolved file.
        BarcodeGenerator generator = (BarcodeGenerator) objFactory.CreateObject("BarcodeGenerator");

        generator.setType("qrcode");
        generator.setResolution(640, 480);
        generator.setDestinationFile(file.getAbsolutePath());
        generator.setMargin(0);
        generator.generate(contents);

		return this;
	}

    @ScriptAllowed
    public XoneNFCRuntime writeMdmTag(Object ... oParams) throws IOException, JSONException {
        Utils.CheckNullParameters("WriteMdmTag", oParams);
		Utils.CheckIncorrectParamCount("WriteMdmTag", oParams, 1);

        if (!(oParams[0] instanceof NativeObject)){
			throw new IllegalArgumentException("WriteMdmTag" + "(): First parameter must be a javascript object containing MDM NFC provisioning properties");
        }

        final NativeObject data = (NativeObject) oParams[0];

        FragmentActivity act = getApp().getLastEditView();
        NfcAdapter adapter = getUnsafeNfcAdapter("WriteMdmTag");

        NdefMessage msg = getMdmNdefMessage("WriteMdmTag", data);
        // NFC-A only, with platform sounds muted; WriteMdmTagCallback receives the prepared
        // message for the next tag.
        int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
        adapter.enableReaderMode(act, new WriteMdmTagCallback(act, msg), flags, null);

		return this;
	}

    @ScriptAllowed
    public XoneNFCRuntime enableDnieReader(Object ... oParams) {
        Utils.CheckNullParameters("EnableDnieReader", oParams);
		Utils.CheckIncorrectParamCount("EnableDnieReader", oParams, 1);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT){
            throw new UnsupportedOperationException("EnableDnieReader" + "(): Method not available on Android versions lower than 4.4.X (KitKat)");
        }

        NativeObject data = (NativeObject) oParams[0];

        // Callbacks are stored on this instance, so a later enableDnieReader call replaces those
        // of the earlier one.
        jsOnDnieRead = RhinoUtils.SafeGetFunction(data, "onDnieRead");
        jsOnDnieReadError = RhinoUtils.SafeGetFunction(data, "onDnieReadError");
        jsOnProgressUpdated = RhinoUtils.SafeGetFunction(data, "onProgressUpdated");
        String canNumber = RhinoUtils.SafeGetString(data, "canNumber", null);
        boolean readEfcom = RhinoUtils.SafeGetBoolean(data, "readEfcom", false);
        boolean readProfileData = RhinoUtils.SafeGetBoolean(data, "readProfileData", false);
        boolean readUserImage = RhinoUtils.SafeGetBoolean(data, "readUserImage", false);
        boolean readSignatureImage = RhinoUtils.SafeGetBoolean(data, "readSignatureImage", false);
        boolean readAuthenticationCertificate = RhinoUtils.SafeGetBoolean(data, "readAuthenticationCertificate", false);
        boolean readSignatureCertificate = RhinoUtils.SafeGetBoolean(data, "readSignatureCertificate", false);
        // "password" is used first; "pin" is read only when password is empty or absent, and both
        // may be absent, leaving null.
        String password = RhinoUtils.SafeGetString(data, "password", null);
        if(TextUtils.isEmpty(password)) {
            password = RhinoUtils.SafeGetString(data, "pin", null);
        }

        if (jsOnDnieRead == null){
            throw new IllegalArgumentException("EnableDnieReader" + "(): onDnieRead callback function not set");
        }

        if (jsOnDnieReadError == null){
            throw new IllegalArgumentException("EnableDnieReader" + "(): onDnieReadError callback function not set");
        }

        if (TextUtils.isEmpty(canNumber)){
            throw new IllegalArgumentException("EnableDnieReader" + "(): canNumber not set");
        }

        // The CAN must be 1 to 6 characters and parse as an integer in 0..999999: "012345" gives
        // 12345 and passes, "-12345" is six characters but fails the range check, and "1234567"
        // fails on length.
        final int length = canNumber.length();

        if (length <= 0 || length > DNIE_CAN_NUMBER_LENGTH){
            throw new IllegalArgumentException("EnableDnieReader" + "(): CAN number must be six digits");
        }

        final int can;

        try{
            // Only validation uses the parsed value; DnieManager receives the unparsed string with
            // any leading zeros.
            can = Integer.parseInt(canNumber);
        }catch(NumberFormatException error){
            throw new IllegalArgumentException("EnableDnieReader" + "(): canNumber argument is not a number");
        }

        if (can < 0 || can > 999999){
            throw new IllegalArgumentException("EnableDnieReader" + "(): CAN number must be an integer between 000000 and 999999");
        }

        // The edit view becomes this object's activity, so from now on onResume and onPause also
        // manage foreground dispatch for it.
        this.activity = getApp().getLastEditView();
        if (this.activity == null){
            throw new IllegalStateException("EnableDnieReader" + "(): Application must be in foreground to use this method");
        }

        // Called only for its checks, which throw if NFC is absent or off; the returned adapter is
        // not kept.
        getUnsafeNfcAdapter("EnableDnieReader");
        // Captured before reading starts so that the callbacks later run with the self current at
        // this call.
        selfObject = getSelfObject();
        // The shared manager is configured in a chain, with this object as its callback, and
        // started on the activity; results come back through onDnieRead, onDnieReadError and
        // onProgressUpdated.
        DnieManager mgr = DnieManager.getInstance(getContext());

        mgr.setCanNumber(canNumber)
            .setPassword(password)
            .setReadEfcom(readEfcom)
            .setReadProfileData(readProfileData)
            .setReadUserImage(readUserImage)
            .setReadSignatureImage(readSignatureImage)
            .setReadAuthenticationCertificate(readAuthenticationCertificate)
            .setReadSignatureCertificate(readSignatureCertificate)
            .setCallback(this)
            .enableReader(this.activity);

		return this;
	}

    @ScriptAllowed
    public XoneNFCRuntime disableDnieReader(Object ... oParams) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT){
            throw new UnsupportedOperationException("DisableDnieReader" + "(): Method not available on Android versions lower than 4.4.X (KitKat)");
        }
        // Stops the shared DnieManager reader; the stored script callbacks stay set on this
        // object.
        DnieManager.getInstance(getContext()).disableReader();
		return this;
	}

    @ScriptAllowed
    public boolean clearAllPendingOperations() {
        // Empties the whole preferences file, covering indexed data and MIFARE keys too; every
        // path returns true.
        SharedPreferences sp = getContext().getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        if (sp == null)
            return true;
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
        return true;
    }

    @ScriptAllowed
	public boolean isAvailable() {
        // false below GINGERBREAD; otherwise true whenever an adapter exists, whether or not NFC
        // is switched on.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD){
            return false;
        }

        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter((Context) getApp());
        return adapter != null;
	}

    @ScriptAllowed
	public boolean isEnabled() {
        // Requires both an adapter and NFC switched on; false below GINGERBREAD.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD){
            return false;
        }

        final NfcAdapter adapter = NfcAdapter.getDefaultAdapter((Context) getApp());
        if (adapter == null) {
            return false;
        }
        return adapter.isEnabled();
	}

    /**
     * Copies a script array into a new list: IVariable contents, where a null vector gives an
     * empty list, or NativeArray elements. Any other value, such as a plain string, also gives an
     * empty list.
     */
    private ArrayList<?> fromScriptArray(Object oParam) throws XoneScriptException {
        ArrayList<Object> lstArray = new ArrayList<>();
        if (oParam instanceof IVariable) {
            IVariable lstArrays = (IVariable) oParam;
            Vector<Object> lstItems = lstArrays.GetContents();

            if(lstItems != null){
                lstArray.addAll(lstItems);
            }
        }else if (oParam instanceof NativeArray){
            NativeArray lstArrays = (NativeArray) oParam;
            lstArray.addAll(lstArrays);
        }
        return lstArray;
    }

    private NdefMessage getMdmNdefMessage(String sFuncName, NativeObject data) throws JSONException, IOException {
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            throw new UnsupportedOperationException(sFuncName + "(): Unsupported Android version");
        }

        IXoneApp app = getAppData();

        // Options are converted to JSON and read with defaults, so absent strings become null and
        // absent flags false.
        JSONObject props = RhinoUtils.toJsonObject(data);

        String downloadUrl = JsonUtils.SafeGetString(props, "downloadUrl", null);
        String mdmExecutablePath = JsonUtils.SafeGetString(props, "mdmExecutablePath", null);
        // mdmExecutablePath is made absolute against the app path; the APK must exist locally
        // because its manifest is read further down.
        String apkPath = Utils.getAbsolutePath(app.getApplicationName(), app.getAppPath(), mdmExecutablePath, false, 1);
        String fileChecksum = JsonUtils.SafeGetString(props, "fileChecksum", null);
        String wifiSsid = JsonUtils.SafeGetString(props, "wifiSsid", null);
        String wifiPassword = JsonUtils.SafeGetString(props, "wifiPassword", null);
        String wifiSecurityType = JsonUtils.SafeGetString(props, "wifiSecurityType", null);
        boolean isWifiHidden = JsonUtils.SafeGetBoolean(props, "isWifiSsidHidden", false);
        boolean skipEncryption = JsonUtils.SafeGetBoolean(props, "skipEncryption", false);
        String wsSource = JsonUtils.SafeGetString(props, "serverSource", null);
        String wsTransportUrl = JsonUtils.SafeGetString(props, "wsTransportUrl", null);
        final boolean kioskMode = JsonUtils.SafeGetBoolean(props, "kioskMode", false);

        // Kiosk mode properties
        final boolean kioskAdminMode = JsonUtils.SafeGetBoolean(props, "kioskAdminMode", false);
        final boolean enableDpcLauncher = JsonUtils.SafeGetBoolean(props, "enableDpcLauncher", false);
        final String mdmUrl = JsonUtils.SafeGetString(props, "kioskUrl", null);
        final String idsUrl = JsonUtils.SafeGetString(props, "idsUrl", null);
        final String idsClientId = JsonUtils.SafeGetString(props, "idsClientId", null);
        final String idsClientSecret = JsonUtils.SafeGetString(props, "idsClientSecret", null);
        final String idsScope = JsonUtils.SafeGetString(props, "idsScope", null);

        // Checks run in order: download URL (non-empty and a network URL), APK path and file,
        // checksum, SSID, password, security type, then the mode-specific fields; the first
        // failure throws.
        if(TextUtils.isEmpty(downloadUrl)){
            throw new IllegalArgumentException(sFuncName + "(): Download URL is empty");
        }

        if (!URLUtil.isNetworkUrl(downloadUrl)){
            throw new IllegalArgumentException(sFuncName + "(): Invalid URL");
        }

        if (TextUtils.isEmpty(apkPath)) {
            throw new IllegalArgumentException(sFuncName + "(): MDM executable path is empty");
        }

        File apkFile = new File(apkPath);

        if (!apkFile.exists() || ! apkFile.isFile()){
            throw new FileNotFoundException(sFuncName + "(): MDM executable not found on path " + apkFile.getAbsolutePath());
        }

        if (TextUtils.isEmpty(fileChecksum)){
            throw new IllegalArgumentException(sFuncName + "(): File checksum is empty");
        }

        if (TextUtils.isEmpty(wifiSsid)){
            throw new IllegalArgumentException(sFuncName + "(): WiFi SSID is empty");
        }

        String localWifiSsid = prepareSsid(wifiSsid);

        if (TextUtils.isEmpty(wifiPassword)){
            throw new IllegalArgumentException(sFuncName + "(): WiFi password is empty");
        }

        if (TextUtils.isEmpty(wifiSecurityType)){
            throw new IllegalArgumentException(sFuncName + "(): WiFi security type is empty");
        }

        // Upper-cased before comparison, so "wpa" is accepted as WPA; only NONE, WEP and WPA pass.
        wifiSecurityType = wifiSecurityType.toUpperCase();

        if (wifiSecurityType.compareTo("NONE") == 0
        || wifiSecurityType.compareTo("WEP") == 0
        || wifiSecurityType.compareTo("WPA") == 0){
            // ok
        }else{
            throw new IllegalArgumentException(sFuncName + "(): Unknown WiFi security " + wifiSecurityType);
        }

        // Kiosk mode requires kioskUrl; otherwise serverSource and wsTransportUrl are both
        // required. The ids fields are not checked, and empty ones encode as "".
        if (kioskMode) {
            if (TextUtils.isEmpty(mdmUrl)) {
                throw new IllegalArgumentException(sFuncName + "(): Kiosk URL is empty");
            }
        } else {
            if (TextUtils.isEmpty(wsSource)) {
                throw new IllegalArgumentException(sFuncName + "(): Server source is empty");
            }

            if (TextUtils.isEmpty(wsTransportUrl)) {
                throw new IllegalArgumentException(sFuncName + "(): Websocket transport URL is empty");
            }
        }

        // GET_RECEIVERS fills pi.receivers, which findDeviceAdminReceiver scans; null means the
        // file could not be read as an APK.
        final PackageInfo pi = getContext().getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_RECEIVERS);

        if (pi == null) {
            throw new IllegalStateException(sFuncName + "(): Cannot obtain info from APK file " + apkPath);
        }

        final String packageName = pi.packageName;
        final String deviceAdminReceiverName = findDeviceAdminReceiver(pi);
        final Properties props2 = new Properties();

        props2.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, packageName);
        // flattenToShortString shortens a receiver inside its own package, e.g. package a.b with
        // receiver a.b.Admin gives "a.b/.Admin".
        props2.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, new ComponentName(packageName, deviceAdminReceiverName).flattenToShortString());
        // Provisioning local time is the current wall-clock time in milliseconds.
        props2.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME, String.valueOf(System.currentTimeMillis()));
        props2.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION, downloadUrl);
        props2.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM, fileChecksum);
        props2.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID, localWifiSsid);
        props2.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD, wifiPassword);
        props2.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE, wifiSecurityType);
        // Booleans become "true"/"false" text because these Properties entries are strings.
        props2.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN, String.valueOf(isWifiHidden));
        props2.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, String.valueOf(skipEncryption));

        HashMap<String, Object> extras = new HashMap<>();

        // kioskMode is set in both modes; the mode decides which Base64-encoded string extras
        // follow.
        extras.put("kioskMode", kioskMode);

        if (kioskMode) {
            extras.put("kioskAdminMode", kioskAdminMode);
            extras.put("enableDpcLauncher", enableDpcLauncher);
            extras.put("kioskUrl", toBase64(mdmUrl));
            extras.put("idsUrl", toBase64(idsUrl));
            extras.put("idsClientId", toBase64(idsClientId));
            extras.put("idsClientSecret", toBase64(idsClientSecret));
            extras.put("idsScope", toBase64(idsScope));
        } else {
            extras.put("source", toBase64(wsSource));
            extras.put("wsTransportUrl", toBase64(wsTransportUrl));
        }

        // The extras are serialised into one Properties text value under
        // EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE.
        addAdminExtras(props2, extras);

        // store produces a header and escaped key=value lines as UTF-8 bytes, which become the
        // record payload.
        final byte[] buffer = store(props2);
        // NdefRecord.createMime exists from API 16, which the version check at the top of this
        // method ensures; this MIME type is the one platform managed provisioning reads from NFC.
        final NdefRecord rec = NdefRecord.createMime("application/com.android.managedprovisioning", buffer);
        return new NdefMessage(rec);
    }

    /**
     * JSON form of getMdmNdefMessage with the same reads and checks, but with no API-level check,
     * and it returns a JSONObject instead of an NDEF message.
     */
    private JSONObject getMdmJson(String sFuncName, NativeObject data) throws JSONException, IOException {
        IXoneApp app = getAppData();

        JSONObject props = RhinoUtils.toJsonObject(data);

        String downloadUrl = JsonUtils.SafeGetString(props, "downloadUrl", null);
        String mdmExecutablePath = JsonUtils.SafeGetString(props, "mdmExecutablePath", null);
        String apkPath = Utils.getAbsolutePath(app.getApplicationName(), app.getAppPath(), mdmExecutablePath, false, 1);
        String fileChecksum = JsonUtils.SafeGetString(props, "fileChecksum", null);
        String wifiSsid = JsonUtils.SafeGetString(props, "wifiSsid", null);
        String wifiPassword = JsonUtils.SafeGetString(props, "wifiPassword", null);
        String wifiSecurityType = JsonUtils.SafeGetString(props, "wifiSecurityType", null);
        boolean isWifiHidden = JsonUtils.SafeGetBoolean(props, "isWifiSsidHidden", false);
        boolean skipEncryption = JsonUtils.SafeGetBoolean(props, "skipEncryption", false);
        String wsSource = JsonUtils.SafeGetString(props, "serverSource", null);
        String wsTransportUrl = JsonUtils.SafeGetString(props, "wsTransportUrl", null);
        final boolean kioskMode = JsonUtils.SafeGetBoolean(props, "kioskMode", false);

        // Kiosk mode properties
        final boolean kioskAdminMode = JsonUtils.SafeGetBoolean(props, "kioskAdminMode", false);
        final boolean enableDpcLauncher = JsonUtils.SafeGetBoolean(props, "enableDpcLauncher", false);
        final String mdmUrl = JsonUtils.SafeGetString(props, "kioskUrl", null);
        final String idsUrl = JsonUtils.SafeGetString(props, "idsUrl", null);
        final String idsClientId = JsonUtils.SafeGetString(props, "idsClientId", null);
        final String idsClientSecret = JsonUtils.SafeGetString(props, "idsClientSecret", null);
        final String idsScope = JsonUtils.SafeGetString(props, "idsScope", null);

        if(TextUtils.isEmpty(downloadUrl)){
            throw new IllegalArgumentException(sFuncName + "(): Download URL is empty");
        }

        if (!URLUtil.isNetworkUrl(downloadUrl)){
            throw new IllegalArgumentException(sFuncName + "(): Invalid URL");
        }

        if (TextUtils.isEmpty(apkPath)) {
            throw new IllegalArgumentException(sFuncName + "(): MDM executable path is empty");
        }

        File apkFile = new File(apkPath);

        if (!apkFile.exists() || ! apkFile.isFile()){
            throw new FileNotFoundException(sFuncName + "(): MDM executable not found on path " + apkFile.getAbsolutePath());
        }

        if (TextUtils.isEmpty(fileChecksum)){
            throw new IllegalArgumentException(sFuncName + "(): File checksum is empty");
        }

        if (TextUtils.isEmpty(wifiSsid)){
            throw new IllegalArgumentException(sFuncName + "(): WiFi SSID is empty");
        }

        String localWifiSsid = prepareSsid(wifiSsid);

        if (TextUtils.isEmpty(wifiPassword)){
            throw new IllegalArgumentException(sFuncName + "(): WiFi password is empty");
        }

        if (TextUtils.isEmpty(wifiSecurityType)){
            throw new IllegalArgumentException(sFuncName + "(): WiFi security type is empty");
        }

        wifiSecurityType = wifiSecurityType.toUpperCase();

        if (wifiSecurityType.compareTo("NONE") == 0
        || wifiSecurityType.compareTo("WEP") == 0
        || wifiSecurityType.compareTo("WPA") == 0){
            // ok
        }else{
            throw new IllegalArgumentException(sFuncName + "(): Unknown WiFi security " + wifiSecurityType);
        }

        if (kioskMode) {
            if (TextUtils.isEmpty(mdmUrl)) {
                throw new IllegalArgumentException(sFuncName + "(): Kiosk URL is empty");
            }
        } else {
            if (TextUtils.isEmpty(wsSource)) {
                throw new IllegalArgumentException(sFuncName + "(): Server source is empty");
            }

            if (TextUtils.isEmpty(wsTransportUrl)) {
                throw new IllegalArgumentException(sFuncName + "(): Websocket transport URL is empty");
            }
        }

        final PackageInfo pi = getContext().getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_RECEIVERS);

        if (pi == null) {
            throw new IllegalStateException(sFuncName + "(): Cannot obtain info from APK file " + apkPath);
        }

        final String packageName = pi.packageName;
        final String deviceAdminReceiverName = findDeviceAdminReceiver(pi);
        JSONObject props2 = new JSONObject();

        JsonUtils.SafePutString(props2, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, packageName);
        JsonUtils.SafePutString(props2, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, new ComponentName(packageName, deviceAdminReceiverName).flattenToShortString());
        JsonUtils.SafePutString(props2, DevicePolicyManager.EXTRA_PROVISIONING_LOCAL_TIME, String.valueOf(System.currentTimeMillis()));
        JsonUtils.SafePutString(props2, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_DOWNLOAD_LOCATION, downloadUrl);
        JsonUtils.SafePutString(props2, DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_CHECKSUM, fileChecksum);
        JsonUtils.SafePutString(props2, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SSID, localWifiSsid);
        JsonUtils.SafePutString(props2, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_PASSWORD, wifiPassword);
        JsonUtils.SafePutString(props2, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_SECURITY_TYPE, wifiSecurityType);
        JsonUtils.SafePutString(props2, DevicePolicyManager.EXTRA_PROVISIONING_WIFI_HIDDEN, String.valueOf(isWifiHidden));
        // Unlike the other fields, skip-encryption is stored as a JSON boolean rather than as
        // text.
        JsonUtils.SafePutBoolean(props2, DevicePolicyManager.EXTRA_PROVISIONING_SKIP_ENCRYPTION, skipEncryption);

        HashMap<String, Object> extras = new HashMap<>();

        extras.put("kioskMode", kioskMode);

        if (kioskMode) {
            extras.put("kioskAdminMode", kioskAdminMode);
            extras.put("enableDpcLauncher", enableDpcLauncher);
            extras.put("kioskUrl", toBase64(mdmUrl));
            extras.put("idsUrl", toBase64(idsUrl));
            extras.put("idsClientId", toBase64(idsClientId));
            extras.put("idsClientSecret", toBase64(idsClientSecret));
            extras.put("idsScope", toBase64(idsScope));
        } else {
            extras.put("source", toBase64(wsSource));
            extras.put("wsTransportUrl", toBase64(wsTransportUrl));
        }

        // Admin extras become a nested JSON object of strings instead of Properties text.
        addAdminExtras(props2, extras);

        return props2;
    }

    /**
     * Returns the name of the first receiver protected by BIND_DEVICE_ADMIN, skipping receivers
     * with no permission. No receivers at all, or none with that permission, throws
     * IllegalArgumentException.
     */
    private String findDeviceAdminReceiver(PackageInfo pi) {
        if (pi.receivers == null){
            throw new IllegalArgumentException("findDeviceAdminReceiver(): Error, application is not a DPC");
        }

        if (pi.receivers.length <= 0){
            throw new IllegalArgumentException("findDeviceAdminReceiver(): Error, application is not a DPC");
        }

        for(ActivityInfo info : pi.receivers){
            if (TextUtils.isEmpty(info.permission)){
                continue;
            }

            if (info.permission.compareTo(android.Manifest.permission.BIND_DEVICE_ADMIN) != 0){
                continue;
            }

            return info.name;
        }

        throw new IllegalArgumentException("findDeviceAdminReceiver(): Error, application is not a DPC");
    }

    /**
     * Strips at most one leading and one trailing quote of either kind, then wraps the result in
     * double quotes: 'Office" becomes "Office", and a single " character becomes an empty quoted
     * string.
     */
    private String prepareSsid(String wifiSsid) {
        // Remove quotes/single quotes if any

        if (wifiSsid.startsWith("\"") || wifiSsid.startsWith("'")){
            wifiSsid = wifiSsid.substring(1);
        }

        if (wifiSsid.endsWith("\"") || wifiSsid.endsWith("'")){
            wifiSsid = wifiSsid.substring(0, wifiSsid.length() - 1);
        }

        return "\"" + wifiSsid + "\"";
    }

    /**
     * Turns each extra into a string and writes them with Properties.store, which adds a comment
     * line and a date line. The whole text becomes one property value whose line breaks the static
     * store later escapes as \n.
     */
    private void addAdminExtras(Properties props, HashMap<String, Object> adminExtras) throws IOException {
        Set<String> keys = adminExtras.keySet();
        final Properties extrasProps = new Properties();

        for(String key : keys){
            Object value = adminExtras.get(key);
            String data = StringUtils.SafeToString(value, null);
            extrasProps.put(key, data);
        }

        final StringWriter strWriter = new StringWriter();
        extrasProps.store(strWriter, "admin extras bundle");
        String admExtras = strWriter.toString();
        props.setProperty(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, admExtras);
    }

    /**
     * Same extras as a JSON object of strings, stored under the admin-extras key.
     */
    private void addAdminExtras(JSONObject props, HashMap<String, Object> adminExtras) {
        Set<String> keys = adminExtras.keySet();
        final JSONObject extrasProps = new JSONObject();

        for(String key : keys){
            Object value = adminExtras.get(key);
            String data = StringUtils.SafeToString(value, null);
            JsonUtils.SafePutString(extrasProps, key, data);
        }

        JsonUtils.SafePutJsonObject(props, DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extrasProps);
    }

    /**
     * UTF-8 bytes encoded URL-safe, with '-' and '_', without line breaks but with padding: "ab"
     * gives "YWI=". Null or empty input gives "".
     */
    private String toBase64(String value) throws UnsupportedEncodingException {
        final Charset Utf8Charset = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StandardCharsets.UTF_8 : Charset.forName("UTF-8");

        byte[] data = TextUtils.isEmpty(value) ? new byte[0] : value.getBytes(Utf8Charset);
        return Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);
    }

    /**
     * Returns the line.separator
     *
     * @return the line.separator
     */
    private static String getLineSeparator() {
        // Falls back to "\n" when the system property is null or empty.
        String lineSeparator = System.getProperty("line.separator");
        if (!TextUtils.isEmpty(lineSeparator)) {
            return lineSeparator;
        }

        return "\n";
    }

    private final static char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7','8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Maps the low four bits to an upper-case hex digit, e.g. 0xE9 >> 4 gives 0xE and so 'E'.
     */
    private static char toHex(int nibble) {
        return HEX_DIGITS[(nibble & 0xF)];
    }

    /**
     * Unboxes into a primitive array of the same length, element by element.
     */
    private static byte[] toByteArray(ArrayList<Byte> lstValues){
        byte[] bytes = new byte[lstValues.size()];
        for(int i = 0; i < lstValues.size(); i++){
            bytes[i] = lstValues.get(i);
        }
        return bytes;
    }

    /**
     * Writes Properties text like Properties.store but as UTF-8 bytes: a "#" line, a "#" plus date
     * line, then one key=value line per entry. Entries follow the Hashtable's internal order, not
     * the order they were set.
     */
    private static synchronized byte[] store(Properties props) throws UnsupportedEncodingException {
        ArrayList<Byte> lstBytes = new ArrayList<>();

        addAll(lstBytes, "#");
        addAll(lstBytes, LINE_SEPARATOR);
        addAll(lstBytes, "#" + new Date().toString());
        addAll(lstBytes, LINE_SEPARATOR);

        Enumeration<?> e = props.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String val = (String) props.get(key);
            // A null value stops serialisation with NullPointerException.
            if (val == null) {
                throw new NullPointerException("Value cannot be null");
            }
            // Keys escape every space, while values escape only a leading one.
            key = saveConvert(key, true);
            val = saveConvert(val, false);
            addAll(lstBytes, key + "=" + val);
            addAll(lstBytes, LINE_SEPARATOR);
        }

        return toByteArray(lstBytes);
    }

    private static void addAll(ArrayList<Byte> lstBytes, String data) throws UnsupportedEncodingException {
        // Text passed through saveConvert has characters above 126 escaped, so UTF-8 encoding
        // matters mainly for the date header.
        byte[] dataBytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? data.getBytes(StandardCharsets.UTF_8) : data.getBytes("UTF-8");

        for(byte iData : dataBytes){
            lstBytes.add(iData);
        }
    }

    private static String saveConvert(String theString, boolean escapeSpace) {
        int len = theString.length();
        // Starts at twice the length; the product turns negative for strings over about a billion
        // characters, hence the clamp.
        int bufLen = len * 2;
        if (bufLen < 0) {
            bufLen = Integer.MAX_VALUE;
        }

        StringBuilder outBuffer = new StringBuilder(bufLen);

        for (int x = 0; x < len; x++) {
            char aChar = theString.charAt(x);

            // Characters 62 to 126 pass through except backslash; every character the switch
            // handles is below 62.
            if ((aChar > 61) && (aChar < 127)) {
                if (aChar == '\\') {
                    outBuffer.append('\\');
                    outBuffer.append('\\');
                } else {
                    outBuffer.append(aChar);
                }
            } else {
                switch (aChar) {
                    case ' ':
                        if ((x == 0) || (escapeSpace)) {
                            outBuffer.append('\\');
                        }
                        outBuffer.append(' ');
                        break;
                    case '\t':
                        outBuffer.append('\\');
                        outBuffer.append('t');
                        break;
                    case '\n':
                        outBuffer.append('\\');
                        outBuffer.append('n');
                        break;
                    case '\r':
                        outBuffer.append('\\');
                        outBuffer.append('r');
                        break;
                    case '\f':
                        outBuffer.append('\\');
                        outBuffer.append('f');
                        break;
                    case '=': // Fall through
                    case ':': // Fall through
                    case '#': // Fall through
                    case '!':
                        outBuffer.append('\\');
                        outBuffer.append(aChar);
                        break;
                    default:
                        if ((aChar < 32) || (aChar > 126)) {
                            outBuffer.append('\\');
                            outBuffer.append('u');
                            outBuffer.append(toHex((aChar >> 12) & 0xF));
                            outBuffer.append(toHex((aChar >> 8) & 0xF));
                            outBuffer.append(toHex((aChar >> 4) & 0xF));
                            outBuffer.append(toHex(aChar & 0xF));
                        } else {
                            outBuffer.append(aChar);
                        }
                }
            }
        }

        return outBuffer.toString();
    }

    /**
     * Resolves keysFile against the execution path; an empty name throws IllegalArgumentException
     * and a file that is absent or not a regular file throws FileNotFoundException. MifareKeyMap
     * parses the text.
     */
    private MifareKeyMap getMifareKeys(String sFuncName, String keysFile) throws FileNotFoundException, JSONException {
        if(TextUtils.isEmpty(keysFile)) {
            throw new IllegalArgumentException(sFuncName + "(): sKeysFile == null");
        }

        IXoneAndroidApp app = getApp();
        File keys = Utils.getFile(app.getAppName(), app.getExecutionPath(), keysFile, false, 1);

        if(!keys.exists() || !keys.isFile()) {
            throw new FileNotFoundException(sFuncName + "(): Keys file " + keys.getAbsolutePath() + " not found");
        }

        String sKeys = readFile(keys);
        return new MifareKeyMap(sKeys);
    }

    /**
     * Reads the whole file as UTF-8, sizing the buffer from available(), then checks that read
     * filled it and that the stream is at its end. An empty file yields "". Any failure, including
     * these checks, is rethrown as RuntimeException after the stream is closed.
     */
    public static String readFile(File arg) {
        FileInputStream localFileInputStream = null;
        String strResult = null;

        Exception localException = null;
        try {
            localFileInputStream = new FileInputStream(arg);
            int size = localFileInputStream.available();
            byte[] buffer = new byte[size];
            if (localFileInputStream.read(buffer) != size)
                throw new IOException("Error, unexpected number of bytes read");
            if(localFileInputStream.read() != -1)
                throw new IOException("Error, end of file not reached");

            strResult = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? new String(buffer, StandardCharsets.UTF_8) : new String(buffer, "UTF-8");
        } catch (Exception e) {
            localException = e;
        } finally {
            Utils.closeSafely(localFileInputStream);
        }

        if (localException != null)
            throw new RuntimeException(localException);

        return strResult;
    }

	/**
	 * Returns the global scope's "self" when it is an IXoneObject, else null.
	 */
	private static IXoneObject getSelfObject() {
		ScriptableObject scope = XOneJavascript.getGlobalScope();
		Object oItem = scope.get("self");

		if (!(oItem instanceof IXoneObject))
			return null;

		return ((IXoneObject) oItem);
	}

    /**
     * org.json writes '/' as "\/"; this undoes that, so "a\/b" becomes "a/b". A null object gives
     * "".
     */
    private static String unescapeSlashes(JSONObject obj){
        if (obj == null){
            return "";
        }

        return unescapeSlashes(obj.toString());
    }

    private static String unescapeSlashes(CharSequence str){
        if (TextUtils.isEmpty(str)){
            return "";
        }

        String contents = str.toString();
        return contents.replace("\\/", "/");
    }

    @Override
    public void onDnieRead(DnieReadResult result) {
        // Wraps the manager's result for scripts and runs onDnieRead with the captured self.
        this.invokeCallback(this.jsOnDnieRead, new ScriptDnieReadResult(getAppData(), result));
    }

    @Override
    public void onDnieReadError(Exception e) {
        e.printStackTrace();

        // Password errors keep their own message; other exceptions go through
        // Utils.getThrowableMessage before reaching onDnieReadError.
        String msg = e instanceof InvalidDniePasswordException ? e.getMessage() : Utils.getThrowableMessage(e);
        this.invokeCallback(this.jsOnDnieReadError, msg);
    }

    // Runs the callback with "self" temporarily set to the object captured when the reader was enabled
    private void invokeCallback(Function func, Object ... params){
        // Without a global scope the callback runs with no self swap.
        ScriptableObject scope = XOneJavascript.getGlobalScope();
        if (scope == null) {
            XOneJavascript.run(func, params);
            return;
        }

        Object oSelf = ScriptableObject.getProperty(scope, "self");
        // The previous self is put back in finally, so it returns even when the callback throws.
        ScriptableObject.putProperty(scope, "self", this.selfObject);
        try {
            XOneJavascript.run(func, params);
        }finally {
            ScriptableObject.putProperty(scope, "self", oSelf);
        }
    }

    @Override
    public void onProgressUpdated(int progress, String text) {
        // The script receives (text, progress), the reverse of this method's parameter order.
        this.invokeCallback(this.jsOnProgressUpdated, text, progress);
    }
}
