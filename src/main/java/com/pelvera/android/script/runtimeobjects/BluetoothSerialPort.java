/*
 * Gives scripts a Bluetooth serial link: it picks a MAC address (argument, field or the saved
 * preference), turns the adapter on if needed, opens an insecure RFCOMM socket and moves data
 * through its streams. Rhino sees each @ScriptAllowed method as a property added in the
 * constructor, while the VBScript-style runtime calls Invoke by lowercase name and reads parameter
 * metadata from GetTypeInfo. The instance fields hold the shared state: cached adapter, address,
 * socket and streams, which connect sets and disconnect clears. Blocking stream work runs on a
 * worker thread bounded by the setTimeout value, and a failed read or write disconnects before the
 * error is rethrown. Enabling the adapter and discovery block the caller while receivers built
 * with this instance are registered, and the polling loops read what setBluetoothState and
 * addBluetoothDevice store.
 */
package com.pelvera.android.script.runtimeobjects;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.runnables.GetBluetoothAdapterRunnable;
import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.script.exceptions.ConnectionException;
import com.pelvera.android.script.receivers.BluetoothDeviceDiscoveryReceiver;
import com.pelvera.android.script.receivers.BluetoothStateReceiver;
import com.pelvera.android.script.runnables.SerialPortReadRunnable;
import com.pelvera.android.script.runnables.SerialPortWriteRunnable;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.threading.StateRunnable;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class BluetoothSerialPort extends BaseFunction implements IRuntimeObject {
    public BluetoothSerialPort(Context ctx,
                               IXoneApp appData) {
        // The application context is kept so the object can start activities and register
        // receivers without holding on to a caller's activity.
        context = ctx.getApplicationContext();
        this.appData = appData;

        // Must run after the static lists are built, which class initialisation guarantees; each
        // Rhino instance gets its own set of method wrappers.
        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                       Scriptable thisObj, Object[] args) {

        // Calling the object as a script function yields a fresh instance with the same context
        // and app, so no adapter, address or connection state carries over.
        return new BluetoothSerialPort(context, appData);
    }

    @Override
    public IRuntimeScope getScope() {
        return ((IScriptRuntime) appData).getCurrentScope();
    }

    @Override
    public Object Invoke(String sName, int nDispID, Object[] pArgs)
            throws IOException, InterruptedException {
        // Locale.US keeps the lowercasing stable whatever the device locale is, so "Connect",
        // "CONNECT" and "connect" all reach the same case.
        switch (sName.toLowerCase(Locale.US)) {
            case "setmacaddress":
                return setMacAddress(pArgs);

            case "isdevicepaired":
                return isDevicePaired();

            case "pairdevice":
                return pairDevice();

            case "isenabled":
                return isEnabled();

            case "enable":
                return enable();

            case "disable":
                return disable();

            case "toggle":
                return toggle();

            case "connect":
                return connect(pArgs);

            case "settimeout":
                return setTimeout(pArgs);

            case "selectbluetoothdevice":
                return selectBluetoothDevice();

            case "getdiscoverablebluetoothdevices":
                // This route returns the device list as a one-dimensional VBScript array rather
                // than the Rhino NativeArray that the public method builds.
                return getDiscoverableBluetoothDevicesVbs();

            case "write":
                return write(pArgs);

            case "read":
                return read(pArgs);

            case "readall":
                return readAll();
                
            case "getavailablebytes":
                return getAvailableBytes();

            case "disconnect":
                return disconnect();

            case "sleep":
                return sleep(pArgs);

            case "isopen":
                return isOpen();
        }

        // Any name without a case here ends up at this exception, including script-allowed methods
        // that have no case above.
        throw new IllegalArgumentException(getName() + ": Function/method/property " + sName + " not implemented.");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sName) {
        // Lookup uses the same lowercased keys as createTypeInfoData, and the result stays null
        // for names that were never registered.
        IRuntimeTypeInfo rti = null;

        sName = sName.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(sName)) {
            rti = lstTypeInfoList.get(sName);
        }

        return rti;
    }

    @Override
    public Object GetPropertyManager(String sPropertyName, Object[] ArrayParams) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "BluetoothSerialPort";
    }

    @ScriptAllowed
    public BluetoothSerialPort setMacAddress(Object... args) {
        Utils.CheckNullParameters("SetMacAddress", args);
        Utils.CheckIncorrectParamCount("SetMacAddress", args, 1);

        // Non-string values go through SafeToString; a null result and an empty string are both
        // rejected just below.
        final String sMacAddress = StringUtils.SafeToString(args[0], null);

        if (TextUtils.isEmpty(sMacAddress)) {
            throw new IllegalArgumentException("SetMacAddress" + "(): Empty bluetooth MAC address");
        }

        // The format check runs before the field is assigned, so a rejected value leaves the
        // earlier address in place.
        isValidBluetoothMacAddress("SetMacAddress", sMacAddress);

        this.sMacAddress = sMacAddress;

        return this;
    }

    @ScriptAllowed
    public boolean isDevicePaired() throws InterruptedException {
        if (TextUtils.isEmpty(sMacAddress)) {
            // When no address is set, the one saved by the last successful connect is used and
            // also kept in the field for later calls.
            sMacAddress = getBluetoothPreferences(context).getString("address", null);

            if (TextUtils.isEmpty(sMacAddress)) {
                throw new IllegalStateException("IsDevicePaired" + "(): MAC address not set yet");
            }
        }

        // Bonded devices can only be listed with the adapter on, so this may block for up to about
        // 10 s while it starts.
        doEnableBluetooth("IsDevicePaired");

        Set<BluetoothDevice> lstDevices = btAdapter.getBondedDevices();

        if (null != lstDevices && lstDevices.size() > 0) {
            for (BluetoothDevice device : lstDevices) {
                if (null == device) {
                    continue;
                }

                String sAddress = device.getAddress();

                // The match uses String.equals, so it is case-sensitive against the address string
                // that Android reports.
                if (!TextUtils.isEmpty(sAddress) && sMacAddress.equals(sAddress)) {
                    return true;
                }
            }
        }

        return false;
    }

    @ScriptAllowed
    public BluetoothSerialPort pairDevice() throws IOException, InterruptedException {
        if (TextUtils.isEmpty(sMacAddress)) {
            sMacAddress = getBluetoothPreferences(context).getString("address", null);

            if (TextUtils.isEmpty(sMacAddress)) {
                throw new IllegalStateException("PairDevice" + "(): MAC address not set yet");
            }
        }

        doEnableBluetooth("PairDevice");

        BluetoothDevice device = btAdapter.getRemoteDevice(sMacAddress);

        if (null == device) {
            throw new NullPointerException("PairDevice(): Cannot obtain BluetoothDevice for MAC address " + sMacAddress);
        }

        boolean bPaired = false;

        // On KitKat and later createBond is called directly; on older releases the same method is
        // looked up and invoked by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bPaired = device.createBond();
        } else {
            Method mCreateBond = WrapReflection.SafeGetMethod(BluetoothDevice.class, "createBond");

            if (null == mCreateBond) {
                throw new NullPointerException("PairDevice" + "(): Cannot obtain method BluetoothDevice.createBond()");
            }

            Object oResult = WrapReflection.UnsafeInvoke(device, mCreateBond);

            if (oResult instanceof Boolean) {
                bPaired = (Boolean) oResult;
            }
        }

        // A true result only means bonding has started; false, or a non-Boolean reflective result,
        // leaves bPaired false and raises this IOException.
        if (!bPaired) {
            throw new IOException("PairDevice(): Cannot pair device with MAC address " + sMacAddress);
        }

        return this;
    }

    @ScriptAllowed
    public boolean isEnabled() {
        // initBluetoothAdapter throws when the device has no adapter, so this call never quietly
        // returns false for that case.
        initBluetoothAdapter("IsEnabled");

        return btAdapter != null && btAdapter.isEnabled();
    }

    @ScriptAllowed
    public BluetoothSerialPort enable() throws InterruptedException {
        initBluetoothAdapter("Enable");

        doEnableBluetooth("Enable");

        return this;
    }

    @ScriptAllowed
    public BluetoothSerialPort disable() {
        initBluetoothAdapter("Disable");

        if (null != btAdapter) {
            btAdapter.disable();
        }

        return this;
    }

    @ScriptAllowed
    public boolean toggle() {
        initBluetoothAdapter("Toggle");

        if (btAdapter == null) {
            return false;
        }

        boolean bResult;

        // The return value reports the direction: true when it asked the adapter to turn off,
        // false when it asked it to turn on, and false with no change when there is no adapter.
        if (btAdapter.isEnabled()) {
            btAdapter.disable();
            bResult = true;
        } else {
            btAdapter.enable();
            bResult = false;
        }

        return bResult;
    }

    @ScriptAllowed
    public BluetoothSerialPort connect(Object... args) throws IOException, InterruptedException {
        String sMacAddressTemp = null;

        // The address argument is only read when exactly one argument is given; any other count
        // falls back to the stored address.
        if (null != args && 1 == args.length) {
            sMacAddressTemp = StringUtils.SafeToString(args[0]);
        }

        SharedPreferences prefs = getBluetoothPreferences(context);

        // Order of choice: a non-empty argument replaces the field, otherwise the current field,
        // otherwise the saved "address" preference.
        if (!TextUtils.isEmpty(sMacAddressTemp)) {
            sMacAddress = sMacAddressTemp;
        } else if (TextUtils.isEmpty(sMacAddress)) {
            sMacAddress = prefs.getString("address", null);
        }

        if (TextUtils.isEmpty(sMacAddress)) {
            throw new IllegalArgumentException("Connect" + "(): Empty MAC address");
        }

        isValidBluetoothMacAddress("Connect", sMacAddress);
        doEnableBluetooth("Connect");
        // Checks the system default adapter on its own, so connect fails early with a clear
        // message if the adapter went off after doEnableBluetooth.
        isBluetoothReady("Connect");

        // Discovery is stopped and awaited before connecting, since an active discovery slows or
        // disrupts RFCOMM connections; the first 300 ms pause gives the adapter time to react to
        // cancelDiscovery.
        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();

            Thread.sleep(300);

            while (btAdapter.isDiscovering()) {
                Thread.sleep(100);
            }
        }

        bluetoothDevice = btAdapter.getRemoteDevice(sMacAddress);
        // Uses the serial-port UUID constant and an insecure socket, which does not demand an
        // authenticated link key.
        bluetoothSocket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID_BLUETOOTH_SERIAL_PORT);

        try {
            bluetoothSocket.connect();
        } catch (Exception exc) {
            // Socket failures are wrapped in ConnectionException; the socket field still holds the
            // unconnected socket until disconnect is called.
            throw new ConnectionException("Connection with device " + sMacAddress + " has failed", exc);
        }

        Utils.DebugLog("XOneAndroidFramework", "Connect(): Connection to device " + sMacAddress + " completed successfully");

        try {
            is = bluetoothSocket.getInputStream();
            os = bluetoothSocket.getOutputStream();

            // Name and address are saved only after both streams are obtained, so a later connect,
            // isDevicePaired or pairDevice with no address reuses this device.
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("name", bluetoothDevice.getName());
            editor.putString("address", bluetoothDevice.getAddress());

            editor.commit();

            return this;
        } catch (Exception exc) {
            Utils.DebugLog("XOneAndroidFramework", "Connect" + "(): Cannot obtain input or output streams, disconnecting device");
            // Closing here releases the socket and clears every field before the original
            // exception goes back to the caller.
            disconnect();

            throw exc;
        }
    }

    @ScriptAllowed
    public BluetoothSerialPort setTimeout(Object... args) {
        Utils.CheckNullParameters("SetTimeout", args);
        Utils.CheckIncorrectParamCount("SetTimeout", args, 1);

        // A value that is not a number becomes -1; any value of 0 or less makes runSyncThread wait
        // with no limit.
        nTimeout = NumberUtils.SafeToLong(args[0], -1);

        return this;
    }

    @ScriptAllowed
    public BluetoothSerialPort selectBluetoothDevice() throws InterruptedException {
        doEnableBluetooth("SelectBluetoothDevice");
        isBluetoothReady("SelectBluetoothDevice");

        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();

            while (btAdapter.isDiscovering()) {
                Thread.sleep(100);
            }
        }

        // The activity starts and this returns at once; the method does not wait for the user to
        // choose a device.
        Intent intent = new Intent(context, BluetoothDeviceSelector.class);

        // The stored context is the application context, and Android requires NEW_TASK to start an
        // activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);

        return this;
    }

    @ScriptAllowed
    public NativeArray getDiscoverableBluetoothDevices() throws InterruptedException {
        // Blocks until discovery ends, then copies the found devices into an array because
        // NativeArray takes an Object array.
        doGetDiscoverableBluetoothDevices();

        BluetoothDeviceScript[] items = new BluetoothDeviceScript[lstFoundBluetoothDevices.size()];

        for (int i = 0; i < lstFoundBluetoothDevices.size(); i++) {
            items[i] = lstFoundBluetoothDevices.get(i);
        }

        return new NativeArray(items);
    }

    @ScriptAllowed
    public boolean write(Object... args) {
        boolean bResult = true;

        try {
            Utils.CheckNullParameters("Write", args);
            Utils.CheckIncorrectParamCount("Write", args, 1);
            isBluetoothReady("Write");

            Object oValue = args[0];

            // Strings are sent as bytes in the platform default charset through the write runnable
            // on the worker thread.
            if (oValue instanceof CharSequence) {
                String sData = StringUtils.SafeToString(oValue);
                SerialPortWriteRunnable runnable = new SerialPortWriteRunnable(os, sData.getBytes());

                runSyncThread(runnable, nTimeout);
            } else if (oValue instanceof NativeObject) {
                NativeObject jsObj = (NativeObject) oValue;
                // A NativeObject must carry a "data" byte buffer; "offset" defaults to 0 and
                // "endIndex" defaults to the buffer length, and both are passed on as offset and
                // length.
                byte[] data = RhinoUtils.SafeGetByteArray(jsObj, "data", null);

                if (null == data) {
                    throw new IllegalArgumentException("Write" + "(): Empty data buffer");
                }

                int nOffset = RhinoUtils.SafeGetInt(jsObj, "offset", 0);
                int nLen = RhinoUtils.SafeGetInt(jsObj, "endIndex", data.length);
                SerialPortWriteRunnable runnable = new SerialPortWriteRunnable(os, data, nOffset, nLen);

                runSyncThread(runnable, nTimeout);
            } else {
                throw new IllegalArgumentException("Write(): Unknown parameter type " + oValue.getClass().getName());
            }
        } catch (Exception exc) {
            disconnect();

            throw ExceptionUtils.throwUnchecked(exc);
        }

        // Only reached when the write finished without an exception, so the value is always true
        // here.
        return bResult;
    }

    @ScriptAllowed
    public String read(Object... args) {
        String sResult = null;

        try {
            // With no argument the buffer size defaults to 1, so a bare Read() asks the runnable
            // for a single byte's worth of data.
            int nBufferSize = Utils.SafeGetInteger(args, 0, 1);

            isBluetoothReady("Read");

            SerialPortReadRunnable runnable = new SerialPortReadRunnable(is, nBufferSize);

            runSyncThread(runnable, nTimeout);

            sResult = runnable.getResultString();
        } catch (Exception exc) {
            disconnect();

            throw ExceptionUtils.throwUnchecked(exc);
        }

        return sResult;
    }

    @ScriptAllowed
    public String readAll() {
        String sResult = null;

        try {
            isBluetoothReady("ReadAll");

            // A size of -1 asks the read runnable for everything it can read instead of a
            // fixed-size buffer.
            SerialPortReadRunnable runnable = new SerialPortReadRunnable(is, -1);

            runSyncThread(runnable, nTimeout);
            sResult = runnable.getResultString();
        } catch (Exception exc) {
            disconnect();
            
            throw ExceptionUtils.throwUnchecked(exc);
        }

        return sResult;
    }

    @ScriptAllowed
    public int getAvailableBytes() throws IOException {
        // Returns 0 rather than throwing when no stream is open, for example before connect or
        // after disconnect.
        return is == null ? 0 : is.available();
    }

    @ScriptAllowed
    public NativeInt8Array readBuffer(Object... args) {
        NativeInt8Array vResult = null;

        try {
            Utils.CheckNullParameters("ReadBuffer", args);
            Utils.CheckIncorrectParamCount("ReadBuffer", args, 1);

            // A non-numeric size becomes 0 before it is passed to the read runnable.
            int nBufferSize = NumberUtils.SafeToInt(args[0], 0);

            isBluetoothReady("ReadBuffer");

            SerialPortReadRunnable runnable = new SerialPortReadRunnable(is, nBufferSize);

            runSyncThread(runnable, nTimeout);

            byte[] buffer = runnable.getResultBuffer();

            // The raw bytes are converted to a Rhino Int8Array so scripts get signed byte values
            // rather than a decoded string.
            vResult = TypeConverter.toJavascript(buffer);
        } catch (Exception exc) {
            disconnect();

            throw ExceptionUtils.throwUnchecked(exc);
        }

        return vResult;
    }

    @ScriptAllowed
    public BluetoothSerialPort sleep(Object... args) throws InterruptedException {
        Utils.CheckNullParameters("Sleep", args);
        Utils.CheckIncorrectParamCount("Sleep", args, 1);

        // 100 ms is the fallback handed to SafeToLong when the argument is not a number; this
        // sleeps on the calling thread.
        Thread.sleep(NumberUtils.SafeToLong(args[0], 100));

        return this;
    }

    @ScriptAllowed
    public boolean isOpen() {
        // Only checks that connect left both streams set; it does not query the socket or the
        // remote device.
        return is != null && os != null;
    }

    @ScriptAllowed
    public BluetoothSerialPort disconnect() {
        // Streams are closed before the socket that owns them, and each reference is nulled so
        // isOpen turns false at once.
        Utils.closeSafely(is, os);
        is = null;
        os = null;

        Utils.closeSafely(bluetoothSocket);
        bluetoothSocket = null;

        lstFoundBluetoothDevices.clear();
        // The cached adapter and the address are dropped as well, so the next call fetches the
        // adapter again and connect falls back to the saved preference when no address is given.
        btAdapter = null;
        bluetoothDevice = null;
        sMacAddress = null;

        return this;
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (Method method : lstScriptAllowedMethods) {
            BaseFunctionJavaMethodWrapper mWrapper = new BaseFunctionJavaMethodWrapper(this, method);

            // Each property is named after the Java method, for example setMacAddress, not after
            // the capitalised names used in the type info table.
            ScriptableObject.putProperty(this, method.getName(), mWrapper);
        }
    }

    /**
     * Keys are the lowercased names that Invoke and GetTypeInfo look up; entries without AddParam
     * calls take no arguments.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstTemp = new Hashtable<>();

        XoneVBSTypeInfoHolder tempHolder = new XoneVBSTypeInfoHolder("SetMacAddress",
                RuntimeTypeInfoType.RTTI_FUNCTION);

        tempHolder.AddParam("macaddress", 1, false);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("IsDevicePaired", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("PairDevice", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("IsEnabled", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("Enable", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("Disable", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("Toggle", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("Connect", RuntimeTypeInfoType.RTTI_FUNCTION);
        tempHolder.AddParam("macaddress", 1, true);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("SetTimeout", RuntimeTypeInfoType.RTTI_FUNCTION);
        tempHolder.AddParam("timeout", 3, false);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);


        tempHolder = new XoneVBSTypeInfoHolder("SelectBluetoothDevice", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("GetDiscoverableBluetoothDevices",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("Write", RuntimeTypeInfoType.RTTI_FUNCTION);
        tempHolder.AddParam("data", 1, false);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("Read", RuntimeTypeInfoType.RTTI_FUNCTION);
        tempHolder.AddParam("readbuffersize", 3, false);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("ReadAll", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("GetAvailableBytes",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("Disconnect", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("Sleep", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        tempHolder = new XoneVBSTypeInfoHolder("IsOpen", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTemp.put(tempHolder.getName().toLowerCase(Locale.US), tempHolder);

        return lstTemp;
    }

    private XoneVBSVariable getDiscoverableBluetoothDevicesVbs() throws InterruptedException {
        doGetDiscoverableBluetoothDevices();

        // Reads the list filled during discovery; the same list is also used by
        // getDiscoverableBluetoothDevices and cleared by disconnect.
        return BluetoothSerialPort.toXOneVBScriptArray("GetDiscoverableBluetoothDevices", lstFoundBluetoothDevices);
    }

    private void doGetDiscoverableBluetoothDevices() throws InterruptedException {
        doEnableBluetooth("GetDiscoverableBluetoothDevices");
        isBluetoothReady("GetDiscoverableBluetoothDevices");

        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();

            while (btAdapter.isDiscovering()) {
                Thread.sleep(100);
            }
        }

        // Clearing before the receiver is registered means the list holds only devices reported by
        // this discovery run.
        lstFoundBluetoothDevices.clear();

        IntentFilter mIntentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        context.registerReceiver(bluetoothDeviceDiscoveryReceiver, mIntentFilter);

        // Found devices arrive through the registered receiver while the loop below waits, so this
        // thread is blocked for the whole discovery.
        btAdapter.startDiscovery();

        // The short pause before polling gives isDiscovering time to report true, so the loop does
        // not exit before discovery has begun.
        Thread.sleep(100);

        while (btAdapter.isDiscovering()) {
            Thread.sleep(100);
        }

        context.unregisterReceiver(bluetoothDeviceDiscoveryReceiver);
    }

    private static XoneVBSVariable toXOneVBScriptArray(String name, List<?> list) {
        int[] dimensions = new int[]{list.size()};
        // The dimensions array first sizes the VBScript array and is then reused as the index of
        // each element being assigned.
        XoneVBSVariable vbsArray = new XoneVBSVariable(name + ".result", dimensions, null);
        int i = 0;

        for (Object item : list) {
            try {
                dimensions[0] = i;

                // A failed assignment is printed and skipped, but i still advances, so later items
                // keep their positions from the list.
                vbsArray.GetEvaluator(dimensions).AssignValue(item);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            i++;
        }

        return vbsArray;
    }

    private void isValidBluetoothMacAddress(String methodName, String sValue) {
        if (!BluetoothAdapter.checkBluetoothAddress(sValue)) {
            throw new IllegalArgumentException(methodName + "(): Invalid MAC address");
        }
    }

    /**
     * Static and based on the system default adapter rather than the cached field, so it reflects
     * the adapter's current state even if btAdapter is null.
     */
    private static void isBluetoothReady(String methodName) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (null == btAdapter) {
            throw new UnsupportedOperationException(methodName + "(): Bluetooth adapter not found!");
        }

        if (!btAdapter.isEnabled()) {
            throw new IllegalStateException(methodName + "(): Bluetooth adapter is not enabled!");
        }
    }

    private void doEnableBluetooth(String methodName) throws InterruptedException {
        initBluetoothAdapter(methodName);

        if (btAdapter.isEnabled()) {
            return;
        }

        int nWaitMs = 100;

        // The state is reset before the receiver is registered, so a STATE_ON left by an earlier
        // call cannot end the wait below too soon.
        nBluetoothState = 0;

        IntentFilter mIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        // The receiver is registered before enable() so the state-change broadcast cannot arrive
        // before anything is listening.
        context.registerReceiver(bluetoothStateReceiver, mIntentFilter);

        // Every exit from this method, whether success, refusal or timeout, unregisters the
        // receiver to avoid a second registration on the next call.
        if (!btAdapter.enable()) {
            context.unregisterReceiver(bluetoothStateReceiver);
            throw new IllegalStateException(methodName + "(): Error, unable to activate bluetooth adapter!");
        }

        // 100 checks spaced 100 ms apart give the adapter about 10 s to report STATE_ON through
        // setBluetoothState.
        for (int nSec = 0; nSec < 100; nSec++) {
            if (nBluetoothState == BluetoothAdapter.STATE_ON) {
                context.unregisterReceiver(bluetoothStateReceiver);
                return;
            }

            Thread.sleep(nWaitMs);
        }

        context.unregisterReceiver(bluetoothStateReceiver);

        throw new IllegalStateException(methodName + "(): Error, cannot enable bluetooth adapter");
    }

    private void initBluetoothAdapter(String methodName) {
        // The adapter is fetched once and cached until disconnect clears it; off the UI thread the
        // lookup is posted to the UI thread and this call waits for it.
        if (btAdapter == null) {
            if (Utils.isUiThread()) {
                btAdapter = BluetoothAdapter.getDefaultAdapter();
            } else {
                GetBluetoothAdapterRunnable mRunnable = new GetBluetoothAdapterRunnable();

                btAdapter = Utils.runOnUiThreadAndWait(mRunnable);
            }
        }

        if (null == btAdapter) {
            throw new UnsupportedOperationException(methodName + "(): Error, bluetooth adapter not found!");
        }
    }

    /**
     * Runs the stream operation on its own thread and waits in 100 ms steps. With nTimeout 250 it
     * sleeps at 0, 100 and 200, so it gives up after about 300 ms. On timeout the worker is
     * interrupted and an IOException is thrown.
     */
    private void runSyncThread(RunnableWithException<Void> runnable, long nTimeout) {
        StateRunnable stateRunnable = new StateRunnable<>(runnable);
        Thread thread = new Thread(stateRunnable);

        thread.start();

        if (nTimeout <= 0) {
            while (thread.isAlive()) {
                // With no timeout the caller is held until the worker ends on its own, checking
                // every 100 ms.
                sleepMilliseconds(100);
            }
        } else {
            for (int nWait = 0; thread.isAlive() && nWait < nTimeout; nWait += 100) {
                sleepMilliseconds(100);
            }

            if (thread.isAlive()) {
                thread.interrupt();
                throw ExceptionUtils.throwUnchecked(new IOException("Operation timed out after " + nTimeout + " ms"));
            }
        }

        // The worker's exception, captured by StateRunnable, is rethrown on the calling thread as
        // unchecked so each caller's catch can disconnect.
        Exception exc = stateRunnable.getException();

        if (exc != null) {
            throw ExceptionUtils.throwUnchecked(exc);
        }
    }

    /**
     * An interrupt during the sleep is printed and dropped, so the waiting loops in runSyncThread
     * keep going.
     */
    private static void sleepMilliseconds(long nMilliseconds) {
        try {
            TimeUnit.MILLISECONDS.sleep(nMilliseconds);
        } catch (InterruptedException exc) {
            exc.printStackTrace();
        }
    }

    public IXoneApp getAppData() {
        return appData;
    }

    /**
     * Adds to the list that doGetDiscoverableBluetoothDevices clears at its start; the discovery
     * receiver is built with this instance.
     */
    public void addBluetoothDevice(BluetoothDeviceScript device) {
        lstFoundBluetoothDevices.add(device);
    }

    /**
     * Written from outside and polled by doEnableBluetooth, which waits for
     * BluetoothAdapter.STATE_ON.
     */
    public void setBluetoothState(int nBluetoothState) {
        this.nBluetoothState = nBluetoothState;
    }

    /**
     * Holds the "name" and "address" keys that connect writes and that connect, isDevicePaired and
     * pairDevice read back.
     */
    public static SharedPreferences getBluetoothPreferences(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("BluetoothSerialPort", Context.MODE_PRIVATE);
    }

    /**
     * The Serial Port Profile service UUID, used by connect to open the RFCOMM socket.
     */
    public static final UUID UUID_BLUETOOTH_SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private static final String TAG = "BluetoothSerialPort";
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(BluetoothSerialPort.class,
            ScriptAllowed.class);

    private final Context context;

    private final IXoneApp appData;

    private final ArrayList<BluetoothDeviceScript> lstFoundBluetoothDevices = new ArrayList<>();
    private final BluetoothStateReceiver bluetoothStateReceiver = new BluetoothStateReceiver(this);
    private final BluetoothDeviceDiscoveryReceiver bluetoothDeviceDiscoveryReceiver = new BluetoothDeviceDiscoveryReceiver(this);
    /**
     * 0 means no state received yet; doEnableBluetooth resets it to 0 before every enable attempt.
     */
    private int nBluetoothState = 0;

    private BluetoothAdapter btAdapter;
    private String sMacAddress;
    private BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket;
    /**
     * The two streams are non-null only between a connect that obtained them and the next
     * disconnect, which is exactly what isOpen reports.
     */
    private InputStream is;
    private OutputStream os;
    /**
     * -1 means no limit; stream operations wait for the worker thread until setTimeout gives a
     * positive value.
     */
    private long nTimeout = -1;
}
