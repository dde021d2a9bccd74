/*
 * Wraps one Android BLE ScanResult as an object that both the VBScript-style runtime and the Rhino
 * JavaScript engine can read. The constructor takes the device, scan record and battery level
 * once, and every later read works on that snapshot. The VBScript side reaches six read-only
 * properties through Invoke, and GetTypeInfo and GetPropertyManager describe them from a static
 * table. The JavaScript side calls the methods found by scanning for @ScriptAllowed, which
 * addJavascriptFunctions attaches as function properties while the object is built. Getters that
 * need newer platform APIs throw UnsupportedOperationException on older SDK levels rather than
 * return a value.
 */
package com.pelvera.android.script.runtimeobjects;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.other.BeaconyTools;
import com.pelvera.android.utils.Utils;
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
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.StringUtils;

@ScriptAllowed
public class BleScanResultScript extends BaseFunction implements IRuntimeObject {
    /**
     * Built once when the class loads and shared by all instances. Keys are lowercase so lookups
     * are case-insensitive. Only the six names added in createTypeInfoData are listed, so members
     * such as txpower have no type info here.
     */
    private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * The reflection scan runs once per class load, and each instance's addJavascriptFunctions
     * reuses its result.
     */
    private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(BleScanResultScript.class, ScriptAllowed.class);

    private final IXoneApp appData;
    private final ScanResult scanResult;
    private final BluetoothDevice btDevice;
    private final ScanRecord scanRecord;
    /**
     * Worked out once in the constructor, so getBatteryLevel returns the stored value without
     * parsing the scan record again.
     */
    private final int nBatteryLevel;

    /**
     * scanResult is dereferenced straight away, so it must not be null. The device and record are
     * kept exactly as the platform returns them.
     */
    public BleScanResultScript(IXoneApp appData, ScanResult scanResult) {
        this.appData = appData;
        this.scanResult = scanResult;
        this.btDevice = scanResult.getDevice();
        this.scanRecord = scanResult.getScanRecord();
        this.nBatteryLevel = BeaconyTools.getBatteryLevelFromScanRecordData(scanResult);
        // Runs last because each wrapper binds to this instance, and the getters it exposes read
        // the fields set above.
        addJavascriptFunctions();
    }

    @Override
    public String getName() {
        return BleScanResultScript.class.getSimpleName();
    }

    @Override
    public IRuntimeScope getScope() {
        // Requires appData to also implement IScriptRuntime; otherwise this cast throws
        // ClassCastException.
        return ((IScriptRuntime) appData).getCurrentScope();
    }

    @Override
    public Object Invoke(String MemberName, int nType, Object[] Parameters) {
        // Lowercasing with Locale.US makes "RSSI", "Rssi" and "rssi" all match the same case,
        // whatever locale the device uses.
        final String memberLowerName = MemberName.toLowerCase(Locale.US);

        // 0 = call, 1 = set, 2 = get
        switch (nType) {
            // Property reads map each lowercase name to its getter. For example "MacAddress"
            // becomes "macaddress", which calls getMacAddress(). Any name outside these six
            // throws.
            case 2:
                switch (memberLowerName) {
                    case "name":
                        return getDeviceName();
                    case "macaddress":
                        return getMacAddress();
                    case "bondstate":
                        return getBondState();
                    case "deviceclass":
                        return getDeviceClass();
                    case "batterylevel":
                        return getBatteryLevel();
                    case "rssi":
                        return getRssi();
                    default:
                        throw new UnsupportedOperationException(getName() + ": Property " + MemberName + " not implemented");
                }
            // Every property is read-only, so a set is refused for any name.
            case 1:
                throw new UnsupportedOperationException(getName() + ": Properties are read-only");
            // No method is callable through this path; script methods are reached only through the
            // JavaScript wrappers.
            case 0:
                throw new UnsupportedOperationException(getName() + ": Function " + MemberName + " not implemented");
            // Any nType other than 0, 1 or 2 ends up here.
            default:
                throw new UnsupportedOperationException(getName() + ": Property " + MemberName + " is read-only");
        }
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String MemberName) {
        final String memberLowerName = MemberName.toLowerCase(Locale.US);

        // Returns null for a name missing from the table, for example "TxPower", so callers must
        // handle a null type info.
        if (lstTypeInfoList.containsKey(memberLowerName)) {
            return lstTypeInfoList.get(memberLowerName);
        }
        return null;
    }

