/*
 * Exposes device battery, network-traffic, cellular and graphics information to scripts, reading
 * fresh values from Android system services on every call and caching nothing. The same readings
 * are reachable two ways: each @ScriptAllowed getter is bound as a JavaScript function when an
 * instance is built, and the property path goes through Invoke and GetProperty, which map a
 * property name to a getter case-insensitively. GetTypeInfo and GetPropertyManager describe the
 * twelve properties that the type-info table lists. Every property is read-only, so setting one
 * always ends in an exception. Methods that need telephony or activity data get the service
 * through a helper that throws when the service is unavailable.
 */
package com.pelvera.android.script.runtimeobjects;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.IntentUtils;

/**
 * Script runtime object that is a Rhino function as well as an IRuntimeObject, so scripts can both
 * call it and read properties from it.
 */
@ScriptAllowed
public class DeviceInfo extends BaseFunction implements IRuntimeObject {
    /**
     * Holds the application context taken in the constructor, so every registerReceiver and
     * getSystemService call runs against the application rather than the caller's context.
     */
    private final Context context;
    private final IScriptRuntime scriptRuntime;

    /**
     * Shared by all instances and filled once, when the class is first loaded, with the methods
     * that addJavascriptFunctions binds as script functions.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(DeviceInfo.class, ScriptAllowed.class);
    /**
     * Built again for each instance. Its keys keep the mixed-case names, such as "BatteryLevel",
     * exactly as written in createTypeInfoData.
     */
    private final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

    public DeviceInfo(Context context, IScriptRuntime scriptRuntime)
    {
        // The context field has to be set before addJavascriptFunctions runs, because the bound
        // wrappers call getters that read it.
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object from script gives back a new DeviceInfo that shares this one's
        // context and runtime, with its own bound functions and its own type-info table.
        return new DeviceInfo(context, scriptRuntime);
    }

