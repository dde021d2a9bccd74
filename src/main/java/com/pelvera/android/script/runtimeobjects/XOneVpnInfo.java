/*
 * Exposes facts about a VPN network to scripts, taken either from Android NetworkCapabilities
 * (metered, restricted) or from a java.net.NetworkInterface (up, loopback, point-to-point,
 * virtual, name). Each instance is built from one of the two sources, and the getters for the
 * other source return false or an empty string. VBScript-style callers reach the getters through
 * Invoke, which matches lowercased names, and through GetTypeInfo, which looks names up in a
 * static lowercase table. JavaScript callers reach the annotated methods as properties that
 * addJavascriptFunctions installs in each constructor.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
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

/**
 * Script object with VPN network info.
 */
@ScriptAllowed
public class XOneVpnInfo extends BaseFunction implements IRuntimeObject {

    /**
     * Built once at class load, with lowercased keys so GetChildRuntimeTypeInfo matches any
     * casing; for example "ISUP" is looked up as "isup".
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Returns null for a name that is not in the table, such as "getvpnname", because only the
     * seven VBScript names are registered. A null name throws NullPointerException at toLowerCase.
     */
    private static IRuntimeTypeInfo GetChildRuntimeTypeInfo(String sName) {
        sName = sName.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(sName))
            return lstTypeInfoList.get(sName);

