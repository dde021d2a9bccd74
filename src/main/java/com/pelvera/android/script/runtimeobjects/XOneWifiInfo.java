/*
 * Wraps one WifiInfo snapshot so scripts can read its fields. VBS-style callers look names up
 * through GetTypeInfo and run them through Invoke, whose switch matches names in any case.
 * JavaScript callers instead use properties that the constructor binds, one per @ScriptAllowed
 * method. Both static tables are built once, when the class loads, and every instance shares them.
 * Calling the object as a JavaScript function gives a new wrapper over the same context and
 * WifiInfo.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@ScriptAllowed
public class XOneWifiInfo extends BaseFunction implements IRuntimeObject {
    /**
     * Keys are the lower-cased method names, which is why GetTypeInfo lower-cases its key before
     * looking it up.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods =
            WrapReflection.SafeGetAnnotatedMethods(XOneWifiInfo.class, ScriptAllowed.class);

    private final Context context;
    private final WifiInfo wifiInfo;

    public XOneWifiInfo(Context context, IXoneApp xoneApp, WifiInfo wifiInfo) {
        // Keeps the application context instead of the caller's, and call() later relies on this
        // context being an IXoneAndroidApp.
        this.context = context.getApplicationContext();
        this.wifiInfo = wifiInfo;
        // Runs last, so the fields are already set when the bound wrappers reference this.
        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Throws ClassCastException if the application context does not implement IXoneAndroidApp.
        return new XOneWifiInfo(context, ((IXoneAndroidApp) context).appData(), wifiInfo);
    }

    @Override
    public Object Invoke(String methodName, int nArguments, Object[] arguments) {
        // Lower-casing with Locale.US makes "GetSSID" and "getssid" reach the same case, and the
        // names match the keys of lstTypeInfoList; any other name throws.
        switch (methodName.toLowerCase(Locale.US)) {
            case "getfrequency":
                return getFrequency();
            case "getipaddress":
                return getIpAddress();
            case "getrssi":
                return getRssi();
            case "getssid":
                return getSsid();
            case "getlinkspeed":
                return getLinkSpeed();
            case "gethiddenssid":
                return getHiddenSsid();
            case "getbssid":
                return getBssid();
            default:
                throw new UnsupportedOperationException(
                        getName() + ": Function/method/property " + methodName +
                                " not implemented");
        }
    }

    @Override
    public Object GetPropertyManager(String propertyName, Object[] arguments) {
        // This object has no properties, only functions.
        return null;
    }

    @ScriptAllowed
    public String getBssid() {
        return wifiInfo.getBSSID();
    }

    @ScriptAllowed
    public int getFrequency() {
        // WifiInfo.getFrequency only exists from API 21, so older devices report 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return 0;
        }
        return wifiInfo.getFrequency();
    }

    @ScriptAllowed
    public boolean getHiddenSsid() {
        return wifiInfo.getHiddenSSID();
    }

    @ScriptAllowed
    public String getIpAddress() {
        int ipAddress = wifiInfo.getIpAddress();

        // WifiInfo stores the address in little-endian order
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }
        // toByteArray gives the shortest two's-complement form, so an address of 0 becomes a
        // one-byte array, getByAddress rejects it, and the method returns null.
        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
        try {
            return InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException ignored) {

        }
        return null;
    }

    @ScriptAllowed
    public int getLinkSpeed() {
        return wifiInfo.getLinkSpeed();
    }

    @ScriptAllowed
    public int getRssi() {
        // Returns a 0–99 signal level computed from the dBm reading, not the raw RSSI.
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
    }

    @ScriptAllowed
    public String getSsid() {
        // Android reports an SSID that decodes as UTF-8 inside double quotes, so the raw value
        // passes through XOneWifiManager.removeQuotes before scripts see it.
        return XOneWifiManager.removeQuotes(wifiInfo.getSSID());
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        // Only this method checks for a null wifiInfo; each getter dereferences it directly.
        if (wifiInfo == null) {
            return "Empty WiFi info object";
        }

        String ssid = getSsid();
        String bssid = getBssid();
        int frequency = getFrequency();
        boolean hidden = getHiddenSsid();
        String ipAddress = getIpAddress();
        int linkSpeed = getLinkSpeed();
        int rssi = getRssi();

        StringBuilder result = new StringBuilder();

        result.append("WiFi info object.");

        // Text fields are left out when null or empty, such as an IP address of null, while the
        // numeric and boolean fields are always printed.
        if (!TextUtils.isEmpty(ssid)) {
            result.append("\nSSID: ");
            result.append(ssid);
        }
        if (!TextUtils.isEmpty(bssid)) {
            result.append("\nBSSID: ");
            result.append(bssid);
        }
        result.append("\nFrequency: ");
        result.append(frequency);
        result.append("\nHidden SSID: ");
        result.append(hidden);

        if (!TextUtils.isEmpty(ipAddress)) {
            result.append("\nIP address: ");
            result.append(ipAddress);
        }

        result.append("\nLink speed: ");
        result.append(linkSpeed);

        result.append("\nRSSI: ");
        // This is the 0–99 level from getRssi, not dBm.
        result.append(rssi);

        return result.toString();
    }

    @Override
    public String getName() {
        return "WifiInfo";
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String key) {
        String hashKey = key.toLowerCase(Locale.US);
        Hashtable<String, IRuntimeTypeInfo> tmp = lstTypeInfoList;

        // Unknown names give null rather than throwing.
        if (tmp.containsKey(hashKey)) {
            return tmp.get(hashKey);
        } else {
            return null;
        }
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfo = new Hashtable<>();
        XoneVBSTypeInfoHolder immutableTypeInfo;

        // Each entry here must have a matching case in Invoke, or a name that resolves will still
        // throw when invoked.
        immutableTypeInfo = new XoneVBSTypeInfoHolder("GetBssid", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(immutableTypeInfo.getName().toLowerCase(Locale.US), immutableTypeInfo);

        immutableTypeInfo = new XoneVBSTypeInfoHolder("GetFrequency", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(immutableTypeInfo.getName().toLowerCase(Locale.US), immutableTypeInfo);

        immutableTypeInfo = new XoneVBSTypeInfoHolder("GetHiddenSsid", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(immutableTypeInfo.getName().toLowerCase(Locale.US), immutableTypeInfo);

        immutableTypeInfo = new XoneVBSTypeInfoHolder("GetIpAddress", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(immutableTypeInfo.getName().toLowerCase(Locale.US), immutableTypeInfo);

        immutableTypeInfo = new XoneVBSTypeInfoHolder("GetLinkSpeed", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(immutableTypeInfo.getName().toLowerCase(Locale.US), immutableTypeInfo);

        immutableTypeInfo = new XoneVBSTypeInfoHolder("GetRssi", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(immutableTypeInfo.getName().toLowerCase(Locale.US), immutableTypeInfo);

        immutableTypeInfo = new XoneVBSTypeInfoHolder("GetSsid", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(immutableTypeInfo.getName().toLowerCase(Locale.US), immutableTypeInfo);

        return lstTypeInfo;
    }

    private void addJavascriptFunctions() {
        // An empty list means no class method carries @ScriptAllowed, so there is nothing to bind.
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (Method method : lstScriptAllowedMethods) {
            // Properties take the exact Java names, so in JavaScript they are case-sensitive
            // (getSsid, toString), unlike the Invoke path.
            ScriptableObject.putProperty(this, method.getName(),
                    new BaseFunctionJavaMethodWrapper(this, method));
        }
    }
}