    @Override
    public Object GetPropertyManager(String MemberName, Object[] Parameters) throws XoneScriptException {
        // The type info passed in may be null when MemberName is not one of the six listed
        // properties.
        final XoneVBSPropertyManager oPropertyManager = new XoneVBSPropertyManager(MemberName, this, (IScriptRuntime) appData, GetTypeInfo(MemberName));

        oPropertyManager.setParameters(Parameters);
        return oPropertyManager;
    }

    @Override
    public String getDefaultMethod() {
        // An empty name means the object has no default member.
        return "";
    }

    @ScriptAllowed
    @Override
    public String toString() {
        final StringBuilder sbDescription = new StringBuilder();

        // The header line is always present; device details follow only when a device is attached.
        sbDescription.append("BLE scan result script object.");
        if (btDevice != null) {
            String name = btDevice.getName();
            // Placeholders keep the output readable when the platform reports no name or address.
            if (TextUtils.isEmpty(name)) {
                name = "[unknown]";
            }
            String macAddress = btDevice.getAddress();
            if (TextUtils.isEmpty(macAddress)) {
                macAddress = "[unknown]";
            }
            sbDescription.append("\nDevice name: ");
            sbDescription.append(name);
            sbDescription.append("\nMAC address: ");
            sbDescription.append(macAddress);
            // BluetoothDevice.getUuids needs API 15, so the UUID list is left out on older
            // systems.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                ParcelUuid[] uuids = btDevice.getUuids();
                if ((uuids != null) && (uuids.length > 0)) {
                    sbDescription.append("\nSupported features UUIDs:");
                    for (ParcelUuid uuid : uuids) {
                        // Null entries are skipped so that no "null" lines appear in the
                        // description.
                        if (uuid != null) {
                            sbDescription.append('\n');
                            sbDescription.append(uuid.toString());
                        }
                    }
                }
            }
        }
        return sbDescription.toString();
    }

    /**
     * Each key is the lowercase form of its holder's name. That keeps the keys in step with the
     * lowercase switch cases in Invoke.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        final Hashtable<String, IRuntimeTypeInfo> lstData = new Hashtable<>();
        XoneVBSTypeInfoHolder oTypeInfo;

        oTypeInfo = new XoneVBSTypeInfoHolder("name", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstData.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

        oTypeInfo = new XoneVBSTypeInfoHolder("macaddress", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstData.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

        oTypeInfo = new XoneVBSTypeInfoHolder("bondstate", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstData.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

        oTypeInfo = new XoneVBSTypeInfoHolder("deviceclass", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstData.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

        oTypeInfo = new XoneVBSTypeInfoHolder("rssi", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstData.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

        oTypeInfo = new XoneVBSTypeInfoHolder("batterylevel", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstData.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);
        return lstData;
    }

    private void addJavascriptFunctions() {
        // Returns early when the scan found no annotated methods, so nothing is attached to the
        // scriptable object.
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (Method oMethod : lstScriptAllowedMethods) {
            // The JavaScript property name is the Java method name, for example "getRssi" or
            // "toString", and the wrapper calls that method on this instance.
            ScriptableObject.putProperty(this, oMethod.getName(), new BaseFunctionJavaMethodWrapper(this, oMethod));
        }
    }

    @ScriptAllowed
    public String getDeviceName() {
        return btDevice.getName();
    }

    @ScriptAllowed
    public String getMacAddress() {
        return btDevice.getAddress();
    }

    @ScriptAllowed
    public String getBondState() {
        int bondState = btDevice.getBondState();
        // Maps the platform's bond constants to words for scripts; any other value throws
        // IllegalStateException instead of returning a string.
        switch (bondState) {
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
    public int getDeviceClass() {
        // Reads the class of device from the device's BluetoothClass and returns it as the raw
        // integer.
        return btDevice.getBluetoothClass().getDeviceClass();
    }

    @ScriptAllowed
    public int getAdvertisingSid() {
        // ScanResult.getAdvertisingSid exists only from API 26 (Android O), so older systems get
        // an exception rather than a value.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return scanResult.getAdvertisingSid();
        }
        throw new UnsupportedOperationException("GetAdvertisingSid()" + ": Not available on API levels below 26 (Android 8.0 Oreo)");

    }

    @ScriptAllowed
    public int getPeriodicAdvertisingInterval() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return scanResult.getPeriodicAdvertisingInterval();
        }
        throw new UnsupportedOperationException("GetPeriodicAdvertisingInterval()" + ": Not available on API levels below 26 (Android 8.0 Oreo)");

    }

    @ScriptAllowed
    public int getDataStatus() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return scanResult.getDataStatus();
        }
        throw new UnsupportedOperationException("GetDataStatus()" + ": Not available on API levels below 26 (Android 8.0 Oreo)");

    }

    @ScriptAllowed
    public int getPrimaryPhy() {
        // Same API 26 gate as the other extended-advertising getters.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return scanResult.getPrimaryPhy();
        }
        throw new UnsupportedOperationException("GetPrimaryPhy()" + ": Not available on API levels below 26 (Android 8.0 Oreo)");

    }

    @ScriptAllowed
    public int getSecondaryPhy() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return scanResult.getSecondaryPhy();
        }
        throw new UnsupportedOperationException("GetSecondaryPhy()" + ": Not available on API levels below 26 (Android 8.0 Oreo)");

    }

    @ScriptAllowed
    public int getRssi() {
        // ScanResult itself dates from API 21, so this getter and the timestamp only need
        // Lollipop.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return scanResult.getRssi();
        }
        throw new UnsupportedOperationException("GetRssi()" + ": Not available on API levels below 21 (Android 5.0 Lollipop)");

    }

    @ScriptAllowed
    public int getTxPower() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return scanResult.getTxPower();
        }
        throw new UnsupportedOperationException("GetTxPower()" + ": Not available on API levels below 26 (Android 8.0 Oreo)");

    }

    @ScriptAllowed
    public long getTimestampNanos() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            return scanResult.getTimestampNanos();
        }
        throw new UnsupportedOperationException("GetTimestampNanos()" + ": Not available on API levels below 21 (Android 5.0 Lollipop)");

    }

    @ScriptAllowed
    public int getTxPowerLevel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Returns 0 when the result carried no scan record.
            if (scanRecord == null) {
                return 0;
            }
            return scanRecord.getTxPowerLevel();
        }
        throw new UnsupportedOperationException("GetTxPowerLevel()" + ": Not available on API levels below 21 (Android 5.0 Lollipop)");

    }

    @ScriptAllowed
    public NativeInt8Array getServiceData(Object... Parameters) {
        // Arguments are checked first for null and then for count; exactly one argument, the
        // service UUID, is expected.
        Utils.CheckNullParameters("GetServiceData", Parameters);
        Utils.CheckIncorrectParamCount("GetServiceData", Parameters, 1);
        // The argument is turned into a string, so a non-string value is also accepted when its
        // string form is a UUID.
        String strServiceUuid = StringUtils.SafeToString(Parameters[0]);
        // An empty UUID is rejected before the SDK check, so argument errors show up even on older
        // systems.
        if (TextUtils.isEmpty(strServiceUuid)) {
            throw new IllegalArgumentException("GetServiceData" + "(): Empty service UUID argument");
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException("GetServiceData" + "(): Not available on API levels below 21 (Android 5.0 Lollipop)");
        }
        // A missing scan record gives a null result instead of an exception.
        if (scanRecord == null) {
            return null;
        }
        // ParcelUuid.fromString parses the standard textual UUID form and throws
        // IllegalArgumentException for a malformed string.
        byte[] bytes = scanRecord.getServiceData(ParcelUuid.fromString(strServiceUuid));
        // Null means the advertisement holds no data for this service UUID.
        if (bytes == null) {
            return null;
        }
        // Converts the raw bytes into a JavaScript Int8Array, so byte values above 127 read as
        // negative numbers.
        return TypeConverter.toJavascript(bytes);
    }

    @ScriptAllowed
    public int getBatteryLevel() {
        return nBatteryLevel;
    }

}
