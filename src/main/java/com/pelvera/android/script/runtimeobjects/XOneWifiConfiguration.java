package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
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
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.StringUtils;

/**
 * Script object "WifiConfiguration": a Wi-Fi network (SSID, BSSID, WPA2 password, hidden flag) to
 * hand to WifiManager.AddNetwork, or one of the saved networks listed by
 * WifiManager.ListSavedNetworks. Values are kept without the quotes Android puts around them.
 */
@ScriptAllowed
public class XOneWifiConfiguration extends BaseFunction implements IRuntimeObject {

    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods =
            WrapReflection.SafeGetAnnotatedMethods(XOneWifiConfiguration.class, ScriptAllowed.class);

    /**
     * Invoke type of a property assignment, see IRuntimeObject.Invoke.
     */
    private static final int INVOKE_PROPERTY_SET = 1;

    private final Context context;
    private final IXoneApp app;
    private final WifiConfiguration wifiConfiguration;

    private String sSsid;
    private String sBssid;
    private String sPassword;
    private boolean bHiddenSsid;

    /**
     * Empty configuration, created by scripts.
     */
    public XOneWifiConfiguration(Context context, IXoneApp app) {
        this(context, app, null);
    }

    /**
     * Wraps a saved configuration. A null one gives an empty configuration.
     */
    public XOneWifiConfiguration(Context context, IXoneApp app, WifiConfiguration wifiConfiguration) {
        this.context = context.getApplicationContext();
        this.app = app;
        this.wifiConfiguration = wifiConfiguration == null ? new WifiConfiguration() : wifiConfiguration;

        if (wifiConfiguration != null) {
            sSsid = XOneWifiManager.removeQuotes(wifiConfiguration.SSID);
            sBssid = wifiConfiguration.BSSID;
            bHiddenSsid = wifiConfiguration.hiddenSSID;
            // The platform hides saved passwords ("*" or null); those read as empty.
            String sKey = wifiConfiguration.preSharedKey;
            sPassword = sKey == null || sKey.equals("*") ? "" : XOneWifiManager.removeQuotes(sKey);
        }

        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new XOneWifiConfiguration(context, app);
    }

    @Override
    public Object Invoke(String sName, int nInvokeType, Object[] params) {
        switch (sName.toLowerCase(Locale.US)) {
            case "ssid":
                if (nInvokeType == INVOKE_PROPERTY_SET)
                    return setSsid(params);
                return getSsid();
            case "bssid":
                if (nInvokeType == INVOKE_PROPERTY_SET)
                    return setBssid(params);
                return getBssid();
            case "password":
                if (nInvokeType == INVOKE_PROPERTY_SET)
                    return setPassword(params);
                return getPassword();
            case "hiddenssid":
                if (nInvokeType == INVOKE_PROPERTY_SET)
                    return setHiddenSsid(params);
                return getHiddenSsid();
            case "getssid":
                return getSsid();
            case "setssid":
                return setSsid(params);
            case "getbssid":
                return getBssid();
            case "setbssid":
                return setBssid(params);
            case "getpassword":
                return getPassword();
            case "setpassword":
                return setPassword(params);
            case "gethiddenssid":
                return getHiddenSsid();
            case "sethiddenssid":
                return setHiddenSsid(params);
            case "getnetworkid":
                return getNetworkId();
            case "tostring":
                return toString();
            default:
                throw new UnsupportedOperationException(getName() + ": Function/method/property " + sName + " not implemented");
        }
    }

    @ScriptAllowed
    public String getSsid() {
        return sSsid == null ? "" : sSsid;
    }

    @ScriptAllowed
    public XOneWifiConfiguration setSsid(Object... args) {
        Utils.CheckIncorrectParamCount("SetSsid", args, 1);
        sSsid = XOneWifiManager.removeQuotes(StringUtils.SafeToString(args[0], ""));
        return this;
    }

    @ScriptAllowed
    public String getBssid() {
        return sBssid == null ? "" : sBssid;
    }

