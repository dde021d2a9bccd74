/*
 * Exposes Bluetooth LE scanning, connecting, writing and reading to JavaScript running under
 * Rhino, and rejects every VBScript entry point. The constructor wraps each @ScriptAllowed method
 * as a JS property, so scripts call them by name on the object; calling the object itself as a
 * function builds a fresh instance. startLeScan registers this object as the adapter's scan
 * callback, and onLeScan passes a found device's name and address to the stored JS callback and
 * then stops the scan. Connect, write, read and notification calls all go through the one
 * BleTelitManager owned by the instance.
 */
package com.pelvera.android.script.runtimeobjects;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.blelibrary.core.ConnectRequest;
import com.pelvera.android.blelibrary.core.exception.BluetoothDisabledException;
import com.pelvera.android.blelibrary.core.exception.DeviceDisconnectedException;
import com.pelvera.android.blelibrary.core.exception.InvalidRequestException;
import com.pelvera.android.blelibrary.core.exception.RequestFailedException;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.ble.BleTelitManager;
import com.pelvera.android.script.ble.callbacks.JavascriptOnConnectedCallback;
import com.pelvera.android.script.ble.callbacks.JavascriptOnErrorCallback;
import com.pelvera.android.script.ble.callbacks.JavascriptReadCallback;
import com.pelvera.android.script.threads.ScanTimeoutThread;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class BleSerialPort extends BaseFunction implements IRuntimeObject, BluetoothAdapter.LeScanCallback
{
	private final static String TAG = "BleSerialPort";
	/**
	 * Built once per class by reflection and shared by all instances; addJavascriptFunctions turns
	 * each entry into a JS property.
	 */
	private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(BleSerialPort.class, ScriptAllowed.class);
	/**
	 * Ten seconds in milliseconds, used by Connect when no timeout is given.
	 */
	private final static long DEFAULT_CONNECT_TIMEOUT = 10 * 1000l;

	private final Context context;
	private final IXoneApp appData;
	private final BluetoothAdapter btAdapter;
	private final BleTelitManager bleTelitManager;
	/**
	 * Set by startLeScan and read by onLeScan; while it is null, scan results are ignored.
	 */
	private Function jsScanCallback;
	/**
	 * Captured in startLeScan and installed as the global "self" only while invokeCallback runs a
	 * callback.
	 */
	private IXoneObject selfObject;
	private boolean bDebugMode;

	public BleSerialPort(Context context, IXoneApp appData)
	{
		// BluetoothAdapter.LeScanCallback and startLeScan need API 18, so construction fails on
		// older devices.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			throw new UnsupportedOperationException("BleSerialPort is not available on API levels below 18 (Android 4.3)");
		}

		// Only the application context is kept, and getApp later casts it to IXoneAndroidApp.
		this.context = context.getApplicationContext();
		this.appData = appData;
		// Debug logging starts on and is pushed into the manager, so both log until
		// SetDebugMode(false) is called.
		this.bDebugMode = true;
		this.btAdapter = Utils.getNewBluetoothAdapter();
		this.bleTelitManager = new BleTelitManager(this.context);
		this.bleTelitManager.setDebugMode(bDebugMode);
		addJavascriptFunctions();
	}

	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		// A JS call on the object returns a new instance with the same context and app data, but
		// with its own manager and adapter.
		return new BleSerialPort(context, appData);
	}

	@Override
	public String getName()
	{
		return "BleSerialPort";
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}

	@Override
	public IRuntimeScope getScope()
	{
		// This and the other three VBScript entry points always throw, so only the JS path through
		// the wrapped methods works.
		throw new UnsupportedOperationException(getName() + " is not available on VBScript");
	}

	@Override
	public Object Invoke(String functionName, int functionType, Object[] args)
	{
		throw new UnsupportedOperationException(getName() + " is not available on VBScript");
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String name)
	{
		throw new UnsupportedOperationException(getName() + " is not available on VBScript");
	}

	@Override
	public Object GetPropertyManager(String propertyName, Object[] pArgs)
	{
		throw new UnsupportedOperationException(getName() + " is not available on VBScript");
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		if (jsScanCallback == null)
		{
			return;
		}

		try
		{
			// Get the device name and address (might be empty)
			String deviceName = device.getName();
			// Null name or address becomes "", so the JS callback always receives two strings.
			String macAddress = device.getAddress();
			if (deviceName == null)
			{
				deviceName = "";
			}
			if (macAddress == null)
			{
				macAddress = "";
			}

			// Invoke the JavaScript callback with device name and address
			invokeCallback(jsScanCallback, deviceName, macAddress);

			// Stop the BLE scan
			btAdapter.stopLeScan(this);
		}

		catch (Exception e)
		{
			// Failures in the callback or in stopping the scan go to handleError and are not
			// rethrown to the adapter.
			handleError(e);
		}
	}

	@ScriptAllowed
	public void setDebugMode(Object...parameters)
	{
		Utils.CheckNullParameters("SetDebugMode", parameters);
		Utils.CheckIncorrectParamCount("SetDebugMode", parameters, 1);

		// The parsed flag is stored for DebugLog and also forwarded to the manager.
		bDebugMode = StringUtils.UnsafeParseBoolValue(parameters[0]);

		if (bleTelitManager != null)
		{
			bleTelitManager.setDebugMode(bDebugMode);
		}
	}

	@ScriptAllowed
	public void startLeScan(Object...parameters) throws InterruptedException
	{
		/*
		 * Signatures:
		 * StartLeScan(function(deviceName, macAddress))
		 * StartLeScan(function(deviceName, macAddress), 5000) - 5000ms timeout
		 * StartLeScan({callback: function(deviceName, macAddress), timeout: 5000})
		 * StartLeScan({callback: function(deviceName, macAddress)})
		 */

		long lTimeout = 0;

		// Check that parameters were passed
		Utils.CheckNullParameters("StartLeScan", parameters);
		// One or two arguments are accepted: an options object, or a callback plus an optional
		// timeout.
		Utils.CheckIncorrectParamRange("StartLeScan", parameters, 1, 2);

		// In the object form a missing "timeout" gives 0, which starts no timeout thread, so the
		// scan runs until a device is found or StopLeScan is called.
		if (parameters[0] instanceof NativeObject)
		{
			NativeObject objParams = (NativeObject)parameters[0];
			jsScanCallback = RhinoUtils.SafeGetFunction(objParams, "callback", (Function)null);
			lTimeout = RhinoUtils.SafeGetLong(objParams, "timeout", 0L);
		}
		else
		{
			// A first argument that is neither a NativeObject nor a Function fails this cast with
			// ClassCastException.
			jsScanCallback = (Function)parameters[0];
			if (parameters.length > 1)
				lTimeout = NumberUtils.SafeToLong(parameters[1], 0L);
		}

		// Check that the callback was properly defined
		if (jsScanCallback == null)
		{
			throw new IllegalArgumentException("StartLeScan(): Empty scan callback argument");
		}

		// Make sure the bluetooth adapter is enabled
		enableBluetooth("StartLeScan");

		// Store reference to self object. It will be used as self when executing callbacks
		selfObject = getSelfObject();

		// Start the BLE scan
		boolean bSuccess = btAdapter.startLeScan(this);
		// The adapter returns false when it cannot start the scan, and this becomes an exception
		// for the script.
		if (!bSuccess)
		{
			throw new IllegalStateException("StartLeScan(): Could not start BLE scan");
		}

		// Start the scan timeout thread if timeout is positive
		if (lTimeout > 0)
		{
			(new ScanTimeoutThread(this, lTimeout)).start();
		}
	}

	@ScriptAllowed
	public void stopLeScan(Object...parameters)
	{
		btAdapter.stopLeScan(this);
	}

	@ScriptAllowed
	public void connect(Object...parameters) throws InterruptedException, DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException
	{
		/*
		 * Signatures:
		 * Connect({macAddress: "-------", timeout: 10000}) - 10000 ms timeout. Wait for response
		 * Connect({macAddress: "-------", onConnected: function() {}, onError: function(errorMessage) {}}) - connect in background
		 * Connect({macAddress: "-------", timeout: 10000, onConnected: function() {}, onError: function(errorMessage) {}}) - connect in background with userdefined timeout
		 * Connect("----------") - default timeout
		 * Connect("----------", 10000) - timeout 10000 ms
		 */

		// Check that parameters were passed
		Utils.CheckNullParameters("Connect", parameters);
		// Up to four arguments pass this check, but only the first two are read.
		Utils.CheckIncorrectParamRange("Connect", parameters, 1, 4);

		String macAddress;
		long timeout;
		boolean connectInBackground;
		Function onConnectedCallback = null;
		Function onErrorCallback = null;

		if (parameters[0] instanceof NativeObject)
		{
			NativeObject objParams = (NativeObject)parameters[0];
			macAddress = RhinoUtils.SafeGetString(objParams, "macAddress", null);
			timeout = RhinoUtils.SafeGetLong(objParams, "timeout", DEFAULT_CONNECT_TIMEOUT);
			onConnectedCallback = RhinoUtils.SafeGetFunction(objParams, "onConnected", (Function)null);
			onErrorCallback = RhinoUtils.SafeGetFunction(objParams, "onError", (Function)null);
		}
		else
		{
			// The positional form never sets callbacks, so it always waits for the connection.
			macAddress = StringUtils.SafeToString(parameters[0], null);
			timeout = (parameters.length > 1) ? NumberUtils.SafeToLong(parameters[1], DEFAULT_CONNECT_TIMEOUT) : DEFAULT_CONNECT_TIMEOUT;
		}

		// Check that a mac address was provided
		if (TextUtils.isEmpty(macAddress))
		{
			// A null address (argument missing or not convertible) and "" both fail here.
			throw new IllegalArgumentException("Connect(): Empty MAC address");
		}

		// Determine if we will wait for connection to perform in the background
		connectInBackground = (onConnectedCallback != null) && (onErrorCallback != null);

		// Make sure the bluetooth adapter is enabled
		enableBluetooth("Connect");

		// getRemoteDevice throws IllegalArgumentException for a malformed address, before any
		// connection is attempted.
		BluetoothDevice device = btAdapter.getRemoteDevice(macAddress);

		ConnectRequest connectRequest = bleTelitManager.connect(device);
		connectRequest.timeout(timeout);

		// Background mode needs both callbacks: {macAddress, onConnected} alone fails this check,
		// so the call waits and onConnected is never called.
		if (connectInBackground)
		{
			connectRequest.done(new JavascriptOnConnectedCallback(getApp(), onConnectedCallback));
			connectRequest.fail(new JavascriptOnErrorCallback(getApp(), onErrorCallback));
			connectRequest.enqueue();
		}

		else
		{
			// Blocks the calling script thread until the request finishes or the timeout passes; a
			// failure comes back as one of the declared exceptions.
			connectRequest.await();
		}
	}

	@ScriptAllowed
	public void disconnect()
	{
		if (bleTelitManager != null)
		{
			// Enqueued, so Disconnect returns at once without waiting for the link to close.
			bleTelitManager.disconnect().enqueue();
		}
	}

	@ScriptAllowed
	public void write(Object...parameters) throws IOException, InterruptedException, DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException
	{
		// Check that exactly one value was passed
		Utils.CheckNullParameters("Write", parameters);
		// Exactly one value; writeValue decides by its type how it is sent.
		Utils.CheckIncorrectParamCount("Write", parameters, 1);

		writeValue(parameters[0]);
	}

	@ScriptAllowed
	public void setNotificationCallback(Object...parameters) throws IOException
	{
		// Exactly two arguments, a characteristic UUID string and a JS function; a non-function
		// second argument fails the cast.
		Utils.CheckIncorrectParamCount("SetNotificationCallback", parameters, 2);
		String uuid = StringUtils.SafeToString(parameters[0], null);
		Function callback = (Function)parameters[1];

		if (TextUtils.isEmpty(uuid))
		{
			throw new IllegalArgumentException("SetNotificationCallback(): Empty UUID argument");
		}

		if (callback == null)
		{
			throw new IllegalArgumentException("SetNotificationCallback(): Empty callback argument");
		}

		// The lookup uses the given string exactly as passed, so it must match the manager's key
		// for that characteristic.
		BluetoothGattCharacteristic characteristic = bleTelitManager.getCharacteristics().get(uuid);
		if (characteristic == null)
		{
			throw new IOException("SetNotificationCallback(): Gatt characteristic not found");
		}

		// The JS callback is attached before notifications are enabled, so values arriving right
		// after enabling already have a handler.
		bleTelitManager.setNotificationCallback(characteristic)
			.with(new JavascriptReadCallback(callback));

		bleTelitManager.enableNotifications(characteristic).enqueue();
	}

	@ScriptAllowed
	public String readString(Object...parameters) throws DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException
	{
		// Two arguments are required, but only the first is used, as the callback passed to the
		// manager.
		Utils.CheckIncorrectParamCount("ReadString", parameters, 2);

		Function callback = Utils.SafeGetParameter(parameters, 0, null);
		String value = bleTelitManager.readString(callback);
		if (value != null)
		{
			// One trailing CRLF is removed: "OK\r\n" gives "OK", while "OK\n" is returned
			// unchanged. A null result becomes "".
			if (value.endsWith("\r\n"))
			{
				return value.substring(0, value.length() - 2);
			}
			else
			{
				return value;
			}
		}
		else
		{
			return "";
		}
	}

	@ScriptAllowed
	public int readUint8(Object...parameters) throws DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException
	{
		Utils.CheckIncorrectParamCount("ReadUint8", parameters, 2);

		Function callback = Utils.SafeGetParameter(parameters, 0, null);

		// Takes the same two-argument form as ReadString and returns the manager's value
		// unchanged.
		return bleTelitManager.readUint8(callback);
	}

	public BluetoothAdapter getBluetoothAdapter()
	{
		return btAdapter;
	}

	private void addJavascriptFunctions()
	{
		if (lstScriptAllowedMethods.size() <= 0)
		{
			return;
		}

		for (Method m : lstScriptAllowedMethods)
		{
			// Each method is exposed under its Java name, e.g. "startLeScan", and bound to this
			// instance.
			ScriptableObject.putProperty(this, m.getName(), new BaseFunctionJavaMethodWrapper(this, m));
		}
	}

	private IXoneObject getSelfObject()
	{
		// Anything other than an IXoneObject stored as "self", including nothing, gives null.
		Object globalSelfObject = XOneJavascript.getGlobalScope().get("self");

		if (globalSelfObject instanceof IXoneObject)
			return (IXoneObject)globalSelfObject;
		else
			return null;
	}

	/**
	 * Runs the callback with the global "self" temporarily set to the object captured at
	 * startLeScan; with no global scope the callback runs without that swap.
	 */
	public void invokeCallback(Function cb, Object...oArgs)
	{
		// No callback
		if (cb == null)
		{
			return;
		}

		// Get the global scope used for running Javascript code
		ScriptableObject globalScope = XOneJavascript.getGlobalScope();

		// There is no global scope, run the callback within the current scope
		if (globalScope == null)
		{
			XOneJavascript.run(cb, oArgs);
			return;
		}

		// We have a global scope. Store self object reference from global scope
		Object originalSelfObj = ScriptableObject.getProperty(globalScope, "self");

		// The self object accessible from static contexts now points 
		// to the self object where the method was initially called
		ScriptableObject.putProperty(globalScope, "self", selfObject);

		// Run the callback
		try
		{
			// The finally block restores the previous "self" even when the callback throws, so
			// later scripts do not see the scan's object.
			XOneJavascript.run(cb, oArgs);
		}

		finally
		{
			// Restore the original self object
			ScriptableObject.putProperty(globalScope, "self", originalSelfObj);
		}
	}

	private IXoneAndroidApp getApp()
	{
		// Throws ClassCastException if the application object does not implement IXoneAndroidApp.
		return (IXoneAndroidApp)context.getApplicationContext();
	}

	private IXoneActivity getLastEditView()
	{
		IXoneActivity act = (IXoneActivity)getApp().getLastEditView();
		// A destroyed activity counts as absent, so errors are not sent to it.
		if (act == null || act.isDestroyedCompat())
		{
			return null;
		}
		return act;
	}

	public void handleError(Throwable t)
	{
		if (t == null)
		{
			return;
		}

		// Errors are shown through the last live edit view; without one the stack trace is only
		// printed.
		IXoneActivity lastEditView = getLastEditView();
		if (lastEditView != null)
		{
			lastEditView.handleError(t);
		}
		else
		{
			t.printStackTrace();
		}
	}

	public Context getContext()
	{
		return context;
	}

	private void DebugLog(CharSequence message)
	{
		if (TextUtils.isEmpty(message))
		{
			return;
		}

		// Non-empty messages are logged only while debug mode is on, which is the default.
		if (!isDebugMode())
		{
			return;
		}

		Utils.DebugLog(TAG, message);
	}

	/**
	 * Calls enable() once and throws if it refuses, then polls every 500 ms, calling enable()
	 * again each time. The loop ends only when the adapter reports enabled or the thread is
	 * interrupted.
	 */
	private void enableBluetooth(String strCallerName) throws InterruptedException
	{
		// Make sure the bluetooth adapter is enabled
		if (!btAdapter.isEnabled())
		{
			DebugLog("Bluetooth is not enabled. Trying to enable it now");

			// Enable bluetooth adapter
			if (!btAdapter.enable())
			{
				throw new IllegalStateException(strCallerName + "(): Cannot enable bluetooth adapter");
			}
		}

		// Sleep until the adapter is enabled
		while (!btAdapter.isEnabled())
		{
			DebugLog("Sleeping for 500 ms until adapter is enabled");
			Thread.sleep(500);
			btAdapter.enable();
		}
	}

	public boolean isDebugMode()
	{
		return bDebugMode;
	}

	/**
	 * Strings go through writeString and numbers through writeUint8; a value of any other type is
	 * silently not written.
	 */
	private void writeValue(Object value)
	{
		if (value instanceof CharSequence)
		{
			bleTelitManager.writeString(value.toString());
		}
		else if (value instanceof Number)
		{
			// intValue truncates, so a script value of 65.9 is sent as 65.
			bleTelitManager.writeUint8(((Number)value).intValue());
		}
	}
}
