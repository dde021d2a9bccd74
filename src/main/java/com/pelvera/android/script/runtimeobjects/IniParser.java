/*
 * Wraps an INI handler so scripts can load INI text from a string or a file, read and change keys
 * with or without a section, and write the result out as text or to a file. Each parse replaces
 * the handler, so the values seen come from the most recent ParseFromString or ParseFromFile.
 * Calling the object as a function yields a new instance bound to the same app objects, giving
 * each caller its own handler. Methods are reachable both as JavaScript properties registered in
 * the constructor and by name through Invoke, with GetTypeInfo describing their parameters.
 */
package com.pelvera.android.script.runtimeobjects;

import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

@ScriptAllowed
public class IniParser extends BaseFunction implements IRuntimeObject
{
	private static final String TAG = "IniParser";
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(IniParser.class, ScriptAllowed.class);

	/**
	 * Null until a parse succeeds in assigning it; Serialize and Save refuse to run while it is
	 * null.
	 */
	private IniFileHandler ifh;

	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// A fresh instance has no loaded INI, so state never carries over from this object.
		return new IniParser(app, appData);
	}

	public IniParser(IXoneAndroidApp app, IXoneApp appData) {
		this.app = app;
		this.appData = appData;

		addJavascriptFunctions();
	}

	private final IXoneAndroidApp app;
	private final IXoneApp appData;

	@Override
	public IRuntimeScope getScope()
	{
		// Assumes appData also implements IScriptRuntime; otherwise the cast throws.
		return ((IScriptRuntime)appData).getCurrentScope();
	}

	@Override
	public Object Invoke(String functionName, int lineNumber, Object[] parms) throws IOException
	{
		// Lowercasing with Locale.US makes names match regardless of case or device locale, for
		// example "GetValueBySection" to "getvaluebysection".
		switch (functionName.toLowerCase(Locale.US))
		{
			case "parsefromstring":
				return parseFromString(parms);

			case "parsefromfile":
				return parseFromFile(parms);

			case "getvalue":
				return getValue(parms);

			case "setvalue":
				return setValue(parms);

			case "getvaluebysection":
				return getValueBySection(parms);

			case "setvaluebysection":
				return setValueBySection(parms);

			case "serialize":
				return serialize();

			case "save":
				return save(parms);

			default:
				throw new IllegalArgumentException(getName() + ": Function/method/property " + functionName + " not implemented");
		}
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String pathName)
	{
		String name = pathName.toLowerCase(Locale.US);

		// Returns null for an unknown name; a null pathName throws when lowercased.
		if (IniParser.lstTypeInfoList.containsKey(name))
		{
			return IniParser.lstTypeInfoList.get(name);
		}

		return null;
	}

	@Override
	public Object GetPropertyManager(String property, Object[] parms) throws XoneScriptException
	{
		return null;
	}

	@Override
	public String getName()
	{
		return IniParser.TAG;
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}

	@ScriptAllowed
	public IniParser parseFromString (Object... values) throws IOException {
		Utils.CheckNullParameters("ParseFromString", values);
		Utils.CheckIncorrectParamCount("ParseFromString", values, 1);

		final String iniString = StringUtils.SafeToString(values[0], null);
		// Text that converts to null or to "" is rejected before any handler is created.
		if (TextUtils.isEmpty(iniString)) {
			throw new IllegalArgumentException("ParseFromString" + "(): Empty INI string");
		}

		final StringReader source = new StringReader(iniString);
		try {
			// The handler is replaced before loading, so if loading throws, the previously parsed
			// contents are already discarded.
			ifh = new IniFileHandler();
			ifh.LoadFileUnsafe(source);
		} finally {
			// Runs even when loading throws, so the reader is always closed.
			Utils.closeSafely(source);
		}

		return this;
	}

	@ScriptAllowed
	public IniParser parseFromFile(Object... values) {
		Utils.CheckNullParameters("ParseFromFile", values);
		Utils.CheckIncorrectParamCount("ParseFromFile", values, 1);

		IXoneAndroidApp app = getApp();
		// The script argument is resolved to an absolute path using the app name and execution
		// path.
		final String path = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(values[0], null), false, 1);
		if (TextUtils.isEmpty(path)) {
			throw new IllegalArgumentException("ParseFromFile" + "(): Please specify INI file path");
		}

		final File file = new File(path);
		// Missing paths and directories are both rejected; the handler is replaced only after
		// these checks pass.
		if (!file.exists() || !file.isFile()) {
			throw new IllegalArgumentException("ParseFromFile" + "(): INI file does not exist");
		}

		ifh = new IniFileHandler();
		ifh.LoadFile(file);

		return this;
	}

	@ScriptAllowed
	public String serialize() throws IOException {
		checkIfOpen("Serialize");

		return ifh.serialize();
	}

	@ScriptAllowed
	public IniParser save(Object... values) throws IOException {
		// The open check comes first, so a Save before any parse reports that state rather than a
		// bad argument.
		checkIfOpen("Save");
		Utils.CheckNullParameters("Save", values);
		Utils.CheckIncorrectParamCount("Save", values, 1);

		IXoneAndroidApp app = getApp();
		final String path = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(values[0], null), false, 1);
		if (TextUtils.isEmpty(path)) {
			throw new IllegalArgumentException("Save" + "(): Please specify INI file path");
		}

		final File file = new File(path);
		boolean deleteSuccess = true;
		// Only a regular file is deleted; if the path names a directory, deleteSuccess stays true
		// and saving goes ahead.
		if (file.exists() && file.isFile()) {
			deleteSuccess = file.delete();
		}

		if (!deleteSuccess) {
			throw new IOException("Save" + "(): Cannot overwrite existing file");
		}

		// Once the old file has been deleted, it is not restored if this save fails.
		ifh.save(file);

		return this;
	}

	@ScriptAllowed
	public String getValue(Object... values) {
		Utils.CheckNullParameters("GetValue", values);
		Utils.CheckIncorrectParamCount("GetValue", values, 1);

		final String key = StringUtils.SafeToString(values[0]);

		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException("GetValue" + "(): Empty key paramenter");
		}

		return ifh.getValue(key);
	}

	@ScriptAllowed
	public IniParser setValue(Object... values) {
		Utils.CheckNullParameters("SetValue", values);
		Utils.CheckIncorrectParamCount("SetValue", values, 2);

		final String key = StringUtils.SafeToString(values[0]);
		final String value = StringUtils.SafeToString(values[1]);

		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException("SetValue" + "(): Empty key paramenter");
		}

		ifh.setValue(key, value);

		return this;
	}

	@ScriptAllowed
	public String getValueBySection(Object... values) {
		Utils.CheckNullParameters("GetValueBySection", values);
		Utils.CheckIncorrectParamCount("GetValueBySection", values, 2);

		final String section = StringUtils.SafeToString(values[0]);
		final String key = StringUtils.SafeToString(values[1]);

		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException("GetValueBySection" + "(): Empty key paramenter");
		}

		return ifh.getValue(section, key);
	}

	@ScriptAllowed
	public IniParser setValueBySection(Object... values) {
		Utils.CheckNullParameters("SetValueBySection", values);
		Utils.CheckIncorrectParamCount("SetValueBySection", values, 3);

		final String section = StringUtils.SafeToString(values[0]);
		final String key = StringUtils.SafeToString(values[1]);
		final String value = StringUtils.SafeToString(values[2]);

		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException("SetValueBySection" + "(): Empty key paramenter");
		}

		ifh.setValue(section, key, value);

		return this;
	}

	/**
	 * Guard shared by Serialize and Save; the operation name is placed in the message, for example
	 * "Save(): Not open yet".
	 */
	private void checkIfOpen(final String operation) {
		if (ifh == null) {
			throw new IllegalStateException(operation + "(): Not open yet");
		}
	}

	private IXoneAndroidApp getApp() {
		return app;
	}

	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
	{
		Hashtable<String, IRuntimeTypeInfo> list = new Hashtable<>();

		XoneVBSTypeInfoHolder nextHolder;

		// Names are already lowercase, matching the lowercased names Invoke and GetTypeInfo use.
		nextHolder = new XoneVBSTypeInfoHolder("parsefromstring", RuntimeTypeInfoType.RTTI_FUNCTION);
		nextHolder.AddParam("inistring", 1, false);
		list.put(nextHolder.getName().toLowerCase(Locale.US), nextHolder);

		nextHolder = new XoneVBSTypeInfoHolder("parsefromfile", RuntimeTypeInfoType.RTTI_FUNCTION);
		nextHolder.AddParam("inifile", 1, false);
		list.put(nextHolder.getName().toLowerCase(Locale.US), nextHolder);

		nextHolder = new XoneVBSTypeInfoHolder("serialize", RuntimeTypeInfoType.RTTI_FUNCTION);
		list.put(nextHolder.getName().toLowerCase(Locale.US), nextHolder);

		nextHolder = new XoneVBSTypeInfoHolder("save", RuntimeTypeInfoType.RTTI_FUNCTION);
		nextHolder.AddParam("inifile", 1, false);
		list.put(nextHolder.getName().toLowerCase(Locale.US), nextHolder);

		nextHolder = new XoneVBSTypeInfoHolder("getvalue", RuntimeTypeInfoType.RTTI_FUNCTION);
		nextHolder.AddParam("key", 1, false);
		list.put(nextHolder.getName().toLowerCase(Locale.US), nextHolder);

		nextHolder = new XoneVBSTypeInfoHolder("setvalue", RuntimeTypeInfoType.RTTI_FUNCTION);
		nextHolder.AddParam("key", 1, false);
		nextHolder.AddParam("value", 1, false);
		list.put(nextHolder.getName().toLowerCase(Locale.US), nextHolder);

		nextHolder = new XoneVBSTypeInfoHolder("getvaluebysection", RuntimeTypeInfoType.RTTI_FUNCTION);
		nextHolder.AddParam("section", 1, false);
		nextHolder.AddParam("key", 1, false);
		list.put(nextHolder.getName().toLowerCase(Locale.US), nextHolder);

		nextHolder = new XoneVBSTypeInfoHolder("setvaluebysection", RuntimeTypeInfoType.RTTI_FUNCTION);
		nextHolder.AddParam("section", 1, false);
		nextHolder.AddParam("key", 1, false);
		nextHolder.AddParam("value", 1, false);
		list.put(nextHolder.getName().toLowerCase(Locale.US), nextHolder);

		return list;
	}

	private void addJavascriptFunctions()
	{
		// With no annotated methods there is nothing to register.
		if (IniParser.lstScriptAllowedMethods.size() <= 0)
		{
			return;
		}

		for (Method nextMethod : IniParser.lstScriptAllowedMethods)
		{
			// Each method is exposed under its Java name, for example "parseFromString", and bound
			// to this instance.
			ScriptableObject.putProperty(IniParser.this, nextMethod.getName(), new BaseFunctionJavaMethodWrapper(IniParser.this, nextMethod));
		}
	}
}
