/*
 * Scans for Bluetooth LE beacons and connects to one by MAC address, pairs with it, and reads its
 * temperature, humidity, TX power, accelerometer and RSSI values for JavaScript callbacks. Scripts
 * call the @ScriptAllowed methods, which are installed as properties on each instance, and the
 * platform drives the object through the GATT, scan and GPS-status callbacks it implements. After
 * connect, a successful connection starts service discovery, the characteristics are cached from
 * the primary service, and pairing writes characteristic B and then A. Finishing A fires
 * onConnected and queues a read task on a single-thread executor. Each read is chained through the
 * callbacks (sensor switch, sensor, TX power, accelerometer, RSSI) so one GATT request is pending
 * at a time, and the RSSI callback hands a snapshot of the cached values to onValueRead with the
 * script's captured self installed.
 */
package com.pelvera.android.script.runtimeobjects;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.ble.ConnectGattRunnable;
import com.pelvera.android.script.ble.DisconnectGattRunnable;
import com.pelvera.android.script.callables.BeaconyManagerReadValueCallable;
import com.pelvera.android.script.other.BeaconyTools;
import com.pelvera.android.script.receivers.BeaconyBluetoothStateReceiver;
import com.pelvera.android.script.runnables.AddGpsStatusListener;
import com.pelvera.android.script.threads.BeaconyManagerThreadFactory;
import com.pelvera.android.script.threads.TimeoutCheckerThread;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.BluetoothGattCallbackInterface;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.ScanCallbackInterface;
import com.pelvera.interfaces.ScanCallbackWrapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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

/**
 * XOne BeaconyManager runtime object
 */

