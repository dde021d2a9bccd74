/*
 * Wraps an Android Account for script code in two ways. JavaScript reaches the @ScriptAllowed
 * getters as properties added at construction, while the VBScript-style runtime looks names up
 * through GetTypeInfo and dispatches them through Invoke. Both routes read the same account, which
 * is fixed once the object is built.
 */
package com.pelvera.android.script.runtimeobjects;

import android.accounts.Account;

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

public class ScriptAccount extends BaseFunction implements IRuntimeObject {
    /**
     * Keys are lower-cased method names, so lookups in GetTypeInfo ignore case; both entries are
     * of function type.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptAccount.class, ScriptAllowed.class);

    /**
     * Never null, because the constructor rejects null.
     */
    private final Account account;
    /**
     * May be null, in which case getScope returns null.
     */
    private final IScriptRuntime scriptRuntime;

    public ScriptAccount(Account account, IScriptRuntime scriptRuntime) {
        if (account == null) {
            throw new IllegalArgumentException("Account object cannot be null");
        }

        this.account = account;
        this.scriptRuntime = scriptRuntime;

        addJavascriptFunctions();
    }

    @Override
    public ScriptAccount call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        throw new UnsupportedOperationException("Cannot instance objects of Account type");
    }

    private void addJavascriptFunctions() {
        if(lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (Method methodItem : lstScriptAllowedMethods) {
            // Each getter becomes a property named after its Java method, for example
            // "getAccountName".
            ScriptableObject.putProperty(this, methodItem.getName(), new BaseFunctionJavaMethodWrapper(this, methodItem));
        }
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> result = new Hashtable<>();

        XoneVBSTypeInfoHolder pMethodInfo = new XoneVBSTypeInfoHolder("GetAccountName", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(pMethodInfo.getName().toLowerCase(), pMethodInfo);

        pMethodInfo = new XoneVBSTypeInfoHolder("GetAccountType", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(pMethodInfo.getName().toLowerCase(), pMethodInfo);

        return result;
    }

    @Override
    public String getName() {
        return ScriptAccount.class.getSimpleName();
    }

    @Override
    public IRuntimeScope getScope() {
        if (scriptRuntime == null) {
            return null;
        }
        return scriptRuntime.getCurrentScope();
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String s) {
        // Lower-cases the name, so "GETACCOUNTTYPE" finds the "getaccounttype" entry; unknown
        // names return null instead of throwing.
        String key = s.toLowerCase();

        if (lstTypeInfoList.containsKey(key)) {
            return lstTypeInfoList.get(key);
        }
        return null;
    }

    @Override
    public Object Invoke(String function, int i, Object[] args) {
        // Arguments are ignored and the name is compared in lower case, so "GetAccountName" and
        // "getaccountname" both return account.name; any other name throws
        // IllegalArgumentException.
        switch (function.toLowerCase(Locale.US)) {
            case "getaccountname":
                return getAccountName();

            case "getaccounttype":
                return getAccountType();

            default:
                throw new IllegalArgumentException(this.getName() + ": Function/method/property " + function + " not implemented.");
        }
    }

    @ScriptAllowed
    public String getAccountName() {
        return account.name;
    }

    @ScriptAllowed
    public String getAccountType() {
        return account.type;
    }

    public Account getWrappedAccount() {
        return account;
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }
}
