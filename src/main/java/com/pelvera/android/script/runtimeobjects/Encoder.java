/*
 * Converts script strings to and from Base64, with an optional charset name that sets how text
 * becomes bytes or bytes become text. A script reaches the two conversions either through Invoke,
 * which matches the function name case-insensitively, or through the @ScriptAllowed methods that
 * are bound as JavaScript functions when an instance is constructed. Both paths share the same
 * argument checks: one or two non-null arguments, the second being a charset name. The static
 * type-info table describes ToBase64 and FromBase64 under lowercased keys.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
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
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

@ScriptAllowed
public class Encoder extends BaseFunction implements IRuntimeObject {
    private final Context context;
    private final IXoneApp appData;

    /**
     * Shared by all instances. Its keys are lowercased, for example "tobase64", so GetTypeInfo can
     * match any casing of the name.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(Encoder.class, ScriptAllowed.class);

    @Override
    public Object call(org.mozilla.javascript.Context cx,
                       Scriptable scope,
                       Scriptable thisObj,
                       Object[] args) {
        // Calling the object from script gives back a new Encoder that uses the same context and
        // app data.
        return new Encoder(context, appData);
    }

    public Encoder(Context context, IXoneApp appData) {
        // The context is stored as given, unlike DeviceInfo, which switches to the application
        // context.
        this.context = context;
        this.appData = appData;
        addJavascriptFunctions();
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfo = new Hashtable<>();

        XoneVBSTypeInfoHolder pTypeInfo = new XoneVBSTypeInfoHolder("ToBase64", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Each function registers its required text argument first, then the encoding argument,
        // which differs only in its last flag. The parameter-range check in the method allows
        // either one or two arguments.
        pTypeInfo.AddParam("string", 1, false);
        pTypeInfo.AddParam("encoding", 1, true);
        lstTypeInfo.put(pTypeInfo.getName().toLowerCase(Locale.US), pTypeInfo);

        pTypeInfo = new XoneVBSTypeInfoHolder("FromBase64", RuntimeTypeInfoType.RTTI_FUNCTION);
        pTypeInfo.AddParam("base64", 1, false);
        pTypeInfo.AddParam("encoding", 1, true);
        lstTypeInfo.put(pTypeInfo.getName().toLowerCase(Locale.US), pTypeInfo);

        return lstTypeInfo;
    }

    private void addJavascriptFunctions()
    {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (Method pMethod : lstScriptAllowedMethods)
        {
            ScriptableObject.putProperty(this, pMethod.getName(),  new BaseFunctionJavaMethodWrapper(this, pMethod));
        }
    }

    @Override
    public Object Invoke(String functionName, int invokeType, Object[] parameters) throws UnsupportedEncodingException {
        // invokeType is not checked, so a property get and a method call on the same name do the
        // same thing. Any name other than the two functions throws.
        switch (functionName.toLowerCase(Locale.US)) {
            case "frombase64": return fromBase64(parameters);
            case "tobase64": return toBase64(parameters);
            default: throw new UnsupportedOperationException(getName() + "(): Function/method/property " + functionName + " not implemented");
        }
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String functionName) {
        // Lowercases the name before looking it up, so "ToBase64" and "TOBASE64" both find the
        // same entry.
        String lFunctionName = functionName.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(lFunctionName)) {
            return lstTypeInfoList.get(lFunctionName);
        }

        return null;
    }

    @ScriptAllowed
    public String toBase64(Object... parameters) throws UnsupportedEncodingException {
        // Both checks run before any argument is read, so the parameters[0] access below relies on
        // them having passed.
        Utils.CheckNullParameters("ToBase64", parameters);
        Utils.CheckIncorrectParamRange("ToBase64", parameters, 1, 2);

        String textToEncode = StringUtils.SafeToString(parameters[0]);

        byte[] encoded;

        // With a second argument, the text is encoded in the named charset. An unknown charset
        // name throws UnsupportedEncodingException, which Invoke declares and passes on.
        if (parameters.length >= 2) {
            encoded = textToEncode.getBytes(StringUtils.SafeToString(parameters[1]));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Both remaining branches produce UTF-8 bytes. The string-name form is kept for APIs
            // older than KITKAT, where StandardCharsets is not available.
            encoded = textToEncode.getBytes(StandardCharsets.UTF_8);
        }
        else {
            encoded = textToEncode.getBytes("UTF-8");
        }

        // For example, "hi" as UTF-8 is the bytes 0x68 0x69, which encode to "aGk=".
        return Base64.encodeToString(encoded, 2);
    }

    @ScriptAllowed
    public String fromBase64(Object... parameters) throws UnsupportedEncodingException {
        Utils.CheckNullParameters("FromBase64", parameters);
        Utils.CheckIncorrectParamRange("FromBase64", parameters, 1, 2);

        // Non-string arguments are turned into text with StringUtils.SafeToString before they are
        // decoded.
        String textToDecode = StringUtils.SafeToString(parameters[0]);
        byte[] decoded;

        if (parameters.length >= 2) {
            // The charset converts the decoded bytes to a String. An unknown charset name throws
            // UnsupportedEncodingException.
            return new String(Base64.decode(textToDecode, 2), StringUtils.SafeToString(parameters[1]));
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Without a charset argument, the Base64 text itself is first turned into UTF-8 bytes,
            // and those bytes are what get decoded.
            decoded = textToDecode.getBytes(StandardCharsets.UTF_8);
        }
        else {
            decoded = textToDecode.getBytes("UTF-8");
        }

        // The decoded bytes become a String using the platform default charset. For example,
        // "aGk=" decodes to "hi".
        return new String(Base64.decode(decoded, 2));
    }

    @Override
    public Object GetPropertyManager(String FunctionName, Object[] parameters) throws XoneScriptException {
        // This object provides no property manager, and getScope below likewise returns null.
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return "Encoder";
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
