/*
 * Exposes an Android account authenticator's description (package name, account type and
 * custom-token flag) to two scripting paths. On construction, each method marked @ScriptAllowed is
 * attached to this Rhino function object as a named property, so JavaScript calls reach the Java
 * getters. The interpreter path first asks GetTypeInfo whether a member exists, then calls Invoke,
 * which matches the name case-insensitively and ends in the same three getters. Calling the object
 * itself as a function always fails.
 */
package com.pelvera.android.script.runtimeobjects;

import android.accounts.AuthenticatorDescription;
import android.os.Build;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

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

public class ScriptAuthenticatorDescription extends BaseFunction implements IRuntimeObject
{
    /**
     * The constructor rejects null, so the getters read this field without checks.
     */
    private final AuthenticatorDescription description;
    private final IScriptRuntime scriptRuntime;

    public ScriptAuthenticatorDescription(AuthenticatorDescription description, IScriptRuntime scriptRuntime)
    {
        if (description == null)
            throw new IllegalArgumentException("AuthenticatorDescription object cannot be null");
        this.description = description;
        this.scriptRuntime = scriptRuntime;
        // Runs after both fields are assigned, because each wrapper binds to this instance.
        addJavascriptFunctions();
    }

    @Override
    public ScriptAuthenticatorDescription call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // Scripts only get ready-made instances; invoking the object as a function or constructor
        // is refused unconditionally.
        throw new UnsupportedOperationException("Cannot instance objects of Account type");
    }

    private void addJavascriptFunctions()
    {
        // The static list is filled at class initialization, before any instance exists, so it is
        // ready here; an empty list leaves the object with no script properties.
        ArrayList<Method> lstScriptAllowedMethods = ScriptAuthenticatorDescription.lstScriptAllowedMethods;
        if(lstScriptAllowedMethods.size() <= 0)
            return;

        ScriptableObject scriptLambda;
        for (Method method : lstScriptAllowedMethods)
        {
            scriptLambda = new BaseFunctionJavaMethodWrapper(this, method);
            // Properties are keyed by the exact Java method name, e.g. "getPackageName", so
            // JavaScript lookup is case-sensitive, unlike Invoke.
            ScriptableObject.putProperty(this, method.getName(), scriptLambda);
        } //for
    } //addJavascriptFunctions

    /**
     * Keys are lowercased member names, e.g. "GetAccountType" is stored as "getaccounttype", which
     * matches the lowercasing in GetTypeInfo.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
    {
        Hashtable<String, IRuntimeTypeInfo> lstData = new Hashtable<>();

        XoneVBSTypeInfoHolder memTemp = new XoneVBSTypeInfoHolder("GetPackageName", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(memTemp.getName().toLowerCase(), memTemp);

        memTemp = new XoneVBSTypeInfoHolder("GetAccountType", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(memTemp.getName().toLowerCase(), memTemp);

        memTemp = new XoneVBSTypeInfoHolder("HasCustomTokens", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(memTemp.getName().toLowerCase(), memTemp);

        return lstData;
    }

    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptAuthenticatorDescription.class, ScriptAllowed.class);

    @Override
    public String getName()
    {
        return ScriptAuthenticatorDescription.class.getSimpleName();
    }

    @Override
    public IRuntimeScope getScope()
    {
        return scriptRuntime.getCurrentScope();
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sMember)
    {
        // Lowercasing makes "GETPACKAGENAME" and "GetPackageName" find the same entry; an unknown
        // member yields null rather than an exception.
        sMember = sMember.toLowerCase();
        if (lstTypeInfoList.containsKey(sMember))
            return lstTypeInfoList.get(sMember);
        return null;
    }

    @Override
    public Object Invoke(String sFunction, int iLine, Object[] arguments)
    {
        // Folding with Locale.US keeps ASCII names stable whatever the device locale; e.g.
        // "HasCustomTokens" becomes "hascustomtokens" and reaches the third case. All three
        // members ignore the arguments.
        String sFunctionLower = sFunction.toLowerCase(Locale.US);
        switch (sFunctionLower) {
            case "getpackagename":
                return getPackageName();
            case "getaccounttype":
                return getAccountType();
            case "hascustomtokens":
                return hasCustomTokens();
            default:
                throw new IllegalArgumentException(String.format("%s: Function/method/property %s not implemented.", getName(), sFunction));
        }
    } //Invoke

    @Override
    public Object GetPropertyManager(String sPropertyName, Object[] Parameters) throws XoneScriptException
    {
        return null;
    }

    @Override
    public String getDefaultMethod()
    {
        return "";
    }

    @ScriptAllowed
    public String getPackageName()
    {
        return description.packageName;
    } //getPackageName

    @ScriptAllowed
    public String getAccountType()
    {
        return description.type;
    } //getAccountType

    @ScriptAllowed
    public boolean hasCustomTokens()
    {
        // The customTokens field exists only from API level 11 (Honeycomb); older devices report
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return description.customTokens;
        return false;
    } //hasCustomTokens
}