    @ScriptAllowed
    public XOneWifiConfiguration setBssid(Object... args) {
        Utils.CheckIncorrectParamCount("SetBssid", args, 1);
        sBssid = StringUtils.SafeToString(args[0], "");
        return this;
    }

    @ScriptAllowed
    public String getPassword() {
        return sPassword == null ? "" : sPassword;
    }

    @ScriptAllowed
    public XOneWifiConfiguration setPassword(Object... args) {
        Utils.CheckIncorrectParamCount("SetPassword", args, 1);
        sPassword = StringUtils.SafeToString(args[0], "");
        return this;
    }

    @ScriptAllowed
    public boolean getHiddenSsid() {
        return bHiddenSsid;
    }

    @ScriptAllowed
    public XOneWifiConfiguration setHiddenSsid(Object... args) {
        Utils.CheckIncorrectParamCount("SetHiddenSsid", args, 1);
        bHiddenSsid = StringUtils.ParseBoolValue(StringUtils.SafeToString(args[0], "false"), false);
        return this;
    }

    /**
     * Id of a saved network, -1 for one created by a script.
     */
    @ScriptAllowed
    public int getNetworkId() {
        return wifiConfiguration.networkId;
    }

    /**
     * The platform configuration with this object's current values, for WifiManager.addNetwork().
     * Without a password the network is open; with one it is WPA/WPA2 personal.
     */
    @SuppressWarnings("deprecation")
    public WifiConfiguration getWrappedObject() {
        wifiConfiguration.SSID = XOneWifiManager.wrapInQuotes(getSsid());
        wifiConfiguration.BSSID = TextUtils.isEmpty(sBssid) ? null : sBssid;
        wifiConfiguration.hiddenSSID = bHiddenSsid;
        wifiConfiguration.allowedKeyManagement.clear();

        if (TextUtils.isEmpty(sPassword)) {
            wifiConfiguration.preSharedKey = null;
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            wifiConfiguration.preSharedKey = XOneWifiManager.wrapInQuotes(sPassword);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }

        return wifiConfiguration;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        // The password is never printed.
        return "WiFi configuration object.\nSSID: " + getSsid() + "\nBSSID: " + getBssid()
                + "\nHidden SSID: " + bHiddenSsid + "\nNetwork id: " + getNetworkId();
    }

    @Override
    public String getName() {
        return "WifiConfiguration";
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    /**
     * VBS reads and assigns Ssid, Bssid, Password and HiddenSsid through a property manager,
     * which calls Invoke back with the get or set invoke type.
     */
    @Override
    public Object GetPropertyManager(String sName, Object[] params) {
        IRuntimeTypeInfo typeInfo = GetTypeInfo(sName);
        if (typeInfo == null || !(app instanceof IScriptRuntime)) {
            return null;
        }

        XoneVBSPropertyManager propertyManager = new XoneVBSPropertyManager(sName, this, (IScriptRuntime) app, typeInfo);
        propertyManager.setParameters(params);
        return propertyManager;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sName) {
        String sKey = sName.toLowerCase(Locale.US);
        return lstTypeInfoList.containsKey(sKey) ? lstTypeInfoList.get(sKey) : null;
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfo = new Hashtable<>();
        XoneVBSTypeInfoHolder typeInfo;

        for (String sProperty : new String[]{"Ssid", "Bssid", "Password", "HiddenSsid"}) {
            typeInfo = new XoneVBSTypeInfoHolder(sProperty, RuntimeTypeInfoType.RTTI_PROPERTY);
            lstTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
        }

        for (String sFunction : new String[]{"GetSsid", "SetSsid", "GetBssid", "SetBssid", "GetPassword", "SetPassword",
                "GetHiddenSsid", "SetHiddenSsid", "GetNetworkId", "ToString"}) {
            typeInfo = new XoneVBSTypeInfoHolder(sFunction, RuntimeTypeInfoType.RTTI_FUNCTION);
            lstTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);
        }

        return lstTypeInfo;
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
        }
    }
}