        return null;
    }

    /**
     * Reflected once per class and shared by all instances; addJavascriptFunctions wraps each
     * entry as a script function on every new instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods =
            WrapReflection.SafeGetAnnotatedMethods(XOneVpnInfo.class, ScriptAllowed.class);

    private final Context context;

    //Optional parameters
    private final IXoneApp app;
    private final Network network;
    private final NetworkCapabilities networkCapabilities;
    private final NetworkInterface networkInterface;

    public XOneVpnInfo(Context context, IXoneApp app, Network network, NetworkCapabilities networkCapabilities){
        // Storing the application context means this object keeps no reference to the caller's own
        // context, such as an Activity.
        this.context = context.getApplicationContext();
        this.app = app;
        // With no interface, isUp, isLoopback, isPointToPoint and isVirtual return false, and
        // getVpnName returns an empty string.
        networkInterface = null;

        this.network = network;
        this.networkCapabilities = networkCapabilities;

        addJavascriptFunctions();
    }

    public XOneVpnInfo(Context context, IXoneApp app, NetworkInterface networkInterface){
        this.context = context.getApplicationContext();
        this.app = app;
        this.networkInterface = networkInterface;

        // Interface-based instances have no capabilities, so isMeteredNetwork and
        // isRestrictedNetwork return false for them.
        network = null;
        networkCapabilities = null;

        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                       Scriptable thisObj, Object[] args) {

        // Calling the object as a function from script builds a new instance from this one's
        // network and capabilities only; the interface field is not passed.
        return new XOneVpnInfo(context, app, network, networkCapabilities);
    }

    @Override
    public Object Invoke(String name, int invokingMode, Object[] params) throws SocketException {

        // Matching is case-insensitive, so "IsUp", "isup" and "ISUP" all reach isUp. "getname"
        // maps to getVpnName, and an unknown name falls through to the exception below.
        switch (name.toLowerCase(Locale.US)) {
            case "ismeterednetwork": return isMeteredNetwork();
            case "isup": return isUp();
            case "isloopback": return isLoopback();
            case "ispointtopoint": return isPointToPoint();
            case "isrestrictednetwork": return isRestrictedNetwork();
            case "isvirtual": return isVirtual();
            case "getname": return getVpnName();
            default: break;
        }

        throw new UnsupportedOperationException(getName() + ": Function/method/property " + name +" not implemented");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {

        return GetChildRuntimeTypeInfo(name);
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public String getName() {
        return "VpnInfo";
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String manager, Object[] params) {
        return null;
    }


    /**
     * Registers the same seven names that Invoke handles, all as functions, keyed in lowercase to
     * match GetChildRuntimeTypeInfo.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<>();

        XoneVBSTypeInfoHolder type = new XoneVBSTypeInfoHolder("GetName", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(type.getName().toLowerCase(Locale.US), type);

        type = new XoneVBSTypeInfoHolder("IsRestrictedNetwork", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(type.getName().toLowerCase(Locale.US), type);

        type = new XoneVBSTypeInfoHolder("IsMeteredNetwork", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(type.getName().toLowerCase(Locale.US), type);

        type = new XoneVBSTypeInfoHolder("IsUp", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(type.getName().toLowerCase(Locale.US), type);

        type = new XoneVBSTypeInfoHolder("IsLoopback", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(type.getName().toLowerCase(Locale.US), type);

        type = new XoneVBSTypeInfoHolder("IsPointToPoint", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(type.getName().toLowerCase(Locale.US), type);

        type = new XoneVBSTypeInfoHolder("IsVirtual", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(type.getName().toLowerCase(Locale.US), type);

        return lstTypeInfoList;
    }

    /**
     * Each query has its own try block, so a SocketException drops only that value while its label
     * stays, e.g. "...Up: Loopback: false". Fields are appended with no separator: "VPN info
     * script object.Metered: false...". The name is not included.
     */
    @ScriptAllowed
    public
    @Override
    String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("VPN info script object.");

        try {
            sb.append("Metered: ");
            sb.append(isMeteredNetwork());
        } catch (Exception ignored){
        }

        try {
            sb.append("Restricted: ");
            sb.append(isRestrictedNetwork());
        } catch (Exception ignored){
        }

        try {
            sb.append("Up: ");
            sb.append(isUp());
        } catch (Exception ignored){
        }

        try {
            sb.append("Loopback: ");
            sb.append(isLoopback());
        } catch (Exception ignored){
        }

        try {
            sb.append("Point to point: ");
            sb.append(isPointToPoint());
        } catch (Exception ignored){
        }

        try {
            sb.append("Virtual: ");
            sb.append(isVirtual());
        } catch (Exception ignored){
        }

        return sb.toString();
    }

    private void addJavascriptFunctions() {
        // There is nothing to wrap when reflection found no annotated methods.
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        // Each method is installed under its Java name, e.g. getVpnName, so the JavaScript names
        // differ from VBScript table names such as GetName.
        for (Method met : lstScriptAllowedMethods)
            ScriptableObject.putProperty(this, met.getName(), new BaseFunctionJavaMethodWrapper(this, met));
    }


    @ScriptAllowed
    public String getVpnName(){
        // The result is never null: it is an empty string when there is no interface or no usable
        // name.
        if (networkInterface == null)
            return "";

        String eName = networkInterface.getDisplayName();
        // Falls back to the system interface name when the display name is null or empty.
        if (TextUtils.isEmpty(eName))
            eName = networkInterface.getName();

        return eName == null ? "" : eName;
    }

    @ScriptAllowed
    public boolean isMeteredNetwork() {
        if (networkCapabilities == null)
            return false;

        // A network lacking NET_CAPABILITY_NOT_METERED counts as metered, hence the negation.
        return !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    @ScriptAllowed
    public boolean isRestrictedNetwork()
    {
        if (networkCapabilities == null)
            return false;

        // A network lacking NET_CAPABILITY_NOT_RESTRICTED counts as restricted, hence the
        // negation.
        return !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
    }

    @ScriptAllowed
    public boolean isUp() throws SocketException {
        // A capability-based instance reports false here instead of reaching NetworkInterface,
        // which can throw SocketException.
        if (networkInterface == null)
            return false;

        return networkInterface.isUp(); // Up - This interface is up
    }

    @ScriptAllowed
    public boolean isLoopback() throws SocketException {
        if (networkInterface == null)
            return false;

        return networkInterface.isLoopback(); // LOOPBACK - This is a loopback interface
    }

    @ScriptAllowed
    public boolean isPointToPoint() throws SocketException {
        if (networkInterface == null)
            return false;

        return networkInterface.isPointToPoint(); // POINTOPOINT - This interface is point-to-point
    }

    @ScriptAllowed
    public boolean isVirtual()
    {
        // Unlike the other interface flags, this does not declare SocketException, because
        // NetworkInterface.isVirtual does not throw it.
        if (networkInterface == null)
            return false;

        return networkInterface.isVirtual();
    }

}