@ScriptAllowed
@SuppressWarnings("unused")
public class BeaconyManager extends BaseFunction
        implements
        IRuntimeObject,
        BluetoothGattCallbackInterface,
        ScanCallbackInterface,
        GpsStatus.Listener {

    private static final String TAG = "BeaconyManager";
    /**
     * Computed once when the class loads, by reflection; addJavascriptFunctions turns each entry
     * into a script-callable property on every instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(BeaconyManager.class, ScriptAllowed.class);
    /**
     * MAC addresses already forwarded to onScanResults during the current scan. startDeviceScan
     * and stopDeviceScan both clear it, so a device is reported once per scan unless
     * bAddExtendedScanData is set.
     */
    private final ArrayList<String> lstAlreadyScanned;
    /**
     * Set from the addExtendedScanData scan option. When true, the de-duplication list is bypassed
     * and every scan result reaches the script, including repeats from the same device.
     */
    private boolean bAddExtendedScanData;

    /**
     * Always the application context, taken in the constructor, so this object never holds an
     * activity.
     */
    private final Context context;
    private final IXoneApp appData;
    /**
     * Last newState from onConnectionStateChange, stored even when the status reported a failure;
     * toString is the only reader.
     */
    private int nConnectionState;
    /**
     * Cached readings filled in by the characteristic and RSSI callbacks, and by scan results for
     * the target MAC. getResultObject copies them for the script, and a value that was never read
     * stays 0.
     */
    private int nLastRssiRead;
    private float nTemperature;
    private int nHumidity;
    private int nTxPower;
    private int nBatteryLevel;
    private int nAccelerometerX;
    private int nAccelerometerY;
    private int nAccelerometerZ;
    /**
     * Target device address. connect stores it uppercased, while setMacAddress stores it as given.
     * Scan results and the RSSI callback compare it case-sensitively against the device address.
     */
    private String sMacAddress;
    /**
     * Script "self" captured when a script method was last called. invokeCallback installs it as
     * the global self while a callback runs, so callbacks raised on Bluetooth threads see the
     * caller's object.
     */
    private IXoneObject selfObject;
    /**
     * Open GATT connection, assigned both by connect and on STATE_CONNECTED and cleared by
     * nullifyBleObjects. A null value means "not connected" to every read and write method.
     */
    private BluetoothGatt btGatt;
    /**
     * Single-thread executor for read tasks, created lazily. A null or shut-down executor means no
     * read cycle is active.
     */
    private ExecutorService executorInstance;
    /**
     * Adapter-state receiver currently registered, or null when none is.
     */
    private BeaconyBluetoothStateReceiver receiverBluetooth;

    /**
     * Cached by getNeededBleObjects after service discovery. Any of these is null when the
     * device's primary service lacks that characteristic, and every method that uses one checks
     * for null first.
     */
    private BluetoothGattCharacteristic pairCharacteristicA;
    private BluetoothGattCharacteristic pairCharacteristicB;
    private BluetoothGattCharacteristic advertisingModeCharacteristic;
    private BluetoothGattCharacteristic sensorSwitchCharacteristic;
    private BluetoothGattCharacteristic sensorCharacteristic;
    private BluetoothGattCharacteristic accelerometerSwitchCharacteristic;
    private BluetoothGattCharacteristic accelerometerCharacteristic;
    private BluetoothGattCharacteristic deviceNameCharacteristic;
    private BluetoothGattCharacteristic txPowerCharacteristic;
    /**
     * One wrapper serves for the whole life of the object, so stopScan gets the same callback
     * instance that startScan registered; the scanner uses that instance to find which scan to
     * stop.
     */
    private final ScanCallbackWrapper scanCallbackWrapper;
    /**
     * Null on a device without a Bluetooth adapter. doBluetoothExistsCheck turns that into an
     * exception for scanning and connecting.
     */
    private final BluetoothAdapter btAdapter;

    /**
     * Script callbacks taken from the option objects of connect and startDeviceScan. Each is
     * checked for null before use, either here or in invokeCallback, so a missing optional
     * callback is simply skipped.
     */
    private Function jsOnConnected;
    private Function jsOnDisconnected;
    private Function jsOnConnectFailed;
    private Function jsOnValueRead;
    Function jsOnValueReadError;
    Function jsOnBluetoothStateChange;
    private Function jsOnScanFailed;
    private Function jsOnScanResults;
    Function jsOnLocationStateChange;
    
    /**
     * Milliseconds handed to each read task and to its timeout checker. connect sets it, with a
     * default of 60000 when the option is absent.
     */
    long nUpdateInterval;

    public BeaconyManager(Context context, IXoneApp appData) {
        this.context = context.getApplicationContext();
        this.appData = appData;
        btAdapter = Utils.getNewBluetoothAdapterSafe(this.context);
        scanCallbackWrapper = new ScanCallbackWrapper(this);
        lstAlreadyScanned = new ArrayList<>();
        // Registers every @ScriptAllowed method as a property of this instance so scripts can call
        // them by name.
        addJavascriptFunctions();
    }

    /**
     * Calling this object as a function from script returns a fresh manager that shares only the
     * context and app data. Connection, scan and callback state are not carried over.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new BeaconyManager(context, appData);
    }

    @Override
    public Object GetPropertyManager(String propertyName, Object[] aAttrib) throws XoneScriptException {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String typeName) {
        return null;
    }

    /**
     * Only the JavaScript path is supported; the name-based invoke used by the VBScript runtime
     * always throws.
     */
    @Override
    public Object Invoke(String sMethodName, int nLambdaID, Object[] aParams) throws Exception {
        throw new UnsupportedOperationException("Not available on VBScript");
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * The PHY, notification, descriptor, reliable-write and MTU callbacks only log; they change no
     * state and trigger nothing.
     */
    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        logBleCallback("onPhyUpdate", gatt, status);
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        logBleCallback("onPhyRead", gatt, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        logBleConnectionCallback(gatt, status, newState);

        // Stored before the status check so toString shows the reported state even when the
        // transition failed.
        nConnectionState = newState;
        
        // On success the new state decides the action: connected starts discovery, disconnected
        // stops the read cycle. Exceptions are routed to handleError because nothing can throw
        // back into the Bluetooth callback thread usefully.
        if (BluetoothGatt.GATT_SUCCESS == status) {
            try {
                onConnectionStateChangeSuccess(gatt, status, newState);
            } catch (Exception e) {
                handleError(e);
            }
            return;
        }
        
        // The statuses named in the trailing comments, plus GATT_FAILURE, get the same handling as
        // success. Any other non-success status is only logged and leaves the read cycle and
        // callbacks untouched.
        switch (status) {
            case 8: // GATT CONN TIMEOUT
            case 34: // GATT CONN LMP TIMEOUT
            case 19: // GATT CONN TERMINATE PEER USER
            case 133: // GATT ERROR
            case BluetoothGatt.GATT_FAILURE:
                try {
                    onConnectionStateChangeFailure(gatt, status, newState);
                } catch (Exception e) {
                    handleError(e);
                }
                break;

            default:
                break;
        }
    }
    
    /**
     * Discovery is started from onConnectionStateChangeSuccess. The status is not inspected here;
     * the characteristics are looked up in whatever services the GATT object holds.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        logServiceDiscoveryCallback(gatt, status);
        
        try {
            if (gatt == null) {
                invokeCallback(jsOnConnectFailed, "Empty btGatt device");
                return;
            }

            // Throws when neither primary service UUID is present. That error ends in handleError
            // rather than in onConnectFailed.
            getNeededBleObjects(gatt);
            
            // Pairing is the last setup step; onConnected fires only after both pair writes
            // complete.
            doDevicePair(gatt);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Reads form a chain: a sensor read requests TX power, TX power requests the accelerometer,
     * and the accelerometer read requests RSSI. One request is outstanding at a time, and the
     * chain ends in onReadRemoteRssi.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        logBleCharacteristicCallback("onCharacteristicRead", gatt, characteristic, status);
        
        if (characteristic == null) {
            return;
        }
        
        try {
            // Upper-cased with a fixed locale so the switch matches the uppercase literal UUID
            // strings whatever the device language.
            String sCharacteristicUuid = characteristic.getUuid().toString().toUpperCase(Locale.US);

            switch (sCharacteristicUuid) {
                // The advertising mode is only logged here; nothing is cached and no further read
                // is chained.
                case "0000FFFF-0000-1000-8000-00805F9B34FB": {
                    log("Advertising mode characteristic read");

                    byte[] byValue = characteristic.getValue();
                    
                    if (byValue == null || byValue.length <= 0) {
                        log("Empty value for mode");
                        break;
                    }
                    
                    if (Arrays.equals(byValue, BeaconyTools.IBEACON_MODE)) {
                        log("iBeacon mode");
                    } else if (Arrays.equals(byValue, BeaconyTools.EDDYSTONE_UID_MODE)) {
                        log("Eddystone UID mode");
                    } else if (Arrays.equals(byValue, BeaconyTools.EDDYSTONE_URL_MODE)) {
                        log("Eddystone URL mode");
                    } else if (Arrays.equals(byValue, BeaconyTools.EDDYSTONE_TLM_MODE)) {
                        log("Eddystone TLM mode");
                    } else {
                        log("Unknown BLE advertising mode: " + Utils.toJavaHexArrayInitializer(byValue));
                    }

                    break;
                }

                case "0000FF94-0000-1000-8000-00805F9B34FB": {
                    log("Accelerometer characteristic value read");
                    // Three 16-bit values at byte offsets 0, 2 and 4. The RSSI read that follows
                    // is the last link of the chain.
                    nAccelerometerX = BeaconyTools.getUnsignedInt16Value(characteristic, 0, 0);
                    nAccelerometerY = BeaconyTools.getUnsignedInt16Value(characteristic, 2, 0);
                    nAccelerometerZ = BeaconyTools.getUnsignedInt16Value(characteristic, 4, 0);
                    readRemoteRssiInternal();
                    break;
                }

                case "0000FF92-0000-1000-8000-00805F9B34FB": {
                    log("Sensor characteristic value read");

                    // Byte 0 holds the whole part of the temperature, byte 1 the humidity and byte
                    // 2 the fractional digits.
                    int nTemperatureInteger = BeaconyTools.getUnsignedIntValue(characteristic, 0, 0);
                    nHumidity = BeaconyTools.getUnsignedIntValue(characteristic, 1, 0);
                    int nTemperatureDecimal = BeaconyTools.getUnsignedIntValue(characteristic, 2, 0);
                    
                    // The temperature is built as text and parsed: a whole part of 23 and a
                    // fraction of 4 give "23.4", so 23.4f.
                    String sDecimal = nTemperatureInteger + "." + nTemperatureDecimal;
                    nTemperature = Float.parseFloat(sDecimal);
                    
                    // Continues the chain. The TX power result arrives in this same callback under
                    // its own UUID.
                    readTxPowerInternal();
                    break;
                }

                case "0000FF86-0000-1000-8000-00805F9B34FB": {
                    log("TX power characteristic value read");
                    // One byte at offset 0, widened to int.
                    nTxPower = BeaconyTools.getByteValue(characteristic, 0, (byte) 0);
                    readAccelerometerInternal();
                    break;
                }

                default: {
                    log("Unknown characteristic read: " + sCharacteristicUuid);
                    break;
                }
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Writes also drive sequences. The pair B write triggers the pair A write, and the pair A
     * write completes pairing. A switch write is followed by the matching value read when the
     * switch now reads as on.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        logBleCharacteristicCallback("onCharacteristicWrite", gatt, characteristic, status);
        
        if (characteristic == null) {
            return;
        }
        
        try {
            String sCharacteristicUuid = characteristic.getUuid().toString().toUpperCase(Locale.US);

            switch (sCharacteristicUuid) {
                case "0000FF8B-0000-1000-8000-00805F9B34FB": {
                    log("Pairing device, second step, characteristic B written, now writing characteristic A");
                    // The value for A was set in doDevicePair, so only the write request is needed
                    // here.
                    gatt.writeCharacteristic(pairCharacteristicA);
                    break;
                }

                case "0000FF8A-0000-1000-8000-00805F9B34FB": {
                    log("Pairing done. Invoking onConnected callback");

                    // onConnected runs before the first read task is queued, so the script sees
                    // the connection before any onValueRead.
                    invokeCallback(jsOnConnected);
                    postNewReadValueTask();
                    break;
                }

                case "0000FFFF-0000-1000-8000-00805F9B34FB": {
                    log("Advertising mode characteristic written");
                    byte[] byValue = characteristic.getValue();

                    if (byValue == null || byValue.length <= 0) {
                        log("Empty value for mode");
                        break;
                    }

                    if (Arrays.equals(byValue, BeaconyTools.IBEACON_MODE)) {
                        log("iBeacon mode has been set");
                    } else if (Arrays.equals(byValue, BeaconyTools.EDDYSTONE_UID_MODE)) {
                        log("Eddystone UID mode has been set");
                    } else if (Arrays.equals(byValue, BeaconyTools.EDDYSTONE_URL_MODE)) {
                        log("Eddystone URL mode has been set");
                    } else if (Arrays.equals(byValue, BeaconyTools.EDDYSTONE_TLM_MODE)) {
                        log("Eddystone TLM mode has been set");
                    } else {
                        log("Unknown BLE advertising mode has been set: " + Utils.toJavaHexArrayInitializer(byValue));
                    }

                    break;
                }

                case "0000FF91-0000-1000-8000-00805F9B34FB": {
                    log("Sensor switch characteristic written");

                    // Checks the cached value of the switch characteristic, which holds what
                    // readSensorInternal just wrote. If the switch is not on, the chain stops here
                    // and no value callback fires.
                    if (isSensorSwitchOn()) {
                        log("Sensor switch is ON. Reading values");
                        gatt.readCharacteristic(sensorCharacteristic);
                    } else {
                        log("Sensor switch is OFF. Not reading values");
                    }

                    break;
                }

                case "0000FF93-0000-1000-8000-00805F9B34FB": {
                    log("Accelerometer switch characteristic written");
                    // Same rule as the sensor switch. The accelerometer read then continues the
                    // chain into the RSSI read.
                    if (isAccelerometerSwitchOn()) {
                        log("Accelerometer switch is ON. Reading values");
                        gatt.readCharacteristic(accelerometerCharacteristic);
                    } else {
                        log("Accelerometer switch is OFF. Not reading values");
                    }
                    break;
                }

                // The name written by setDeviceName is only logged on completion; the script gets
                // no callback.
                case "0000FF88-0000-1000-8000-00805F9B34FB": {
                    log("Device name characteristic written");
                    break;
                }

                default: {
                    log("Unknown characteristic written: " + sCharacteristicUuid);
                    break;
                }
            }
        } catch (Exception e) {
            handleError(e);
        }
    }
    
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        logBleCharacteristicCallback("onCharacteristicChanged", gatt, characteristic);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        logBleDescriptorCallback("onDescriptorRead", gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        logBleDescriptorCallback("onDescriptorWrite", gatt, descriptor, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        logBleCallback("onReliableWriteCompleted", gatt, status);
    }
    
    /**
     * Last link of the read chain. Only here does the script receive the collected values.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        logBleCallback("onReadRemoteRssi", gatt, status);

        // A failed RSSI read ends the chain silently, with no onValueRead and no error callback.
        if (BluetoothGatt.GATT_SUCCESS != status) {
            return;
        }

        try {
            BluetoothDevice btRemoteDevice = gatt.getDevice();

            if (btRemoteDevice == null) {
                return;
            }

            String sgattMac = btRemoteDevice.getAddress();

            if (TextUtils.isEmpty(sgattMac)) {
                return;
            }
            if (TextUtils.isEmpty(sMacAddress)) {
                return;
            }

            // Only readings for the device set by connect or setMacAddress are reported.
            // TextUtils.equals compares exactly, including case.
            if (!TextUtils.equals(sgattMac, sMacAddress)) {
                return;
            }
            
            nLastRssiRead = rssi;
            // Sends the whole cached snapshot, so fields whose read was skipped carry their
            // previous or zero values.
            invokeCallback(jsOnValueRead, getResultObject());
        } catch (Exception e) {
            handleError(e);
        }
    }
    
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        logBleCallback("onMtuChanged", gatt, status);
    }
    
    /**
     * Each result becomes a BleScanResultScript for the script. Results for the target MAC also
     * refresh the cached RSSI and battery level.
     */
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        StringBuilder builder = new StringBuilder();
        builder.append("onScanResult(), nCallbackType: ");

        if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
            builder.append("CALLBACK_TYPE_ALL_MATCHES");
        } else if (callbackType == ScanSettings.CALLBACK_TYPE_FIRST_MATCH) {
            builder.append("CALLBACK_TYPE_FIRST_MATCH");
        } else if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
            builder.append("CALLBACK_TYPE_MATCH_LOST");
        } else {
            builder.append(callbackType);
        }

        // A null result is logged and dropped without calling the script.
        if (result == null) {
            builder.append("\nNo results");
            log(builder);
            return;
        }

        String sMac = result.getDevice().getAddress();
        builder.append("\nFound: ").append(sMac);
        
        BleScanResultScript script = new BleScanResultScript(appData, result);
        log(builder);
        
        try {
            int nRssi = result.getRssi();

            // Runs before the de-duplication check, so repeat advertisements from the target keep
            // RSSI and battery current even when they are not forwarded.
            if (TextUtils.equals(sMac, sMacAddress)) {
                nLastRssiRead = nRssi;
                nBatteryLevel = BeaconyTools.getBatteryLevelFromScanRecordData(result);
                log("RSSI: " + nRssi + " Battery level: " + nBatteryLevel);
            }

            // With addExtendedScanData false, the first result from a MAC adds it to the list and
            // calls onScanResults; a second result from the same MAC returns here.
            if (!bAddExtendedScanData) {
                if (lstAlreadyScanned.contains(sMac)) {
                    return;
                }
                lstAlreadyScanned.add(sMac);
            }

            invokeCallback(jsOnScanResults, script);
        } catch (Exception e) {
            handleError(e);
        }
    }
    
    /**
     * Each batch entry goes through the same de-duplication as a single result, then the survivors
     * are delivered one callback per result.
     */
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        StringBuilder builder = new StringBuilder();
        builder.append("onBatchScanResults()");

        if (results == null || results.size() <= 0) {
            builder.append("\nNo results");
            log(builder);
            return;
        }

        ArrayList<BleScanResultScript> lstScanResult = new ArrayList<>();
        
        for (int i = 0; i < results.size(); i++) {
            ScanResult result = results.get(i);

            String sMac = result.getDevice().getAddress();
            builder.append("\nFound: ").append(sMac);
            
            // Unlike onScanResult, de-duplication comes before the target-MAC check, so a repeated
            // batch entry for the target does not update the cached RSSI or battery level.
            if (!bAddExtendedScanData) {
                if (lstAlreadyScanned.contains(sMac)) {
                    continue;
                }
                lstAlreadyScanned.add(sMac);
            }

            lstScanResult.add(new BleScanResultScript(appData, result));

            if (TextUtils.equals(sMac, sMacAddress)) {
                nLastRssiRead = result.getRssi();
                nBatteryLevel = BeaconyTools.getBatteryLevelFromScanRecordData(result);
            }
        }

        log(builder);

        // When every entry was a duplicate, no callback is made.
        if (lstScanResult.size() <= 0) {
            return;
        }
        
        // An exception from any one callback stops delivery of the rest of the batch.
        try {
            for (BleScanResultScript result: lstScanResult) {
                invokeCallback(jsOnScanResults, result);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }
    
    @Override
    public void onScanFailed(int errorCode) {
        // Codes outside the four named scan errors are passed to the script with the text
        // "Unknown".
        String sFailedMessage = getScanFailedMessage(errorCode);
        log("onScanFailed(), error code " + errorCode + " " + sFailedMessage);

        try {
            invokeCallback(jsOnScanFailed, errorCode, sFailedMessage);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Only start and stop events reach the script, as "on" and "off"; fixes and satellite updates
     * are ignored. Events arrive only after registerLocationCheckerListener has added this
     * listener.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED: {
                invokeOnLocationStatusChange("on");
                break;
            }

            case GpsStatus.GPS_EVENT_STOPPED: {
                invokeOnLocationStatusChange("off");
                break;
            }

            case GpsStatus.GPS_EVENT_FIRST_FIX: // break intentionally omitted
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: // break intentionally omitted
            default: {
                break;
            }
        }
    }

    @ScriptAllowed
    @Override
    public String toString() {
        // Exposed to scripts. The sensor fields are appended only when non-zero, so a real reading
        // of 0 is left out.
        StringBuilder builder = new StringBuilder();
        builder.append("BeaconyManager script object.");

        if (!TextUtils.isEmpty(sMacAddress)) {
            builder.append("\nMAC address: ").append(sMacAddress);
        }

        builder.append("\nConnection state: ").append(getConnectionStateText(nConnectionState));

        if (btGatt != null) {
            builder.append("\nGATT object exists");
        }

        if (selfObject != null) {
            builder.append("\nSelf: ").append(selfObject.toString());
        }
        
        if (nTemperature != 0f) {
            builder.append("\nTemperature: ").append(nTemperature).append('\u00ba');
        }

        if (nHumidity != 0) {
            builder.append("\nHumidity: ").append(nHumidity).append('%');
        }
        
        if (nTxPower != 0) {
            builder.append("\nTX power: ").append(nTxPower);
        }
        
        return builder.toString();
    }
    
    /**
     * Each method is wrapped so a script call reaches this instance; the empty-list check only
     * skips the loop.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }
        
        for (Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
        }
    }
    
    /**
     * Two-part enable: the local notification flag via setCharacteristicNotification, then the
     * remote side by writing ENABLE_NOTIFICATION_VALUE to the descriptor
     * BeaconyTools.ENABLE_NOTIFICATIONS. Both results are only logged; a failure does not throw.
     */
    private void enableNotifications(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic, String sCharacteristicName) {
        if (btGatt.setCharacteristicNotification(characteristic, true)) {
            log("Notifications enabled locally for characteristic " + sCharacteristicName);
        } else {
            log("Error enabling notifications locally for characteristic " + sCharacteristicName);
        }

        BluetoothGattDescriptor enableNotificationsDescriptor = characteristic.getDescriptor(BeaconyTools.ENABLE_NOTIFICATIONS);

        enableNotificationsDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        if (btGatt.writeDescriptor(enableNotificationsDescriptor)) {
            log("Notifications enabled in remote BLE device for characteristic " + sCharacteristicName);
        } else {
            log("Cannot enable notifications in remote BLE device for characteristic " + sCharacteristicName);
        }
    }

    /**
     * Blocks the calling thread until the adapter is on. Checks run in order: adapter present,
     * already enabled (returns at once), API level, Bluetooth and BLE features, then enable().
     */
    private void enableBluetooth(String sMethod) throws InterruptedException {
        doBluetoothExistsCheck();
        
        if (btAdapter.isEnabled()) {
            return;
        }
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException(sMethod + "(): Not available on API levels lower than " + Build.VERSION_CODES.LOLLIPOP);
        }
        
        PackageManager packageManager = getPackageManager();

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            throw new UnsupportedOperationException(sMethod + "(): This device does not support Bluetooth");
        }
        
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new UnsupportedOperationException(sMethod + "(): This device does not support Bluetooth Low Energy");
        }
        
        if (!btAdapter.enable()) {
            throw new IllegalStateException(sMethod + "(): Cannot enable bluetooth adapter");
        }

        // enable() only starts the switch-on. The loop polls every 250 ms and requests again until
        // isEnabled() is true; otherwise it ends only by interruption, which propagates as
        // InterruptedException.
        while (!btAdapter.isEnabled()) {
            //noinspection BusyWait
            Thread.sleep(250L);
            btAdapter.enable();
        }
    }
    
    private void doBluetoothExistsCheck() {
        if (null == btAdapter) {
            throw new IllegalStateException("Bluetooth adapter not found");
        }
    }

    /**
     * Tries the main primary service UUID and then an alternative one. Characteristics missing
     * from the service found are stored as null.
     */
    private void getNeededBleObjects(BluetoothGatt btGatt) {
        BluetoothGattService primaryService = btGatt.getService(BeaconyTools.PRIMARY_SERVICE);

        if (primaryService == null) {
            primaryService = btGatt.getService(BeaconyTools.PRIMARY_SERVICE_ALTERNATIVE);
        }

        if (primaryService == null) {
            throw new IllegalStateException("Cannot find primary service on BLE device");
        }

        pairCharacteristicA = primaryService.getCharacteristic(BeaconyTools.PAIR_CHARACTERISTIC_A);
        pairCharacteristicB = primaryService.getCharacteristic(BeaconyTools.PAIR_CHARACTERISTIC_B);

        advertisingModeCharacteristic = primaryService.getCharacteristic(BeaconyTools.ADVERTISING_MODE_CHARACTERISTIC);
        sensorSwitchCharacteristic = primaryService.getCharacteristic(BeaconyTools.SENSOR_SWITCH_CHARACTERISTIC);
        sensorCharacteristic = primaryService.getCharacteristic(BeaconyTools.SENSOR_CHARACTERISTIC);
        accelerometerSwitchCharacteristic = primaryService.getCharacteristic(BeaconyTools.ACCELEROMETER_SWITCH_CHARACTERISTIC);
        accelerometerCharacteristic = primaryService.getCharacteristic(BeaconyTools.ACCELEROMETER_CHARACTERISTIC);
        deviceNameCharacteristic = primaryService.getCharacteristic(BeaconyTools.DEVICE_NAME_CHARACTERISTIC);
        txPowerCharacteristic = primaryService.getCharacteristic(BeaconyTools.TX_POWER_CHARACTERISTIC);
    }
    
    private void doDevicePair(BluetoothGatt btGatt) {
        // A missing pair characteristic is reported through onConnectFailed, since pairing cannot
        // proceed without both.
        if (pairCharacteristicA == null) {
            String sMsg = "Error, cannot obtain pair characteristic A";
            log(sMsg);
            invokeCallback(jsOnConnectFailed, sMsg);
            return;
        }

        if (pairCharacteristicB == null) {
            String sMsg = "Error, cannot obtain pair characteristic B";
            log(sMsg);
            invokeCallback(jsOnConnectFailed, sMsg);
            return;
        }

        // Both values are set before any write, so A is ready when the B write callback sends it.
        pairCharacteristicA.setValue(BeaconyTools.PAIR_CHARACTERISTIC_A_NEEDED_VALUE);
        pairCharacteristicB.setValue(BeaconyTools.PAIR_CHARACTERISTIC_B_NEEDED_VALUE);

        log("Pairing device, first step, write characteristic B");
        // Only B is written here. A follows from onCharacteristicWrite once B completes, keeping
        // one GATT write outstanding.
        btGatt.writeCharacteristic(pairCharacteristicB);
    }
    
    /**
     * Public and static so helper classes can log under the same tag; null or empty text is
     * skipped.
     */
    public static void log(CharSequence s) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        
        Utils.DebugLog(TAG, s);
    }

    /**
     * Formats the callback name, a readable status and the device MAC; getMacAddress yields an
     * empty string when the device is unknown.
     */
    private static void logBleCallback(String sMethodName, BluetoothGatt btGatt, int nOperationStatus) {
        StringBuilder builder = new StringBuilder();
        builder.append(sMethodName).append("()");
        builder.append(" Operation status: ").append(getOperationStatusText(nOperationStatus));
        builder.append(" MAC address: ").append(getMacAddress(btGatt));

        log(builder);
    }

    /**
     * Uses "Unknown" instead of an empty string when no MAC can be read.
     */
    private static void logBleConnectionCallback(BluetoothGatt btGatt, int nOperationStatus, int nConnectionState) {
        StringBuilder builder = new StringBuilder();
        builder.append("onConnectionStateChange(): Operation status: ").append(getOperationStatusText(nOperationStatus));
        builder.append(" Connection state: ").append(getConnectionStateText(nConnectionState));
        builder.append(" MAC address: ");

        String macAddress = getMacAddress(btGatt);

        if (!TextUtils.isEmpty(macAddress)) {
            builder.append(macAddress);
        } else {
            builder.append("Unknown");
        }

        log(builder);
    }

    private static void logBleCharacteristicCallback(String sMethodName, BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic, int nOperationStatus) {
        StringBuilder builder = new StringBuilder();
        builder.append(sMethodName).append("() ");

        if (characteristic == null) {
            builder.append("characteristic == null");
        } else {
            UUID uuid = characteristic.getUuid();

            if (uuid == null) {
                builder.append("uuid == null");
            } else {
                builder.append(uuid.toString());
            }
        }

        builder.append(" Operation status: ").append(getOperationStatusText(nOperationStatus));
        builder.append(" MAC address: ").append(getMacAddress(btGatt));

        log(builder);
    }
    
    private static void logBleCharacteristicCallback(String sMethodName, BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic) {
        StringBuilder builder = new StringBuilder();
        builder.append(sMethodName).append("() ");

        if (characteristic == null) {
            builder.append("characteristic == null");
        } else {
            UUID uuid = characteristic.getUuid();

            if (uuid == null) {
                builder.append("uuid == null");
            } else {
                builder.append(uuid.toString());
            }
        }

        builder.append(" MAC address: ").append(getMacAddress(btGatt));

        log(builder);
    }

    /**
     * The prefix carries the class name. The descriptor UUID itself is never printed; only a
     * missing descriptor or UUID is noted.
     */
    private static void logBleDescriptorCallback(String sMethodName, BluetoothGatt btGatt, BluetoothGattDescriptor descriptor, int nOperationStatus) {
        StringBuilder builder = new StringBuilder("BeaconyManager." + sMethodName + "()");
        
        if (descriptor == null) {
            builder.append("descriptor == null");
        } else {
            if (descriptor.getUuid() == null) {
                builder.append("uuid == null");
            }
        }
        
        builder.append(" Operation status: ").append(getOperationStatusText(nOperationStatus));
        builder.append(" MAC address: ").append(getMacAddress(btGatt));
        
        log(builder);
    }

    /**
     * Dumps every discovered service, recursing into included services, before the status and MAC.
     */
    private static void logServiceDiscoveryCallback(BluetoothGatt btGatt, int nOperationStatus) {
        StringBuilder builder = new StringBuilder();
        builder.append("onServicesDiscovered()");

        if (btGatt == null) {
            builder.append("\nBluetoothGatt device is null");
        } else {
            List<BluetoothGattService> lstService = btGatt.getServices();

            if (lstService == null) {
                builder.append("\nList of services is null");
            } else {
                int nServiceCount = lstService.size();
                builder.append("\nService count: ").append(nServiceCount);

                for (BluetoothGattService service : lstService) {
                    appendService(builder, service);
                }
            }
        }

        builder.append("\nOperation status: ").append(getOperationStatusText(nOperationStatus));
        builder.append(" MAC address: ").append(getMacAddress(btGatt));

        log(builder);
    }

    /**
     * Recursive: each included service is appended in the same format. A service with no included
     * services adds a "No included services" line instead.
     */
    private static void appendService(StringBuilder builder, BluetoothGattService service) {
        if (service == null) {
            builder.append("\nNull service");
            return;
        }

        UUID serviceUuid = service.getUuid();
        builder.append("\nUUID: ").append(serviceUuid.toString());

        int nServiceInstanceId = service.getInstanceId();
        builder.append(" Instance ID: ").append(nServiceInstanceId);

        int nServiceType = service.getType();
        builder.append(" Type: ");

        if (nServiceType == BluetoothGattService.SERVICE_TYPE_PRIMARY) {
            builder.append("Primary");
        } else if (nServiceType ==  BluetoothGattService.SERVICE_TYPE_SECONDARY) {
            builder.append("Secondary");
        } else {
            builder.append(nServiceType);
        }

        List<BluetoothGattService> lstIncludedService = service.getIncludedServices();

        if (lstIncludedService == null || lstIncludedService.size() <= 0) {
            builder.append("\nNo included services found in this service");
            return;
        }

        for (BluetoothGattService includedService : lstIncludedService) {
            appendService(builder, includedService);
        }
    }
    
    /**
     * Values outside the four BluetoothProfile states are shown with their number.
     */
    private static String getConnectionStateText(int nConnectionState) {
        switch (nConnectionState) {
            case BluetoothProfile.STATE_CONNECTED: {
                return "STATE_CONNECTED";
            }

            case BluetoothProfile.STATE_CONNECTING: {
                return "STATE_CONNECTING";
            }

            case BluetoothProfile.STATE_DISCONNECTING: {
                return "STATE_DISCONNECTING";
            }

            case BluetoothProfile.STATE_DISCONNECTED: {
                return "STATE_DISCONNECTED";
            }

            default: {
                return "Unknown. nConnectionState == " + nConnectionState;
            }
        }
    }

    /**
     * Returns "" rather than null at each missing step, so callers can append the result directly.
     */
    private static String getMacAddress(BluetoothGatt btGatt) {
        if (btGatt == null) {
            return "";
        }

        BluetoothDevice btDevice = btGatt.getDevice();

        if (btDevice == null) {
            return "";
        }

        String sMacAddress = btDevice.getAddress();

        if (TextUtils.isEmpty(sMacAddress)) {
            return "";
        }

        return sMacAddress;
    }

    /**
     * The switch counts as on only when its cached value renders as exactly the hex string "FF", a
     * single byte. A null characteristic or an empty value counts as off.
     */
    private boolean isSensorSwitchOn() {
        if (sensorSwitchCharacteristic == null) {
            return false;
        }
        
        byte[] currentValue = sensorSwitchCharacteristic.getValue();
        
        if (currentValue == null || currentValue.length <= 0) {
            return false;
        }
        
        return Utils.toHexString(currentValue).equals("FF");
    }

    /**
     * Needs exactly three bytes that render as "FF0005"; any other value or length counts as off.
     */
    private boolean isAccelerometerSwitchOn() {
        if (accelerometerSwitchCharacteristic == null) {
            return false;
        }
        
        byte[] currentValue = accelerometerSwitchCharacteristic.getValue();
        
        if (currentValue == null || currentValue.length <= 0) {
            return false;
        }
        
        return Utils.toHexString(currentValue).equals("FF0005");
    }

    /**
     * Matching ignores case and surrounding whitespace on both sides. Null devices and devices
     * with empty addresses are skipped, and the first match wins.
     */
    private static BluetoothDevice findDevice(List<BluetoothDevice> lstDevice, String sMac) {
        if (lstDevice == null || lstDevice.size() <= 0) {
            return null;
        }
        
        if (TextUtils.isEmpty(sMac)) {
            return null;
        }
        
        String sMacFormat = sMac.toUpperCase(Locale.US).trim();
        
        for (BluetoothDevice device : lstDevice) {
            if (device == null) {
                continue;
            }
            
            String sDeviceMac = device.getAddress();

            if (TextUtils.isEmpty(sDeviceMac)) {
                continue;
            }

            if (!TextUtils.equals(sMacFormat, sDeviceMac.toUpperCase(Locale.US).trim())) {
                continue;
            }

            return device;
        }
        
        return null;
        
    }

    /**
     * Throws when the system service is missing or is not a BluetoothManager.
     */
    private BluetoothManager getBluetoothManager() {
        Object bluetoothManagerObject = getContext().getSystemService(Context.BLUETOOTH_SERVICE);

        if (!(bluetoothManagerObject instanceof BluetoothManager)) {
            throw new IllegalStateException("Cannot obtain BluetoothManager instance");
        }

        return ((BluetoothManager) bluetoothManagerObject);
    }

    private Context getContext() {
        return context;
    }

    /**
     * Returns the app's last edit view only when the application context implements
     * IXoneAndroidApp and that view implements IXoneActivity; otherwise null.
     */
    private IXoneActivity getLastEditView() {
        Context context = getContext();

        if (!(context instanceof IXoneAndroidApp)) {
            return null;
        }

        IXoneAndroidApp instance = (IXoneAndroidApp) context;
        FragmentActivity lastEditView = instance.getLastEditView();

        if (!(lastEditView instanceof IXoneActivity)) {
            return null;
        }

        return ((IXoneActivity) lastEditView);
    }

    private PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    /**
     * Errors raised on Bluetooth threads cannot be thrown to a script. They go to the last edit
     * view's handler, or to the stack trace output when there is none.
     */
    private void handleError(Throwable throwable) {
        if (throwable == null) {
            return;
        }

        IXoneActivity activity = getLastEditView();

        if (activity != null) {
            activity.handleError(throwable);
        } else {
            throwable.printStackTrace();
        }
    }

    /**
     * Teardown order: receivers first, then the read cycle is interrupted, then the GATT link is
     * disconnected and closed. Runs fully even when no link exists, so receivers and executor are
     * always cleaned up.
     */
    private void disconnectInternal() {
        unregisterBluetoothStateChangeReceiver();
        unregisterLocationCheckerListener();
        
        stopReadValueCycle();
        
        if (btGatt == null) {
            return;
        }
        
        log("Invoking disconnectGatt()");
        // Disconnect comes before close. Once closed, the handle is dropped, so talking to the
        // device again needs a new connect call.
        BeaconyTools.disconnectGatt(btGatt);
        log("Invoking closeGatt()");
        BeaconyTools.closeGatt(btGatt);
        
        nullifyBleObjects();
    }
    
    private void registerBluetoothStateChangeReceiver() {
        // Unregistering first means repeated connects never leave two receivers registered.
        unregisterBluetoothStateChangeReceiver();

        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        receiverBluetooth = new BeaconyBluetoothStateReceiver(this);
        getApplicationContext().registerReceiver(receiverBluetooth, intentFilter);
    }

    /**
     * Unregistering a receiver the system does not know throws. That is swallowed, and the field
     * is cleared in finally either way.
     */
    private void unregisterBluetoothStateChangeReceiver() {
        if (receiverBluetooth == null) {
            return;
        }

        try {
            getApplicationContext().unregisterReceiver(receiverBluetooth);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            receiverBluetooth = null;
        }
    }
    
    /**
     * Only registered when the script supplied onLocationStateChange. The listener is added on the
     * UI thread, and this call blocks until that runnable has run.
     */
    private void registerLocationCheckerListener() {
        unregisterLocationCheckerListener();
        
        if (jsOnLocationStateChange == null) {
            return;
        }
        
        LocationManager locationService = getLocationService();

        if (locationService == null) {
            return;
        }

        Utils.runOnUiThreadAndWait(new AddGpsStatusListener(locationService, this));
    }

    /**
     * Guarded by the same callback check as registration.
     */
    private void unregisterLocationCheckerListener() {
        if (jsOnLocationStateChange == null) {
            return;
        }

        LocationManager locationService = getLocationService();

        if (null == locationService) {
            return;
        }

        locationService.removeGpsStatusListener(this);
    }

    /**
     * After this, every *Internal method returns without action, and the script read and write
     * methods throw "not connected".
     */
    private void nullifyBleObjects() {
        btGatt = null;

        pairCharacteristicA = null;
        pairCharacteristicB = null;
        advertisingModeCharacteristic = null;
        sensorSwitchCharacteristic = null;
        sensorCharacteristic = null;
        accelerometerSwitchCharacteristic = null;
        accelerometerCharacteristic = null;
        deviceNameCharacteristic = null;
        txPowerCharacteristic = null;
    }
    
    /**
     * Each call submits one callable to the single-thread executor, so tasks run one after
     * another. It also starts a TimeoutCheckerThread given the same future and nUpdateInterval.
     * Sharing the monitor with stopReadValueCycle and getExecutor keeps a post from interleaving
     * with a shutdown.
     */
    public synchronized void postNewReadValueTask() {
        log("Posting new read value task");

        BeaconyManagerReadValueCallable callableRead = new BeaconyManagerReadValueCallable(this, nUpdateInterval);

        Future<?> future = getExecutor().submit(callableRead);
        TimeoutCheckerThread timeoutThread = new TimeoutCheckerThread(this, future, nUpdateInterval);
        timeoutThread.start();
    }

    /**
     * shutdownNow interrupts the running task and returns the queued ones. The field is nulled on
     * every path that had an executor, so the next post creates a fresh one.
     */
    private synchronized void stopReadValueCycle() {
        log("Stopping read value tasks");
        
        if (null == executorInstance) {
            log("Executor instance was null");
            return;
        }
        
        if (executorInstance.isShutdown()) {
            log("Executor instance was already shutdown");
            executorInstance = null;
            return;
        }

        if (executorInstance.isTerminated()) {
            log("Executor instance was already terminated");
            executorInstance = null;
            return;
        }

        List<Runnable> lstRunnable = executorInstance.shutdownNow();
         
        if (lstRunnable != null && lstRunnable.size() > 0) {
            log("Interrupted " + lstRunnable.size() + " tasks");
        } else {
            log("No tasks found. None were interrupted");
        }
        
        executorInstance = null;
    }

    private synchronized ExecutorService getExecutor() {
        // Recreated whenever the executor is null, shut down or terminated, so posting after
        // stopReadValueCycle starts a new cycle.
        if (executorInstance == null || executorInstance.isShutdown() || executorInstance.isTerminated()) {
            log("Instancing a new ExecutorService");
            executorInstance = getNewExecutorInstance();
            log("New executor of type " + executorInstance.getClass().getSimpleName() + " created");
        }

        return executorInstance;
    }

    private ExecutorService getNewExecutorInstance() {
        // The thread factory receives the MAC address current when the executor is created.
        return Executors.newSingleThreadExecutor(new BeaconyManagerThreadFactory(sMacAddress));
    }

    /**
     * A new object on each call, holding the cached readings. rssi and batteryLevel may come from
     * scan results as well as from GATT reads.
     */
    private NativeObject getResultObject() {
        NativeObject result = new NativeObject();

        ScriptableObject.putProperty(result, "temperature", nTemperature);
        ScriptableObject.putProperty(result, "humidity", nHumidity);
        ScriptableObject.putProperty(result, "txPower", nTxPower);
        
        ScriptableObject.putProperty(result, "accelerometerX", nAccelerometerX);
        ScriptableObject.putProperty(result, "accelerometerY", nAccelerometerY);
        ScriptableObject.putProperty(result, "accelerometerZ", nAccelerometerZ);
        
        ScriptableObject.putProperty(result, "rssi", nLastRssiRead);
        ScriptableObject.putProperty(result, "batteryLevel", nBatteryLevel);

        return result;
    }

    /**
     * Reads "self" from the global script scope; anything that is not an IXoneObject yields null.
     */
    private IXoneObject getSelfObject() {
        Object self = XOneJavascript.getGlobalScope().get("self");

        if (self instanceof IXoneObject) {
            return (IXoneObject) self;
        }

        return null;
    }

    /**
     * Public so read tasks can start the chain. The Internal methods return silently when not
     * connected, while the script-facing methods throw instead.
     */
    public void readSensorInternal() throws InterruptedException {
        if (btGatt == null || sensorSwitchCharacteristic == null || sensorCharacteristic == null) {
            return;
        }

        // Thread.interrupted() clears the flag, so it is set again before throwing. A task stopped
        // by shutdownNow leaves here without issuing a GATT request.
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedException();
        }

        // When the switch is off, it is written on first and the write callback reads the sensor;
        // otherwise the sensor is read at once. Either way the result continues in
        // onCharacteristicRead.
        if (!isSensorSwitchOn()) {
            sensorSwitchCharacteristic.setValue(BeaconyTools.SENSOR_ON);
            btGatt.writeCharacteristic(sensorSwitchCharacteristic);
        } else {
            btGatt.readCharacteristic(sensorCharacteristic);
        }
    }
    
    /**
     * Result only reaches the log through onCharacteristicRead; no script callback follows.
     */
    public void readAdvertisingModeInternal() throws InterruptedException {
        if (btGatt == null || advertisingModeCharacteristic == null) {
            return;
        }

        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedException();
        }
        
        btGatt.readCharacteristic(advertisingModeCharacteristic);
    }
    
    /**
     * Completion is only logged in onCharacteristicWrite.
     */
    public void enableEddystoneTlmAdvertisingInternal() throws InterruptedException {
        if (btGatt == null || advertisingModeCharacteristic == null) {
            return;
        }

        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedException();
        }
        
        advertisingModeCharacteristic.setValue(BeaconyTools.EDDYSTONE_TLM_MODE);
        btGatt.writeCharacteristic(advertisingModeCharacteristic);
    }

    public void enableIBeaconAdvertisingInternal() throws InterruptedException {
        if (btGatt == null || advertisingModeCharacteristic == null) {
            return;
        }

        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedException();
        }
        
        advertisingModeCharacteristic.setValue(BeaconyTools.IBEACON_MODE);
        btGatt.writeCharacteristic(advertisingModeCharacteristic);
    }

    /**
     * Same switch-then-read pattern as readSensorInternal. The accelerometer result then triggers
     * the RSSI read.
     */
    public void readAccelerometerInternal() throws InterruptedException {
        if (btGatt == null || accelerometerSwitchCharacteristic == null || accelerometerCharacteristic == null) {
            return;
        }

        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new InterruptedException();
        }

        if (!isAccelerometerSwitchOn()) {
            accelerometerSwitchCharacteristic.setValue(BeaconyTools.ACCELEROMETER_ON);
            btGatt.writeCharacteristic(accelerometerSwitchCharacteristic);
        } else {
            btGatt.readCharacteristic(accelerometerCharacteristic);
        }
    }

    /**
     * No interruption check: this is called from the read callback thread, not from a read task.
     */
    private void readTxPowerInternal() {
        if (btGatt == null || txPowerCharacteristic == null) {
            return;
        }

        btGatt.readCharacteristic(txPowerCharacteristic);
    }

    /**
     * The result arrives in onReadRemoteRssi, which sends onValueRead.
     */
    private void readRemoteRssiInternal() {
        if (btGatt == null) {
            return;
        }

        btGatt.readRemoteRssi();
    }
    
    /**
     * STATE_CONNECTED stores the handle and starts discovery; STATE_DISCONNECTED stops reads and
     * notifies the script. Connecting and disconnecting states are ignored.
     */
    private void onConnectionStateChangeSuccess(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            btGatt = gatt;

            // A false return is only logged, so the script gets neither onConnected nor
            // onConnectFailed in that case.
            if (gatt.discoverServices()) {
                log("Service discovery started");
            } else {
                log("Service discovery start failed");
            }

            return;
        }

        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            stopReadValueCycle();
            String sOperationStatus = getOperationStatusText(status);
            String sConnectionState = getConnectionStateText(newState);
            // The callback gets readable texts: for status 8 and a disconnected state, "GATT CONN
            // TIMEOUT" and "STATE_DISCONNECTED".
            invokeCallback(jsOnDisconnected, sOperationStatus, sConnectionState);
        }
    }

    /**
     * Failure statuses take the same path, so a failed link that reports STATE_DISCONNECTED also
     * reaches onDisconnected.
     */
    private void onConnectionStateChangeFailure(BluetoothGatt gatt, int status, int newState) {
        onConnectionStateChangeSuccess(gatt, status, newState);
    }

    /**
     * The script receives the stack trace as text, not the exception object.
     */
    public void invokeOnValueReadError(Exception e) {
        if (jsOnValueReadError == null) {
            return;
        }

        invokeCallback(jsOnValueReadError, Utils.getThrowableStackTrace(e));
    }

    public void invokeOnBluetoothStateChange(String sNewState) {
        log("New bluetooth adapter state: " + sNewState);

        if (jsOnBluetoothStateChange == null) {
            return;
        }

        invokeCallback(jsOnBluetoothStateChange, sNewState);
    }

    private void invokeOnLocationStatusChange(String sNewStatus) {
        log("New location state: " + sNewStatus);

        if (jsOnLocationStateChange == null) {
            return;
        }

        invokeCallback(jsOnLocationStateChange, sNewStatus);
    }

    /**
     * Does nothing when the callback or the app data is missing. Otherwise it runs the function
     * with the captured self as the global "self".
     */
    void invokeCallback (Function function, Object... args) {
        if (function == null) {
            log("invokeCallback(): Empty callback argument. Skipping callback execution");
            return;
        }

        // App data comes from the application context, not from the appData field passed to the
        // constructor.
        IXoneApp app = getAppData();

        if (app == null) {
            log("invokeCallback(): Empty appData. Skipping callback execution");
            return;
        }

        ScriptableObject global = XOneJavascript.getGlobalScope();

        // Without a global scope, the callback runs with whatever self is current.
        if (global == null) {
            XOneJavascript.run(function, args);
            return;
        }

        // Swapping self in and restoring it in finally means a throwing callback still leaves the
        // previous global self in place.
        Object backupSelf = ScriptableObject.getProperty(global, "self");
        ScriptableObject.putProperty(global, "self", selfObject);

        try {
            XOneJavascript.run(function, args);
        } finally {
            // Restore previous self
            ScriptableObject.putProperty(global, "self", backupSelf);
        }
    }

    private LocationManager getLocationService() {
        return (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Context getApplicationContext() {
        // The stored context is already the application context; asking it again returns the same
        // application.
        return this.context.getApplicationContext();
    }

    private IXoneAndroidApp getApp() {
        // Throws ClassCastException when the application does not implement IXoneAndroidApp.
        return ((IXoneAndroidApp) getApplicationContext());
    }

    private IXoneApp getAppData() {
        return getApp().appData();
    }
    
    /**
     * Expects one options object with optional onScanResults and onScanFailed callbacks and
     * addExtendedScanData (default false). Callbacks are stored before the API-level check, so
     * they stay replaced even when the call then throws.
     */
    @ScriptAllowed
    public void startDeviceScan(Object... aArguments) throws InterruptedException {
        Utils.CheckNullParameters("StartDeviceScan", aArguments);
        Utils.CheckIncorrectParamCount("StartDeviceScan", aArguments, 1);

        log("Invoking startDeviceScan()");

        // A non-object argument fails this cast with ClassCastException.
        NativeObject parameters = (NativeObject) aArguments[0];

        jsOnScanResults = RhinoUtils.SafeGetFunction(parameters, "onScanResults", null);
        jsOnScanFailed = RhinoUtils.SafeGetFunction(parameters, "onScanFailed", null);
        bAddExtendedScanData = RhinoUtils.SafeGetBoolean(parameters, "addExtendedScanData", false);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException("StartDeviceScan" + "(): Not available on API levels lower than " + Build.VERSION_CODES.LOLLIPOP);
        }
        
        // Captured before enableBluetooth, which may block.
        selfObject = getSelfObject();
        enableBluetooth("StartDeviceScan");
        
        BluetoothLeScanner leScanner = btAdapter.getBluetoothLeScanner();
        
        if (null == leScanner) {
            throw new IllegalStateException("Cannot obtain Bluetooth Low Energy adapter");
        }

        // Low-latency scanning with the filters from BeaconyTools. Results arrive in onScanResult
        // or onBatchScanResults through the wrapper.
        leScanner.startScan(BeaconyTools.getScanFilters(),
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build(),
                scanCallbackWrapper);

        // Clearing here starts de-duplication fresh for this scan.
        lstAlreadyScanned.clear();

        log("leScanner.startScan() invoked");
    }

    @ScriptAllowed
    public void stopDeviceScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException("StopDeviceScan" + "(): Not available on API levels lower than " + Build.VERSION_CODES.LOLLIPOP);
        }
        
        log("Invoking stopDeviceScan()");
        doBluetoothExistsCheck();
        BluetoothLeScanner leScanner = btAdapter.getBluetoothLeScanner();
        // The scanner is null while the adapter is off, leaving no scan to stop; the list is still
        // cleared.
        if (leScanner != null) {
            leScanner.stopScan(scanCallbackWrapper);
        }
        
        lstAlreadyScanned.clear();

        log("leScanner.stopScan() invoked");
    }
    
    /**
     * Returns once the connection request is issued; the outcome arrives later through the GATT
     * callbacks and then onConnected or onConnectFailed. The option object needs macAddress and
     * the four required callbacks.
     */
    @ScriptAllowed
    public void connect(Object... aArguments) throws InterruptedException {
        Utils.CheckIncorrectParamCount("Connect", aArguments, 1);

        Object arg = aArguments[0];

        if (arg == null) {
            throw new IllegalArgumentException("Connect" + "(): Empty parameters");
        }

        if (!(arg instanceof NativeObject)) {
            throw new IllegalArgumentException("Connect(): Invalid argument of type " + arg.getClass().getSimpleName());
        }

        NativeObject parameters = (NativeObject) arg;

        // Stored before validation, so a rejected call still replaces the previous address.
        sMacAddress = RhinoUtils.SafeGetString(parameters, "macAddress", "");
        
        if (TextUtils.isEmpty(sMacAddress)) {
            throw new IllegalArgumentException("Connect" + "(): Empty MAC address");
        }
        
        // checkBluetoothAddress accepts only uppercase hex pairs separated by colons, so
        // uppercasing first lets a lowercase address pass.
        sMacAddress = sMacAddress.toUpperCase(Locale.US);
        
        if (!BluetoothAdapter.checkBluetoothAddress(sMacAddress)) {
            throw new IllegalArgumentException("Connect(): Invalid MAC address " + sMacAddress);
        }

        // onConnected, onDisconnected, onConnectFailed and onValueRead are required; the error,
        // Bluetooth-state and location callbacks are optional.
        jsOnConnected = RhinoUtils.SafeGetFunction(parameters, "onConnected", null);
        jsOnDisconnected = RhinoUtils.SafeGetFunction(parameters, "onDisconnected", null);
        jsOnConnectFailed = RhinoUtils.SafeGetFunction(parameters, "onConnectFailed", null);
        jsOnValueRead = RhinoUtils.SafeGetFunction(parameters, "onValueRead", null);
        jsOnValueReadError = RhinoUtils.SafeGetFunction(parameters, "onValueReadError", null);
        jsOnBluetoothStateChange = RhinoUtils.SafeGetFunction(parameters, "onBluetoothStateChange", null);
        jsOnLocationStateChange = RhinoUtils.SafeGetFunction(parameters, "onLocationStateChange", null);

        nUpdateInterval = RhinoUtils.SafeGetLong(parameters, "updateInterval", 60000L);

        if (jsOnConnected == null) {
            throw new IllegalArgumentException("Connect" + "(): Empty onConnected callback");
        }
        
        if (jsOnConnectFailed == null) {
            throw new IllegalArgumentException("Connect" + "(): Empty onConnectFailed callback");
        }
        
        if (jsOnDisconnected == null) {
            throw new IllegalArgumentException("Connect" + "(): Empty onDisconnected callback");
        }
        
        if (jsOnValueRead == null) {
            throw new IllegalArgumentException("Connect" + "(): Empty onValueRead callback");
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException("Connect" + "(): Not available on API levels lower than " + Build.VERSION_CODES.LOLLIPOP);
        }
        
        // May block until the adapter is on.
        enableBluetooth("Connect");
        doBluetoothExistsCheck();
        
        BluetoothDevice btDevice = btAdapter.getRemoteDevice(sMacAddress);

        log("Invoking BluetoothDevice.connectGatt() with MAC address " + sMacAddress);

        // Reconnect path: the old link is disconnected on the UI thread and closed, and the cached
        // characteristics are dropped before the new attempt.
        if (btGatt != null) {
            log("A previous connection was found. Invoking btGatt.disconnect() before connecting");
            
            Utils.runOnUiThreadAndWait(new DisconnectGattRunnable(btGatt));
            BeaconyTools.closeGatt(btGatt);
            nullifyBleObjects();

            // Give it some time
            Thread.sleep(2000L);
        }

        // Registered before connectGatt, so adapter and location changes during the connection
        // reach the script.
        registerBluetoothStateChangeReceiver();
        registerLocationCheckerListener();

        // connectGatt runs on the UI thread through ConnectGattRunnable, and this call waits for
        // it to return with the handle.
        btGatt = Utils.runOnUiThreadAndWait(new ConnectGattRunnable(
                context,
                btDevice,
                this));
        
        log("btDevice.connectGatt() finished");
        
        // Captured after connecting, so the later callbacks run with the caller's self.
        selfObject = getSelfObject();
    }

    /**
     * Throws when not connected, unlike readSensorInternal. The values arrive later through
     * onValueRead, after the whole read chain has run.
     */
    @ScriptAllowed
    public void readSensor(Object... aArguments) throws InterruptedException {
        if (btGatt == null) {
            throw new IllegalStateException("ReadSensor" + "(): Device is not connected yet");
        }

        if (sensorSwitchCharacteristic == null) {
            throw new IllegalStateException("ReadSensor" + "(): Sensor switch characteristic not obtained yet");
        }

        selfObject = getSelfObject();

        readSensorInternal();
    }

    /**
     * Same rules as readSensor. Its chain is shorter, running accelerometer then RSSI, and the
     * cached temperature values are sent unchanged.
     */
    @ScriptAllowed
    public void readAccelerometer(Object... aArguments) throws InterruptedException {
        if (btGatt == null) {
            throw new IllegalStateException("ReadAccelerometer" + "(): Device is not connected yet");
        }

        if (accelerometerSwitchCharacteristic == null) {
            throw new IllegalStateException("ReadAccelerometer" + "(): Sensor switch characteristic not obtained yet");
        }

        selfObject = getSelfObject();

        readAccelerometerInternal();
    }
    
    /**
     * Takes one non-empty string of at most 10 characters. The argument is validated before the
     * connection check, so bad input is reported even when nothing is connected.
     */
    @ScriptAllowed
    public void setDeviceName(Object... aArguments) {
        Utils.CheckNullParameters("SetDeviceName", aArguments);
        Utils.CheckIncorrectParamCount("SetDeviceName", aArguments, 1);
        
        Object arg = aArguments[0];
        
        if (arg == null) {
            throw new IllegalArgumentException("SetDeviceName" + "(): Parameter must not be empty");
        }

        if (!(arg instanceof CharSequence)) {
            throw new IllegalArgumentException("SetDeviceName(): Invalid parameter of type " + arg.getClass().getSimpleName());
        }

        String deviceName = StringUtils.SafeToString(arg);

        if (TextUtils.isEmpty(deviceName)) {
            throw new IllegalArgumentException("SetDeviceName" + "(): Name parameter must be a non empty string");
        }

        // length() counts UTF-16 code units of the string.
        if (deviceName.length() > 10) {
            throw new IllegalArgumentException("SetDeviceName" + "(): Device name must not exceed 10 characters");
        }

        // The text is turned into a hex string and back into bytes to get the value written.
        String deviceNameHex = Utils.toHexString(deviceName);
        byte[] byHexValue = Utils.toByteArrayFromHex(deviceNameHex);
        
        if (btGatt == null || deviceNameCharacteristic == null) {
            throw new IllegalStateException("SetDeviceName" + "(): Device not connected yet");
        }
        
        deviceNameCharacteristic.setValue(byHexValue);
        btGatt.writeCharacteristic(deviceNameCharacteristic);
    }
    
    /**
     * The TX power read chains into the accelerometer and RSSI reads, so onValueRead follows this
     * call too.
     */
    @ScriptAllowed
    public void readTxPower(Object... aArguments) {
        if (btGatt == null || txPowerCharacteristic == null) {
            throw new IllegalStateException("ReadTxPower" + "(): Device not connected yet");
        }
        
        selfObject = getSelfObject();

        readTxPowerInternal();
    }

    /**
     * Reports the current cache through onValueRead once the RSSI read succeeds.
     */
    @ScriptAllowed
    public void readRemoteRssi(Object... aArguments) {
        if (btGatt == null || txPowerCharacteristic == null) {
            throw new IllegalStateException("ReadRemoteRssi" + "(): Device not connected yet");
        }

        selfObject = getSelfObject();

        readRemoteRssiInternal();
    }

    /**
     * Switches the device's advertising mode; completion is only logged.
     */
    @ScriptAllowed
    public void enableEddystoneTlmAdvertising() throws InterruptedException {
        if (btGatt == null || advertisingModeCharacteristic == null) {
            throw new IllegalStateException("EnableEddystoneTlmAdvertising" + "(): Device not connected yet");
        }
        
        enableEddystoneTlmAdvertisingInternal();
    }

    @ScriptAllowed
    public void enableIBeaconAdvertising() throws InterruptedException {
        if (btGatt == null || advertisingModeCharacteristic == null) {
            throw new IllegalStateException("EnableIBeaconAdvertising" + "(): Device not connected yet");
        }

        enableIBeaconAdvertisingInternal();
    }
    
    /**
     * Tears everything down without waiting for the device. When nothing is connected, only the
     * receivers and executor are cleaned up.
     */
    @ScriptAllowed
    public void disconnect(Object... aArguments) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException("Disconnect" + "(): Not available on API levels lower than " + Build.VERSION_CODES.LOLLIPOP);
        }
        
        disconnectInternal();
    }
    
    /**
     * Asks the system for connected GATT devices rather than checking btGatt, so it reflects the
     * link even when this object lost its handle. An unset address returns false.
     */
    @ScriptAllowed
    public boolean isConnected() {
        BluetoothManager bluetoothManager = getBluetoothManager();
        List<BluetoothDevice> lstConnectedDevice = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        return findDevice(lstConnectedDevice, sMacAddress) != null;
    }
    
    @ScriptAllowed
    public boolean isEnabled() {
        // Exposed to scripts so they can check the adapter before scanning or connecting.
        return btAdapter.isEnabled();
    }
    
    @ScriptAllowed
    public boolean isBleScannerReady() {
        // getBluetoothLeScanner returns null while the adapter is off, so this also reports false
        // then.
        return btAdapter.getBluetoothLeScanner() != null;
    }
    
    @ScriptAllowed
    public boolean isBluetoothSupported() {
        // Reports the platform feature flag for the device.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    @ScriptAllowed
    public boolean isBleSupported() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
    
    @ScriptAllowed
    public String getMacAddress() {
        // Returns "" when no address has been set.
        return sMacAddress == null ? "" : sMacAddress;
    }

    @ScriptAllowed
    public BeaconyManager setMacAddress(Object... aArguments) {
        Utils.CheckNullParameters("SetMacAddress", aArguments);
        Utils.CheckIncorrectParamCount("SetMacAddress", aArguments, 1);

        String sMac = StringUtils.SafeToString(aArguments[0], null);

        if (TextUtils.isEmpty(sMac)) {
            throw new IllegalArgumentException("SetMacAddress" + ":() Empty MAC address");
        }

        if (!BluetoothAdapter.checkBluetoothAddress(sMac)) {
            throw new IllegalArgumentException("SetMacAddress:() Invalid MAC address " + sMac);
        }

        sMacAddress = sMac;

        return this;
    }
    
    /**
     * Named BluetoothGatt constants come first, then raw codes mapped to the names in their
     * strings. Any other value is shown with its number.
     */
    private static String getOperationStatusText(int nOperationStatus) {
        switch (nOperationStatus) {
            case BluetoothGatt.GATT_SUCCESS: {
                return "GATT_SUCCESS";
            }

            case BluetoothGatt.GATT_READ_NOT_PERMITTED: {
                return "GATT_READ_NOT_PERMITTED";
            }

            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED: {
                return "GATT_WRITE_NOT_PERMITTED";
            }

            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION: {
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            }

            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED: {
                return "GATT_REQUEST_NOT_SUPPORTED";
            }

            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION: {
                return "GATT_INSUFFICIENT_ENCRYPTION";
            }

            case BluetoothGatt.GATT_INVALID_OFFSET: {
                return "GATT_INVALID_OFFSET";
            }

            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH: {
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            }

            case BluetoothGatt.GATT_CONNECTION_CONGESTED: {
                return "GATT_CONNECTION_CONGESTED";
            }
    
            case BluetoothGatt.GATT_FAILURE: {
                return "GATT_FAILURE";
            }

            case 1: {
                return "GATT CONN L2C FAILURE";
            }

            case 8: {
                return "GATT CONN TIMEOUT";
            }

            case 62: {
                return "GATT CONN FAIL ESTABLISH";
            }

            case 19: {
                return "GATT CONN TERMINATE PEER USER";
            }

            case 22: {
                return "GATT CONN TERMINATE LOCAL HOST";
            }

            case 34: {
                return "GATT CONN LMP TIMEOUT";
            }

            case 256: {
                return "GATT CONN CANCEL";
            }

            case 133: {
                return "GATT ERROR";
            }

            default: {
                return "Unknown. nOperationStatus == " + nOperationStatus ;
            }
        }
    }

    /**
     * Maps the four ScanCallback error constants to their names for the log and for onScanFailed.
     */
    private static String getScanFailedMessage(int nErrorCode) {
        switch (nErrorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED: {
                return "SCAN_FAILED_ALREADY_STARTED";
            }

            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED: {
                return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
            }

            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR: {
                return "SCAN_FAILED_INTERNAL_ERROR";
            }

            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED: {
                return "SCAN_FAILED_FEATURE_UNSUPPORTED";
            }

            default: {
                return "Unknown";
            }
        }
    }
}