    /**
     * Registers each listed property as RTTI_PROPERTY with no parameters. getMobileNetworkState,
     * getOpenGlVersion and isArCompatible have no entry here and no GetProperty case, so they are
     * reachable only as bound functions.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
    {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfo = new Hashtable<>();

        XoneVBSTypeInfoHolder pTypeInfo = new XoneVBSTypeInfoHolder("BatteryLevelPercentage", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfo.put(pTypeInfo.getName(), pTypeInfo);

        pTypeInfo = new XoneVBSTypeInfoHolder("BatteryLevel", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfo.put(pTypeInfo.getName(), pTypeInfo);

        pTypeInfo = new XoneVBSTypeInfoHolder("BatteryMaxLevel", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfo.put(pTypeInfo.getName(), pTypeInfo);

        pTypeInfo = new XoneVBSTypeInfoHolder("BatteryScale", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfo.put(pTypeInfo.getName(), pTypeInfo);

        pTypeInfo = new XoneVBSTypeInfoHolder("BatteryTemperature", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfo.put(pTypeInfo.getName(), pTypeInfo);

        pTypeInfo = new XoneVBSTypeInfoHolder("BatteryVoltage", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfo.put(pTypeInfo.getName(), pTypeInfo);

        pTypeInfo = new XoneVBSTypeInfoHolder("TxBytes", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfo.put(pTypeInfo.getName(), pTypeInfo);

        pTypeInfo = new XoneVBSTypeInfoHolder("RxBytes", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfo.put(pTypeInfo.getName(), pTypeInfo);

        pTypeInfo = new XoneVBSTypeInfoHolder("ThisApplicationTxBytes", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfo.put(pTypeInfo.getName(), pTypeInfo);

        pTypeInfo = new XoneVBSTypeInfoHolder("ThisApplicationRxBytes", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfo.put(pTypeInfo.getName(), pTypeInfo);

        pTypeInfo = new XoneVBSTypeInfoHolder("MobileNetworkSignalStrength", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfo.put(pTypeInfo.getName(), pTypeInfo);

        pTypeInfo = new XoneVBSTypeInfoHolder("ConnectedMobileNetworkType", RuntimeTypeInfoType.RTTI_PROPERTY);
        lstTypeInfo.put(pTypeInfo.getName(), pTypeInfo);

        return lstTypeInfo;
    }

    private void addJavascriptFunctions()
    {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (Method pMethod : lstScriptAllowedMethods)
        {
            // Each function takes the Java method name as its key, so scripts call, for example,
            // getBatteryLevel() rather than BatteryLevel.
            ScriptableObject.putProperty(this, pMethod.getName(),  new BaseFunctionJavaMethodWrapper(this, pMethod));
        }
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return DeviceInfo.class.getSimpleName();
    }

    @Override
    public IRuntimeScope getScope() {
        // The scope is read from the runtime on each call and is not stored, so it follows
        // whatever scope the runtime has at that moment.
        return scriptRuntime.getCurrentScope();
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String functionName) {
        // The lookup matches case exactly. "BatteryLevel" finds an entry but "batterylevel"
        // returns null, even though GetProperty accepts both spellings.
        if (lstTypeInfoList.containsKey(functionName)) {
            return lstTypeInfoList.get(functionName);
        }

        return null;
    }

    @Override
    public Object GetPropertyManager(String propName, Object[] parameters) {
        // Passes the lookup result straight in, so a name that is not in the table produces a
        // manager holding null type info.
        XoneVBSPropertyManager pPropertyManager = new XoneVBSPropertyManager(propName, this, scriptRuntime, GetTypeInfo(propName));
        pPropertyManager.setParameters(parameters);
        return pPropertyManager;
    }

    @Override
    public Object Invoke(String propName, int invocationType, Object[] parameters) {
        // 2 = property get, 1 = property set
        if (invocationType == 2) {
            return GetProperty(propName);
        }
        else if (invocationType == 1) {
            SetProperty(propName, parameters);
            return null;
        }

        // Every invocation type other than property get and property set ends here.
        throw new UnsupportedOperationException(getName() + ": Operación no permitida");
    }

    private Object GetProperty(String propName) {
        // Lowercasing with Locale.US keeps the match independent of the device locale.
        // "BatteryLevel" and "BATTERYLEVEL" both become "batterylevel", and any other name reaches
        // the default case and throws.
        switch(propName.toLowerCase(Locale.US)) {
            case "batterylevelpercentage":
                return getBatteryLevelPercentage();
            case "batterylevel":
                return getBatteryLevel();
            case "batterymaxlevel":
                return getBatteryMaxLevel();
            // BatteryScale is served by the same getter as BatteryMaxLevel, so both return the
            // battery intent's EXTRA_SCALE value.
            case "batteryscale":
                return getBatteryMaxLevel();
            case "batterytemperature":
                return getBatteryTemperature();
            case "batteryvoltage":
                return getBatteryVoltage();
            case "rxbytes":
                return getRxBytes();
            case "txbytes":
                return getTxBytes();
            case "thisapplicationrxbytes":
                return getThisApplicationRxBytes();
            case "thisapplicationtxbytes":
                return getThisApplicationTxBytes();
            case "mobilenetworksignalstrength":
                return getMobileNetworkSignalStrength();
            case "connectedmobilenetworktype":
                return getConnectedMobileNetworkType();
            default:
                throw new IllegalArgumentException(getName() + ": Property " + propName + " not implemented.");
        }
    }

    private void SetProperty(String propName, Object[] parameters) {
        // Reached for property set, and it always throws, so no DeviceInfo property can be
        // assigned.
        throw new UnsupportedOperationException(getName() + ": Operation not implemented");
    }

    @ScriptAllowed
    public int getBatteryLevelPercentage() {
        // Registering with a null receiver only returns the current sticky ACTION_BATTERY_CHANGED
        // intent and leaves nothing registered, so nothing needs to be unregistered later.
        Intent pBatteryInfo = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = IntentUtils.SafeGetInteger(pBatteryInfo, BatteryManager.EXTRA_LEVEL, 0);
        int scale = IntentUtils.SafeGetInteger(pBatteryInfo, BatteryManager.EXTRA_SCALE, 100);
        // Integer arithmetic truncates the result. For example, level 45 and scale 50 give 4500/50
        // = 90, and level 1 and scale 3 give 100/3 = 33.
        return (level*100/scale);
    }

    @ScriptAllowed
    public int getBatteryLevel() {
        // Returns the raw EXTRA_LEVEL value, passing 0 as the default, in the battery's own scale
        // rather than as a percentage.
        return IntentUtils.SafeGetInteger(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)), BatteryManager.EXTRA_LEVEL, 0);
    }

    @ScriptAllowed
    public int getBatteryMaxLevel() {
        // Reads EXTRA_SCALE, passing 100 as the default, which matches the default used by
        // getBatteryLevelPercentage.
        return IntentUtils.SafeGetInteger(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)), BatteryManager.EXTRA_SCALE, 100);
    }

    @ScriptAllowed
    public float getBatteryTemperature() {
        // A raw value of 315 becomes 31.5, and a raw 0 gives 0 without the division.
        int raw = IntentUtils.SafeGetInteger(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)), BatteryManager.EXTRA_TEMPERATURE, 0);
        // API provides temperature in tenths of a degree Celsius
        return raw != 0 ? ((float) raw) / 10f : 0;
    }

    @ScriptAllowed
    public float getBatteryVoltage() {
        // A raw value of 3850 becomes 3.85 volts, and a raw 0 gives 0.
        int raw = IntentUtils.SafeGetInteger(context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)), BatteryManager.EXTRA_VOLTAGE, 0);
        // API provides voltage in millivolts
        return raw != 0 ? ((float) raw) /1000f : 0;
    }

    /**
     *
     * @return Number of sent bytes across all network interfaces since device boot.
     */
    @ScriptAllowed
    public long getTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    /**
     *
     * @return Number of received bytes across all network interfaces since device boot.
     */
    @ScriptAllowed
    public long getRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    /**
     * Returns the number of bytes transmitted by this application since device boot.
     */
    @ScriptAllowed
    public long getThisApplicationTxBytes() {
        // Counts only traffic charged to this app's Linux uid, which is taken from the application
        // info of the stored context.
        return TrafficStats.getUidTxBytes(context.getApplicationInfo().uid);
    }

