/*
 * Lets JavaScript obtain a payment provider by name and set a package name on the TPVV library
 * configuration. getProvider resolves a name to a PaymentProvider class, which is loaded by name
 * through reflection and cached in a static map shared by all instances. Each PaymentManager holds
 * one provider instance, reused while later requests resolve to a class it belongs to. Every
 * IRuntimeObject method throws, so the object works only from JavaScript, where each annotated
 * method is put on it as a function property.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.PaymentProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.utils.StringUtils;

@ScriptAllowed
public class PaymentManager extends BaseFunction implements IRuntimeObject {
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(
            PaymentManager.class, ScriptAllowed.class);
    /**
     * Keyed by the name exactly as the script passed it, so "GooglePay" and "googlepay" become two
     * entries for the same class. getProviderClass fills it lazily, and it is never cleared.
     */
    private static final HashMap<String, Class<PaymentProvider>> mapProviders;
    private final Context context;
    /**
     * Holds the single current provider. A request that resolves to another class replaces it.
     */
    private PaymentProvider provider;

    static {
        mapProviders = new HashMap<>();
    }

    public PaymentManager(Context context) {
        this.context = context.getApplicationContext();
        addJavascriptFunctions();
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
    }

    @Override
    public IRuntimeScope getScope() {
        throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
    }

    @Override
    public Object Invoke(String methodName, int iType, Object[] arguments) {
        throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String ifaceName) {
        throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) {
        throw new UnsupportedOperationException("PaymentManager object is not available on VBScript");
    }

    @Override
    @ScriptAllowed
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("PaymentManager script object.");
        sb.append("\nProvider: ");
        if (provider != null) {
            sb.append(provider.getClass().getSimpleName());
        } else {
            sb.append("(not set)");
        }
        return sb.toString();
    }

    private void addJavascriptFunctions(){
        if(lstScriptAllowedMethods.size() <= 0){
            return;
        }

        for (Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
        }
    }

    @ScriptAllowed
    public PaymentProvider getProvider(Object... parameters) {
        final String METHOD_NAME = "GetProvider";
        // Exactly one argument is required, and an empty name is rejected before any lookup.
        Utils.CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

        final String providerName = StringUtils.SafeToString(parameters[0]);

        if (TextUtils.isEmpty(providerName)) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Empty provider argument");
        }

        // Kept as given, because any other name is looked up as a case-sensitive class name. Only
        // the built-in names are matched ignoring case, with Locale.US.
        final String safeProviderName = providerName;

        // A null result means no class could be loaded for that name.
        final Class<PaymentProvider> providerClass = getProviderClass(safeProviderName);

        if (providerClass == null)
            throw new IllegalArgumentException("Provider implementation for " + safeProviderName + " not found on this framework build");

        // isInstance is false for a null provider, so the first successful call always constructs
        // one. For example, getProvider("lorlavan") twice returns the same object. A later
        // getProvider("googlepay") builds a new provider and drops the old one.
        if (providerClass.isInstance(provider)) {
            return provider;
        } else {
            // The class is built through its constructor taking a Context, and the stored
            // application context is passed to it.
            final Object newProvider = WrapReflection.SafeNewInstance(WrapReflection.SafeGetConstructor(providerClass, Context.class), context);

            // Anything other than a PaymentProvider, null included, is rejected. In that case
            // provider keeps its previous value.
            if (newProvider instanceof PaymentProvider) {
                provider = (PaymentProvider)newProvider;
            } else {
                throw new IllegalArgumentException("Cannot create new provider instance");
            }

            return provider;
        }
    }

    @ScriptAllowed
    public void setPackageName(Object... parameters) {
        final String METHOD_NAME = "SetPackageName";

        Utils.CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

        // A null or empty result is rejected by the check that follows.
        final String packageName = StringUtils.SafeToString(parameters[0], null);

        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException(METHOD_NAME + "(): Empty package name");
        }

        // Looked up as a method taking one String. It is invoked below with a null target, so it
        // is called as a static method.
        final Method setPackageName = WrapReflection.SafeGetMethod(TPVVConfiguration.class, "setPackageName", String.class);

        if (setPackageName == null) {
            throw new IllegalStateException(METHOD_NAME + "(): Method not found");
        }

        try {
            setPackageName.invoke(null, packageName);
        } catch (InvocationTargetException e) {
            // The exception thrown inside setPackageName is unwrapped and rethrown unchecked, so
            // scripts see the original error instead of the reflection wrapper.
            final Throwable cause = e.getCause();
            if (cause != null) {
                throw ExceptionUtils.throwUnchecked(cause);
            } else {
                throw ExceptionUtils.throwUnchecked(e);
            }
        } catch (IllegalAccessException e) {
            throw ExceptionUtils.throwUnchecked(e);
        }
    }

    private Class<PaymentProvider> getProviderClass(String safeProviderName) {
        // A cache hit on the exact name skips the class loading below.
        final Class<PaymentProvider> c = mapProviders.get(safeProviderName);

        if (c != null)
            return c;

        Class<PaymentProvider> newProviderClass;

        // "googlepay" and "lorlavan" map to fixed class names. Any other name is tried directly as a
        // class name.
        switch (safeProviderName.toLowerCase(Locale.US)) {
            case "googlepay":
                newProviderClass = (Class<PaymentProvider>) WrapReflection.SafeGetClass("com.pelvera.android.googlepay.GooglePayProvider");
                break;

            case "lorlavan":
                newProviderClass = (Class<PaymentProvider>) WrapReflection.SafeGetClass("com.pelvera.android.script.runtimeobjects.LorlaVanProvider");
                break;

            default:
                newProviderClass = (Class<PaymentProvider>) WrapReflection.SafeGetClass(safeProviderName);
        }

        // Names that fail to load are not cached, so every later request tries to load them again.
        if (newProviderClass == null) {
            return null;
        }

        // Stored under the name as given, not the lowered one used by the switch.
        mapProviders.put(safeProviderName, newProviderClass);

        return newProviderClass;
    }
}
