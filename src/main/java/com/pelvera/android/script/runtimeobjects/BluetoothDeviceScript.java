/*
 * Wraps one BluetoothDevice and an RSSI value captured when the wrapper is built, so scripts can
 * read its name, MAC address, bond state, class and RSSI. JavaScript reaches these through the
 * @ScriptAllowed getters, which are exposed as functions. VBScript reads them as properties
 * through Invoke, and GetTypeInfo and GetPropertyManager supply metadata from a static table built
 * once for the class.
 */
package com.pelvera.android.script.runtimeobjects;

import android.bluetooth.BluetoothDevice;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;

@ScriptAllowed
public class BluetoothDeviceScript extends BaseFunction implements IRuntimeObject
{

	private final IXoneApp appData;
	private final BluetoothDevice btDevice;
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(BluetoothDeviceScript.class, ScriptAllowed.class);
	/**
	 * Keys are lowercase property names, so lookups must be lowercased first.
	 */
	private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
	/**
	 * Signal strength from the moment the device was reported; it is never refreshed.
	 */
	private final short nRssi;

	public BluetoothDeviceScript(IXoneApp app, BluetoothDevice btDevice, short nRssi)
	{
		if (btDevice == null)
		{
			throw new IllegalArgumentException("Bluetooth device argument cannot be null");
		}

		appData = app;
		this.btDevice = btDevice;
		this.nRssi = nRssi;
		addJavascriptFunctions();
	}

	@Override
	public String getName()
	{
		return BluetoothDeviceScript.class.getSimpleName();
	}

	@Override
	public IRuntimeScope getScope()
	{
		// Requires the app object to implement IScriptRuntime; otherwise the cast throws.
		return ((IScriptRuntime)appData).getCurrentScope();
	}

	@Override
	public Object Invoke(String functionName, int functionType, Object[] args)
	{
		// Case-insensitive matching: "MacAddress" and "MACADDRESS" both become "macaddress".
		final String strNormalizedName = functionName.toLowerCase(Locale.US);

		// 0: function call, 1: property write, 2: property read
		if (functionType == 0)
		{
			throw new UnsupportedOperationException(getName() + ": Function " + functionName + " not implemented");
		}
		else if (functionType == 1)
		{
			throw new UnsupportedOperationException(getName() + ": Properties are read-only");
		}
		else if (functionType != 2)
		{
			// Any type code other than 0, 1 or 2 is rejected, leaving only property reads.
			throw new UnsupportedOperationException(getName() + ": Property " + functionName + " is read-only");
		}

		// The five readable properties match the keys in the type info table.
		switch (strNormalizedName)
		{
			case "deviceclass":
				return getDeviceClass();

			case "name":
				return getDeviceName();

			case "rssi":
				return getRssi();

			case "macaddress":
				return getMacAddress();

			case "bondstate":
				return getBondState();
		}

		throw new UnsupportedOperationException(getName() + ": Property " + functionName + " not implemented");
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String name)
	{
		// Normalize name
		final String strName = name.toLowerCase();
		// Type info exists only for name, macaddress, bondstate, deviceclass and rssi. Any other
		// name gives null.
		if (lstTypeInfoList.containsKey(strName))
		{
			return lstTypeInfoList.get(strName);
		}
		return null;
	}

	@Override
	public Object GetPropertyManager(String propertyName, Object[] pArgs) throws XoneScriptException
	{
		// A new manager is built on each call, carrying the arguments; an unknown property name
		// passes null type info.
		XoneVBSPropertyManager propertyManager = new XoneVBSPropertyManager(propertyName, this, (IScriptRuntime)appData, GetTypeInfo(propertyName));
		propertyManager.setParameters(pArgs);
		return propertyManager;
	}

	@ScriptAllowed
	public String getDeviceName()
	{
		// Returned as Android gives it, which can be null when the device name is unknown.
		return btDevice.getName();
	}

	@ScriptAllowed
	public String getMacAddress()
	{
		return btDevice.getAddress();
	}

	@ScriptAllowed
	public String getBondState()
	{
		final int bondState = btDevice.getBondState();

		// Each bond constant maps to a lowercase word, e.g. BOND_BONDED gives "bonded"; any other
		// value throws.
		switch (bondState)
		{
			case BluetoothDevice.BOND_NONE:
				return "none";

			case BluetoothDevice.BOND_BONDING:
				return "bonding";

			case BluetoothDevice.BOND_BONDED:
				return "bonded";

			default:
				throw new IllegalStateException("Unknown bond state " + bondState);
		}
	}

	@ScriptAllowed
	public int getDeviceClass()
	{
		// The device class integer from the device's BluetoothClass, returned as a number without
		// being decoded.
		return btDevice.getBluetoothClass().getDeviceClass();
	}

	@ScriptAllowed
	public int getRssi()
	{
		return this.nRssi;
	}

	private void addJavascriptFunctions()
	{
		if (lstScriptAllowedMethods.size() <= 0)
		{
			return;
		}

		for (Method m : lstScriptAllowedMethods)
		{
			ScriptableObject.putProperty(this, m.getName(), new BaseFunctionJavaMethodWrapper(this, m));
		}
	}

	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
	{
		Hashtable<String, IRuntimeTypeInfo> lstData = new Hashtable<String, IRuntimeTypeInfo>();

		// Keys are lowercased with Locale.US, the same rule Invoke uses to normalize names.
		XoneVBSTypeInfoHolder tiNinfo = new XoneVBSTypeInfoHolder("name", RuntimeTypeInfoType.RTTI_PROPERTY);
		lstData.put(tiNinfo.getName().toLowerCase(Locale.US), tiNinfo);

		XoneVBSTypeInfoHolder tiMacInfo = new XoneVBSTypeInfoHolder("macaddress", RuntimeTypeInfoType.RTTI_PROPERTY);
		lstData.put(tiMacInfo.getName().toLowerCase(Locale.US), tiMacInfo);

		XoneVBSTypeInfoHolder tiBondStateInfo = new XoneVBSTypeInfoHolder("bondstate", RuntimeTypeInfoType.RTTI_PROPERTY);
		lstData.put(tiBondStateInfo.getName().toLowerCase(Locale.US), tiBondStateInfo);

		XoneVBSTypeInfoHolder tiDeviceClassInfo = new XoneVBSTypeInfoHolder("deviceclass", RuntimeTypeInfoType.RTTI_PROPERTY);
		lstData.put(tiDeviceClassInfo.getName().toLowerCase(Locale.US), tiDeviceClassInfo);

		XoneVBSTypeInfoHolder tiRssiInfo = new XoneVBSTypeInfoHolder("rssi", RuntimeTypeInfoType.RTTI_PROPERTY);
		lstData.put(tiRssiInfo.getName().toLowerCase(Locale.US), tiRssiInfo);

		return lstData;
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}
}
