/*
 * Gives scripts an app-wide broadcast channel. register binds a script callback to an action name,
 * unregister drops it, and send broadcasts an intent built from a script object. Each action maps
 * to at most one receiver. The map also records whether that receiver went to the in-process
 * LocalBroadcastManager or to the application Context, so unregistering uses the same channel it
 * was registered on. Methods annotated for scripts are found by reflection once per class and are
 * attached as JavaScript properties in every constructor.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.script.receivers.AppBroadcastReceiver;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

@ScriptAllowed
public class AppBroadcastManager extends BaseFunction implements IRuntimeObject
{
	/**
	 * Filled once when the class loads, and every instance reuses this list in
	 * addJavascriptFunctions.
	 */
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(AppBroadcastManager.class, ScriptAllowed.class);

	private final Context context;
	private final LocalBroadcastManager localBroadcastManager;
	private final IScriptRuntime scriptRuntime;
	/**
	 * Keyed by action string. register removes any earlier entry for the same action first, so an
	 * action never holds two receivers here.
	 */
	private final HashMap<String, AppBroadcastReceiver> mapRegisteredReceivers;

	public AppBroadcastManager(Context context, IScriptRuntime scriptRuntime)
	{
		// The application context is kept instead of the caller's, so receivers registered on it
		// are not bound to whatever component created this manager.
		this.context = context.getApplicationContext();
		this.scriptRuntime = scriptRuntime;
		localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
		mapRegisteredReceivers = new HashMap<>();

		// Runs after all fields are assigned, because each wrapper is bound to this instance.
		addJavascriptFunctions();
	}

	//region Base methods
	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// Calling the object as a function from script yields a fresh manager that shares the
		// context and runtime but starts with an empty receiver map.
		return new AppBroadcastManager(context, scriptRuntime);
	}
	//endregion

	//region IRuntimeObject implementation
	@Override
	public IRuntimeScope getScope()
	{
		return scriptRuntime.getCurrentScope();
	}

	@Override
	public Object Invoke(String method, int nDefaultMethodId, Object[] lstArgs) throws IllegalAccessException
	{
		// Scripts reach this object only through the attached JavaScript wrappers, and this entry
		// point always throws.
		throw new UnsupportedOperationException("Not available on VBScript");
	}

	@Override
	@ScriptAllowed
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("App broadcast manager script object to send messages app-wide.");

		// Each line pairs an action with its receiver, for example "sync -> " followed by the
		// receiver's own toString.
		if (mapRegisteredReceivers.size() > 0) {
			stringBuilder.append("\nRegistered receivers:");

			for (Map.Entry<String, AppBroadcastReceiver> entry : mapRegisteredReceivers.entrySet()) {
				String action = entry.getKey();
				AppBroadcastReceiver receiver = entry.getValue();
				stringBuilder.append('\n').append(action).append(" -> ").append(receiver.toString());
			}
		} else {
			stringBuilder.append("\nNo receivers registered yet");
		}

		return stringBuilder.toString();
	}

	@Override
	public Object GetPropertyManager(String name, Object[] params) throws XoneScriptException
	{
		return null;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String name)
	{
		return null;
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}

	@Override
	public String getName() {
		return "AppBroadcastManager";
	}
	//endregion

	private void addJavascriptFunctions() {
		if(lstScriptAllowedMethods.size() > 0) {
			for(Method currentMethod : lstScriptAllowedMethods) {
				// Each wrapper is stored under the Java method name, so scripts call register,
				// unregister, send and toString directly on the object.
				ScriptableObject.putProperty(this, currentMethod.getName(), new BaseFunctionJavaMethodWrapper(this, currentMethod));
			}
		}
	}

	@SuppressWarnings("unused")
	@ScriptAllowed
	public AppBroadcastManager register(Object... args) {
		Utils.CheckNullParameters("Register", args);
		Utils.CheckIncorrectParamCount("Register", args, 1);

		// Expects a builder such as { action: "sync", onReceive: fn, local: false }. When local is
		// absent, it is read as true.
		if (!(args[0] instanceof NativeObject)) {
			throw new IllegalArgumentException("Register" + "(): Argument must be a builder object");
		}

		NativeObject jsonObject = (NativeObject)args[0];

		String action = RhinoUtils.SafeGetString(jsonObject, "action", null);
		Function function = RhinoUtils.SafeGetFunction(jsonObject, "onReceive", null);
		boolean isLocal = RhinoUtils.SafeGetBoolean(jsonObject, "local", true);

		if (TextUtils.isEmpty(action)) {
			throw new IllegalArgumentException("Register" + "(): Error, empty action parameter");
		}

		if (function == null) {
			throw new IllegalArgumentException("Register" + "(): Error, empty callback parameter");
		}

		// Runs before registering so each action keeps one receiver. Re-registering "sync" as
		// non-local after a local registration first removes it from LocalBroadcastManager, then
		// registers it on the context.
		unregisterInternal(action);

		IntentFilter intentFilter = new IntentFilter(action);
		AppBroadcastReceiver appBroadcastReceiver = new AppBroadcastReceiver(function, isLocal);

		// A local receiver only hears intents sent through localBroadcastManager, that is, send
		// with local true.
		if (isLocal)
		{
			localBroadcastManager.registerReceiver(appBroadcastReceiver, intentFilter);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			// Not exported: it hears this app's own broadcasts and the system's, but not other apps'.
			context.registerReceiver(appBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			// Before API 33 the two-argument overload is used, which takes no export flag.
			context.registerReceiver(appBroadcastReceiver, intentFilter);
		}

		// Stored only after registration succeeded, so unregisterInternal can use isLocal to pick
		// the matching manager.
		mapRegisteredReceivers.put(action, appBroadcastReceiver);

		return this;
	}

	@SuppressWarnings("unused")
	@ScriptAllowed
	public AppBroadcastManager unregister(Object... args) {
		Utils.CheckNullParameters("Unregister", args);
		Utils.CheckIncorrectParamCount("Unregister", args, 1);

		// Here the argument is the action string itself, not a builder object. An action that was
		// never registered is ignored by unregisterInternal.
		String action = StringUtils.SafeToString(args[0], null);

		if (TextUtils.isEmpty(action)) {
			throw new IllegalArgumentException("Unregister" + "(): Error, empty action parameter");
		}

		unregisterInternal(action);

		return this;
	}

	@SuppressWarnings("unused")
	@ScriptAllowed
	public AppBroadcastManager send(Object... args) throws JSONException {
		Utils.CheckNullParameters("Send", args);
		Utils.CheckIncorrectParamCount("Send", args, 1);

		if (!(args[0] instanceof NativeObject)) {
			throw new IllegalArgumentException("Send" + "(): Argument must be a builder object");
		}

		NativeObject jsonObject = (NativeObject)args[0];

		String action = RhinoUtils.SafeGetString(jsonObject, "action", null);
		// data is optional and defaults to null. It is handed to RhinoUtils.toIntent unchanged.
		NativeObject vData = RhinoUtils.SafeGetNativeObject(jsonObject, "data", null);
		boolean isLocal = RhinoUtils.SafeGetBoolean(jsonObject, "local", true);

		if (TextUtils.isEmpty(action)) {
			throw new IllegalArgumentException("Send" + "(): Error, empty action parameter");
		}

		Intent intent = RhinoUtils.toIntent(vData);
		// Set after conversion, so the intent carries the same action string that receivers used
		// for their IntentFilter.
		intent.setAction(action);

		// The local flag must match the receiver's. A local send reaches only receivers registered
		// with local true, and a global send reaches only those registered on the context.
		if (isLocal)
		{
			localBroadcastManager.sendBroadcast(intent);
		}
		else
		{
			context.sendBroadcast(intent);
		}

		return this;
	}

	//region Utility
	private void unregisterInternal(String action) {
		// register and unregister already reject empty actions, so this guard only matters for
		// other callers.
		if (TextUtils.isEmpty(action)) {
			return;
		}

		// remove returns null when the action was never registered or was already removed, and
		// that ends the call with nothing to undo.
		AppBroadcastReceiver appBroadcastReceiver = mapRegisteredReceivers.remove(action);

		if (appBroadcastReceiver == null) {
			return;
		}

		// Uses the channel recorded at registration. Unregistering from the other manager would
		// not find this receiver.
		if (appBroadcastReceiver.isLocal()) {
			localBroadcastManager.unregisterReceiver(appBroadcastReceiver);
		} else {
			context.unregisterReceiver(appBroadcastReceiver);
		}
	}
	//endregion
}
