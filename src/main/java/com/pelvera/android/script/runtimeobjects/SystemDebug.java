/*
 * Gives scripts one logging call: writeStringToLog sends a non-empty string to Utils.DebugLog
 * under a fixed tag. The @ScriptAllowed methods are collected once by reflection, and the
 * constructor exposes each as a Rhino property bound to the instance. Invoke reaches the same
 * method by case-insensitive name for the runtime, which can also read its parameter description
 * through the type info table.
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
import xone.utils.StringUtils;

public class SystemDebug extends BaseFunction implements IRuntimeObject {
    private static final ArrayList<Method> lstScriptAllowedMethods;
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;

    private final IXoneAndroidApp app;
    private final IXoneApp appData;

    static {
        lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(SystemDebug.class, ScriptAllowed.class);
        lstTypeInfoList = SystemDebug.createTypeInfoData();
    }

    public SystemDebug(IXoneAndroidApp app, IXoneApp appData) {
        this.app = app;
        this.appData = appData;

        addJavascriptFunctions();
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a script function returns a fresh SystemDebug bound to the same
        // app and appData.
        return new SystemDebug(app, appData);
    }

    /**
     * Registers each annotated method, here writeStringToLog, as a property named after the Java
     * method and bound to this instance.
     */
    private void addJavascriptFunctions() {

        if (lstScriptAllowedMethods.size() <= 0) return;

        for (final Method meth : lstScriptAllowedMethods) {

            ScriptableObject.putProperty(this, meth.getName(), new BaseFunctionJavaMethodWrapper(this, meth));
        }
    }

    /**
     * A single entry describes WriteStringToLog and its one parameter.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {

        Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<>();

        XoneVBSTypeInfoHolder typeInfo;

        typeInfo = new XoneVBSTypeInfoHolder("WriteStringToLog", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("Value", 1, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        return lstTypeInfoList;
    }

    @Override
    public IRuntimeScope getScope() {

        return ((IScriptRuntime) appData).getCurrentScope();
    }

    @Override
    public Object Invoke(String procName, int isPropertyGet, Object[] param) {

        // Any nonzero isPropertyGet is a property access, which this object rejects; method names
        // are compared after lowercasing with Locale.US.
        switch (isPropertyGet) {

            // Method invocation
            case 0:

                switch (procName.toLowerCase(Locale.US)) {

                    case "writestringtolog":

                        return writeStringToLog(param);
                }

                throw new UnsupportedOperationException(procName + " not implemented");

            default:

                throw new UnsupportedOperationException("This object has no properties, only methods");
        }
    }

    /**
     * Takes exactly one argument, and a null or empty string is ignored without logging. Both
     * paths return null, so scripts get no result value.
     */
    @ScriptAllowed
    public Object writeStringToLog(Object... params) {

        final String methodName = "WriteStringToLog";

        Utils.CheckNullParameters(methodName, params);
        Utils.CheckIncorrectParamCount(methodName, params, 1);

        final String stringToLog = StringUtils.SafeToString(params[0], null);

        if (TextUtils.isEmpty(stringToLog)) {

            return null;
        }

        Utils.DebugLog("XOneAndroidFramework", stringToLog);

        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String VarOrProcName) {

        final String sfeSearch = VarOrProcName.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(sfeSearch)) {

            return lstTypeInfoList.get(sfeSearch);
        }

        return null;
    }

    @Override
    public Object GetPropertyManager(String VarOrProcName, Object[] param) throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "SystemDebug";
    }
}
