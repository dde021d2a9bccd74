package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.math.BigInteger;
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
import xone.utils.StringUtils;

/**
 * Script object "XOneValidator": format checks for values typed by users. Each check takes one
 * text argument and answers true or false; empty text is never valid.
 */
@ScriptAllowed
public class XOneValidator extends BaseFunction implements IRuntimeObject {

    /**
     * Check letters of Spanish DNI/NIE numbers, indexed by number modulo 23.
     */
    private static final String NIF_LETTERS = "TRWAGMYFPDXBNJZSQVHLCKE";

    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods =
            WrapReflection.SafeGetAnnotatedMethods(XOneValidator.class, ScriptAllowed.class);

    private final Context context;
    private final IXoneApp app;

    public XOneValidator(Context context, IXoneApp app) {
        this.context = context.getApplicationContext();
        this.app = app;

        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new XOneValidator(context, app);
    }

    @Override
    public Object Invoke(String sName, int nInvokeType, Object[] params) {
        switch (sName.toLowerCase(Locale.US)) {
            case "isvalidemail":
                return isValidEmail(params);
            case "isvalidurl":
                return isValidUrl(params);
            case "isvalidphonenumber":
                return isValidPhoneNumber(params);
            case "isvalidipaddress":
                return isValidIpAddress(params);
            case "isvalidiban":
                return isValidIban(params);
            case "isvalidnif":
                return isValidNif(params);
            case "isvalidcreditcard":
                return isValidCreditCard(params);
            default:
                throw new UnsupportedOperationException(getName() + ": Function/method/property " + sName + " not implemented");
        }
    }

    private static String getValue(String sFunctionName, Object[] args) {
        Utils.CheckIncorrectParamCount(sFunctionName, args, 1);
        return StringUtils.SafeToString(args[0], "").trim();
    }

    @ScriptAllowed
    public boolean isValidEmail(Object... args) {
        String sValue = getValue("IsValidEmail", args);
        return !TextUtils.isEmpty(sValue) && Patterns.EMAIL_ADDRESS.matcher(sValue).matches();
    }

    @ScriptAllowed
    public boolean isValidUrl(Object... args) {
        String sValue = getValue("IsValidUrl", args);
        return !TextUtils.isEmpty(sValue) && Patterns.WEB_URL.matcher(sValue).matches();
    }

    @ScriptAllowed
    public boolean isValidPhoneNumber(Object... args) {
        String sValue = getValue("IsValidPhoneNumber", args);
        return !TextUtils.isEmpty(sValue) && Patterns.PHONE.matcher(sValue).matches();
    }

    @ScriptAllowed
    public boolean isValidIpAddress(Object... args) {
        String sValue = getValue("IsValidIpAddress", args);
        return !TextUtils.isEmpty(sValue) && Patterns.IP_ADDRESS.matcher(sValue).matches();
    }

    /**
     * ISO 13616 check: country code, two check digits and up to 30 letters or digits; spaces are
     * ignored. The number, read with A=10 ... Z=35 after moving the first four characters to the
     * end, must leave 1 when divided by 97.
     */
    @ScriptAllowed
    public boolean isValidIban(Object... args) {
        String sValue = getValue("IsValidIban", args).replace(" ", "").toUpperCase(Locale.US);

        if (!sValue.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{1,30}")) {
            return false;
        }

        String sRearranged = sValue.substring(4) + sValue.substring(0, 4);
        StringBuilder sbNumeric = new StringBuilder();
        for (char c : sRearranged.toCharArray()) {
            if (Character.isDigit(c)) {
                sbNumeric.append(c);
            } else {
                sbNumeric.append(c - 'A' + 10);
            }
        }

        return new BigInteger(sbNumeric.toString()).mod(BigInteger.valueOf(97)).intValue() == 1;
    }

    /**
     * Spanish DNI (8 digits and letter) or NIE (X, Y or Z, 7 digits and letter); the letter must
     * match the number.
     */
    @ScriptAllowed
    public boolean isValidNif(Object... args) {
        String sValue = getValue("IsValidNif", args).replace("-", "").replace(" ", "").toUpperCase(Locale.US);

        if (sValue.matches("[XYZ][0-9]{7}[A-Z]")) {
            sValue = "XYZ".indexOf(sValue.charAt(0)) + sValue.substring(1);
        }

        if (!sValue.matches("[0-9]{8}[A-Z]")) {
            return false;
        }

        int nNumber = Integer.parseInt(sValue.substring(0, 8));
        return NIF_LETTERS.charAt(nNumber % 23) == sValue.charAt(8);
    }

    /**
     * 12 to 19 digits (spaces and dashes ignored) passing the Luhn check.
     */
    @ScriptAllowed
    public boolean isValidCreditCard(Object... args) {
        String sValue = getValue("IsValidCreditCard", args).replace(" ", "").replace("-", "");

        if (!sValue.matches("[0-9]{12,19}")) {
            return false;
        }

        int nSum = 0;
        boolean bDouble = false;
        for (int i = sValue.length() - 1; i >= 0; i--) {
            int nDigit = sValue.charAt(i) - '0';
            if (bDouble) {
                nDigit *= 2;
                if (nDigit > 9) {
                    nDigit -= 9;
                }
            }
            nSum += nDigit;
            bDouble = !bDouble;
        }

        return nSum % 10 == 0;
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return "XOneValidator script object";
    }

    @Override
    public String getName() {
        return "XOneValidator";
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
        XoneVBSTypeInfoHolder typeInfo;

        for (String sFunction : new String[]{"IsValidEmail", "IsValidUrl", "IsValidPhoneNumber", "IsValidIpAddress",
                "IsValidIban", "IsValidNif", "IsValidCreditCard"}) {
            typeInfo = new XoneVBSTypeInfoHolder(sFunction, RuntimeTypeInfoType.RTTI_FUNCTION);
            typeInfo.AddParam("value", 1, false);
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