    /**
     * Returns the number of bytes received by this application since device boot.
     */
    @ScriptAllowed
    public long getThisApplicationRxBytes() {
        return TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);
    }

    /**
     * Get signal strength. Return 0 for unknown values or devices without mobile cellular network support.
     *
     * @return signal strength in dBm
     */
    @ScriptAllowed
    public int getMobileNetworkSignalStrength() {
        // CellInfo signal strengths are not read below API 17, so older devices always get 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return 0;
        }

        // getTelephonyManager throws UnsupportedOperationException when no telephony service is
        // available, and that exception is not caught here.
        List<CellInfo> lstCellInfo = getTelephonyManager().getAllCellInfo();
        if (lstCellInfo != null && lstCellInfo.size() > 0) {
            // Only the first cell in the list is used, and any other cells that are reported are
            // ignored.
            CellInfo pCellInfo = lstCellInfo.get(0);
            CellSignalStrength pCellSignalStrength = null;

            if (pCellInfo instanceof CellInfoGsm) {
                pCellSignalStrength = ((CellInfoGsm)pCellInfo).getCellSignalStrength();
            }
            else if (pCellInfo instanceof CellInfoLte) {
                pCellSignalStrength = ((CellInfoLte)pCellInfo).getCellSignalStrength();
            }
            else if (pCellInfo instanceof CellInfoCdma) {
                pCellSignalStrength = ((CellInfoCdma)pCellInfo).getCellSignalStrength();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && pCellInfo instanceof CellInfoWcdma) {
                // The WCDMA branch is taken only on API 18 or later. Any cell type that matches no
                // branch leaves the strength null, so the method returns 0.
                pCellSignalStrength = ((CellInfoWcdma) pCellInfo).getCellSignalStrength();
            }

            // getDbm gives a signal strength in dBm, for example -95 for a weak LTE cell.
            return pCellSignalStrength == null ? 0 : pCellSignalStrength.getDbm();
        }

        return 0;
    }

    @ScriptAllowed
    public String getConnectedMobileNetworkType() {
        // Maps the TelephonyManager network-type constant to a lowercase label. The explicit
        // unknown type and any constant not listed below both give "unknown".
        switch (getTelephonyManager().getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return "unknown";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "gprs";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "edge";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "umts";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "hsdpa";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "hsupa";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "hspa";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "cdma";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "evdo0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "evdoa";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "evdob";
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xrtt";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "iden";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "lte";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "ehrpd";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "hspap";
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "gsm";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "td_scdma";
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "iwlan";
        }
    }

    @ScriptAllowed
    public String getMobileNetworkState() {
        // Below API 26 the service state is not queried, and the method returns "unknown".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "unknown";
        }

        ServiceState pServiceState = getTelephonyManager().getServiceState();

        // A null service state is reported as "out_of_service" rather than "unknown".
        if (pServiceState == null) {
            return "out_of_service";
        }

        // Maps the four listed ServiceState states to labels. Any other state value falls through
        // to the final "unknown".
        switch (pServiceState.getState()) {
            case ServiceState.STATE_IN_SERVICE: return "in_service";
            case ServiceState.STATE_OUT_OF_SERVICE: return "out_of_service";
            case ServiceState.STATE_EMERGENCY_ONLY: return "emergency_only";
            case ServiceState.STATE_POWER_OFF: return "power_off";
        }

        return "unknown";
    }

    @ScriptAllowed
    public double getOpenGlVersion() {
        // The GL ES version string is parsed as a double, for example "3.2" becomes 3.2. A string
        // that is not numeric throws NumberFormatException.
        return Double.parseDouble(getActivityManager().getDeviceConfigurationInfo().getGlEsVersion());
    }

    @ScriptAllowed
    public boolean isArCompatible() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        // On API 24 or later a GL ES version of 3.0 or higher returns true. For example, "3.1"
        // gives true and "2.0" gives false.
        return !(getOpenGlVersion() < 3.0);
    }

    private TelephonyManager getTelephonyManager() {
        Object th = context.getSystemService(Context.TELEPHONY_SERVICE);
        if (th instanceof TelephonyManager) {
            return (TelephonyManager)th;
        }

        // A null result or a result of another type both lead to this exception, and every
        // telephony-based getter passes it on to its caller.
        throw new UnsupportedOperationException("Cannot obtain TelephonyManager service instance");
    }

    private ActivityManager getActivityManager() {
        // Used only by getOpenGlVersion, and it fails the same way as getTelephonyManager.
        Object th = context.getSystemService(Context.ACTIVITY_SERVICE);
        if (th instanceof ActivityManager) {
            return (ActivityManager) th;
        }

        throw new UnsupportedOperationException("Cannot obtain ActivityManager service instance");
    }
}
