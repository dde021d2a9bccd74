package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;
import org.mozilla.javascript.typedarrays.NativeTypedArrayView;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

/**
 * Reserved script object "crypto": the random number part of the Web Crypto API, which script
 * libraries written for browsers expect. Values come from SecureRandom.
 */
@ScriptAllowed
public class ScriptCrypto extends BaseFunction implements IRuntimeObject {

    /**
     * Same limit as browsers: 65536 bytes per call.
     */
    private static final int MAX_RANDOM_BYTES = 65536;

    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods =
            WrapReflection.SafeGetAnnotatedMethods(ScriptCrypto.class, ScriptAllowed.class);

    private final Context context;
    private final IXoneApp app;
    private final SecureRandom secureRandom = new SecureRandom();

    public ScriptCrypto(Context context, IXoneApp app) {
        this.context = context.getApplicationContext();
        this.app = app;

        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new ScriptCrypto(context, app);
    }

    @Override
    public Object Invoke(String sName, int nInvokeType, Object[] params) {
        switch (sName.toLowerCase(Locale.US)) {
            case "getrandomvalues":
                return getRandomValues(params);
            case "randomuuid":
                return randomUUID();
            default:
                throw new UnsupportedOperationException(getName() + ": Function/method/property " + sName + " not implemented");
        }
    }

    /**
     * Fills an integer typed array (Int8Array, Uint8Array, Int16Array, ... Uint32Array) with
     * random values and returns the same array.
     */
    @ScriptAllowed
    public Object getRandomValues(Object... args) {
        Utils.CheckNullParameters("GetRandomValues", args);
        Utils.CheckIncorrectParamCount("GetRandomValues", args, 1);

        if (!(args[0] instanceof NativeTypedArrayView)) {
            throw new IllegalArgumentException("GetRandomValues(): Argument must be an integer typed array");
        }

        final String sClassName = ((ScriptableObject) args[0]).getClassName();
        if (sClassName.startsWith("Float")) {
            throw new IllegalArgumentException("GetRandomValues(): Floating point arrays are not allowed");
        }

        final NativeArrayBufferView view = (NativeArrayBufferView) args[0];
        final int nLength = view.getByteLength();
        if (nLength > MAX_RANDOM_BYTES) {
            throw new IllegalArgumentException("GetRandomValues(): Array is larger than " + MAX_RANDOM_BYTES + " bytes");
        }

        final byte[] randomBytes = new byte[nLength];
        secureRandom.nextBytes(randomBytes);
        System.arraycopy(randomBytes, 0, view.getBuffer().getBuffer(), view.getByteOffset(), nLength);

        return args[0];
    }

    /**
     * A random (version 4) UUID in its 36 character text form.
     */
    @ScriptAllowed
    public String randomUUID() {
        return UUID.randomUUID().toString();
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return "Crypto script object";
    }

    @Override
    public String getName() {
        return "Crypto";
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public Object GetPropertyManager(String sName, Object[] params) {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sName) {
        String sKey = sName.toLowerCase(Locale.US);
        return lstTypeInfoList.containsKey(sKey) ? lstTypeInfoList.get(sKey) : null;
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfo = new Hashtable<>();

        XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder("GetRandomValues", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("RandomUUID", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfo.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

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
