/*
 * Connects script code to a card-payment library for JavaScript. setupProvider writes the
 * library's TPVVConfiguration values. payment and requestPaymentReference then validate their
 * options, keep the script's onResult and onError functions in fields, and start a web-view
 * payment with this object as the result listener. When the library reports back through
 * paymentResultOK or paymentResultKO, the response becomes a script object with one fixed set of
 * keys, and the stored callback is queued on a shared background executor against the last live
 * edit view. Every VBScript entry point throws UnsupportedOperationException.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.IPaymentResult;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.CallbackWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.PaymentProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

@ScriptAllowed
public class LorlaVanProvider extends BaseFunction implements IRuntimeObject, PaymentProvider, IPaymentResult {
    /**
     * Computed once when the class loads; addJavascriptFunctions turns each method in it into a
     * named JavaScript property of every instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(LorlaVanProvider.class, ScriptAllowed.class);
    /**
     * Static and created lazily by invokeCallback, so all instances share one single-thread
     * executor and their callbacks run one at a time, in the order they were submitted.
     */
    private static ExecutorService executor = null;

    /**
     * Set by each payment or requestPaymentReference call, so a later call replaces the callbacks
     * an earlier call stored; read when the library reports a result.
     */
    private Function jsOnResult = null;
    private Function jsOnError = null;

    /**
     * The script's "self" object, captured by payment and handed to the callbacks;
     * requestPaymentReference leaves whatever value is already here.
     */
    private IXoneObject selfObject = null;

    /**
     * Holds the application context, so no activity passed to the constructor is retained by this
     * object; getApp also casts it.
     */
    private final Context context;

    public LorlaVanProvider(Context context) {
        this.context = context.getApplicationContext();
        // Registers the script-callable methods on this instance, so JavaScript can call, for
        // example, provider.payment({...}).
        addJavascriptFunctions();
    }

    /**
     * This member and the other IRuntimeObject members below all throw, so the object is usable
     * only from JavaScript, through the properties added in addJavascriptFunctions.
     */
    @Override
    public String getName() {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public IRuntimeScope getScope() {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public Object Invoke(String s, int i, Object[] objects) {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String s) {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) {
        throw new UnsupportedOperationException("LorlaVanProvider object is not available on VBScript");
    }

    @Override
    public void paymentResultOK(ResultResponse resultResponse) {
        // Reads the field once into a local, so the null check and the call see the same function
        // even if a new payment call reassigns the field in between.
        Function jsOnResult = this.jsOnResult;
        if (jsOnResult == null) {
            // Without a stored callback, the result is only logged and then dropped.
            Utils.DebugLog("XOneAndroidFramework", "Method LorlaVanProvider.paymentResultOK() invoked when onResult callback is null");
            return;
        }
        // invokeCallback may still drop the result when no live edit view exists.
        invokeCallback(jsOnResult, selfObject, toResult(resultResponse));
    }

    @Override
    public void paymentResultKO(ErrorResponse errorResponse) {
        Function jsOnError = this.jsOnError;
        if (jsOnError == null) {
            Utils.DebugLog("XOneAndroidFramework", "Method LorlaVanProvider.paymentResultKO() invoked when onError callback is null");
            return;
        }
        // The object passed here has every success key empty, while internalCode and errorCode
        // carry the library's code and description.
        invokeCallback(jsOnError, selfObject, toResult(errorResponse));
    }

    @Override
    @ScriptAllowed
    public void setupProvider(Object... args) {
        // Exactly one argument, a JavaScript options object, is expected; the cast below throws
        // ClassCastException for anything else.
        Utils.CheckIncorrectParamCount("SetupProvider", args, 1);

        NativeObject providerOptions = (NativeObject) args[0];
        String appLicense = RhinoUtils.SafeGetString(providerOptions, "appLicense", null);
        String appEnvironment = RhinoUtils.SafeGetString(providerOptions, "appEnvironment", null);

        // When "appEnvironment" is missing or empty, the key "appEnviroment" is read instead, so
        // either spelling is accepted.
        if (TextUtils.isEmpty(appEnvironment)) {
            appEnvironment = RhinoUtils.SafeGetString(providerOptions, "appEnviroment", null);
        }

        String appFuc = RhinoUtils.SafeGetString(providerOptions, "appFuc", null);
        String appTerminal = RhinoUtils.SafeGetString(providerOptions, "appTerminal", null);
        String appCurrency = RhinoUtils.SafeGetString(providerOptions, "appCurrency", null);

        // The values are checked in this order and the first empty one throws; appTerminal is not
        // checked and is passed on as read, possibly null.
        if (TextUtils.isEmpty(appLicense)) {
            throw new IllegalArgumentException("SetupProvider" + "(): Empty app license argument");
        } else if (TextUtils.isEmpty(appEnvironment)) {
            throw new IllegalArgumentException("SetupProvider" + "(): Empty app environment argument");
        } else if (TextUtils.isEmpty(appFuc)) {
            throw new IllegalArgumentException("SetupProvider" + "(): Empty app fuc argument");
        } else if (TextUtils.isEmpty(appCurrency)) {
            throw new IllegalArgumentException("SetupProvider" + "(): Empty app currency argument");
        }

        String providerEnvironment;
        // Maps the script's environment name to the code string the library takes; any other name
        // throws, including a different letter case such as "Real", because the switch is
        // case-sensitive.
        switch(appEnvironment) {
            case "integration":
                providerEnvironment = "1";
                break;
            case "development":
                providerEnvironment = "0";
                break;
            case "test":
                providerEnvironment = "3";
                break;
            case "real":
                providerEnvironment = "2";
                break;
            default:
                throw new IllegalArgumentException("SetupProvider" + "(): Invalid app environment value " + appEnvironment);
        }

        // These setters are called on the library class rather than on this instance, so the
        // settings are not stored in this object.
        TPVVConfiguration.setLicense(appLicense);
        TPVVConfiguration.setEnvironment(providerEnvironment);
        TPVVConfiguration.setFuc(appFuc);
        TPVVConfiguration.setTerminal(appTerminal);
        TPVVConfiguration.setCurrency(appCurrency);
    }

    @Override
    @ScriptAllowed
    public void requestPaymentReference(Object... args) {
        // Takes the same single options-object argument as setupProvider.
        Utils.CheckIncorrectParamCount("RequestPaymentReference", args, 1);

        NativeObject providerOptions = (NativeObject) args[0];
        String orderNumber = RhinoUtils.SafeGetString(providerOptions, "orderNumber", null);
        String description = RhinoUtils.SafeGetString(providerOptions, "productDescription", null);
        String amount = RhinoUtils.SafeGetString(providerOptions, "amount", null);
        final String VALID_TICKET = "REQUIRED";
        final String NO_VALID_TICKET = "0";

        // The callbacks are stored before validation, so even a call that then throws replaces the
        // callbacks of an earlier request.
        jsOnResult = RhinoUtils.SafeGetFunction(providerOptions, "onResult", null);
        jsOnError = RhinoUtils.SafeGetFunction(providerOptions, "onError", null);

        // Order number, description, amount and both callbacks are all required, and are checked
        // in that order.
        if (TextUtils.isEmpty(orderNumber)) {
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty order number");
        } else if (TextUtils.isEmpty(description)) {
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty product description");
        } else if (TextUtils.isEmpty(amount)) {
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty amount");
        } else if (jsOnResult == null) {
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty onResult callback");
        } else if (jsOnError == null) {
            throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty onError callback");
        }

        // amount is parsed with Double.valueOf, so "12.50" becomes 12.5 and a non-numeric string
        // throws NumberFormatException; "REQUIRED" goes in the position where payment passes the
        // script's reference id.
        TPVV.doWebViewPayment(context, orderNumber, Double.valueOf(amount), NO_VALID_TICKET, VALID_TICKET, description, this);
    }

    @Override
    @ScriptAllowed
    @Deprecated
    public void paymentWithReference(Object... args) {
        // A script-callable alias that behaves exactly like payment.
        payment(args);
    }

    @Override
    @ScriptAllowed
    public void payment(Object... args) {
        Utils.CheckIncorrectParamCount("Payment", args, 1);

        NativeObject providerOptions = (NativeObject) args[0];
        String orderNumber = RhinoUtils.SafeGetString(providerOptions, "orderNumber", null);
        // Scripts pass the reference as "referencId"; the "referenceId" key of the result object
        // is accepted too.
        String referenceId = RhinoUtils.SafeGetString(providerOptions, "referencId",
                RhinoUtils.SafeGetString(providerOptions, "referenceId", null));
        String description = RhinoUtils.SafeGetString(providerOptions, "productDescription", null);
        String amount = RhinoUtils.SafeGetString(providerOptions, "amount", null);
        final String NO_VALID_TICKET = "0";

        // As in requestPaymentReference, the callbacks are stored before validation.
        jsOnResult = RhinoUtils.SafeGetFunction(providerOptions, "onResult", null);
        jsOnError = RhinoUtils.SafeGetFunction(providerOptions, "onError", null);

        // orderNumber is passed on without a check; only the reference id, description, amount and
        // both callbacks are required here.
        if (TextUtils.isEmpty(referenceId)) {
            throw new IllegalArgumentException("Payment" + "(): Empty reference id number");
        } else if (TextUtils.isEmpty(description)) {
            throw new IllegalArgumentException("Payment" + "(): Empty product description");
        } else if (TextUtils.isEmpty(amount)) {
            throw new IllegalArgumentException("Payment" + "(): Empty amount");
        } else if (jsOnResult == null) {
            throw new IllegalArgumentException("Payment" + "(): Empty onResult callback");
        } else if (jsOnError == null) {
            throw new IllegalArgumentException("Payment" + "(): Empty onError callback");
        }

        // Captured now, so the later result callback receives the "self" the script had at call
        // time, even if the global changes before the library answers.
        selfObject = getSelfObject();
        // amount is parsed the same way as in requestPaymentReference, and the reference id goes
        // where that method passes its fixed "REQUIRED".
        TPVV.doWebViewPayment(context, orderNumber, Double.valueOf(amount), NO_VALID_TICKET, referenceId, description, this);
    }

    @Override
    @ScriptAllowed
    public String toString() {
        // Appends only the parts that are set; before any payment call, for example, the result is
        // just the first line.
        StringBuilder sb = new StringBuilder();
        sb.append("LorlaVan PaymentManager provider script object.");

        if (selfObject != null) {
            sb.append("\nSelf: ");
            sb.append(selfObject.toString());
        }

        if (jsOnResult != null) {
            sb.append("\nonResult: ");
            sb.append(jsOnResult.toString());
        }

        if (jsOnError != null) {
            sb.append("\nonError: ");
            sb.append(jsOnError.toString());
        }

        return sb.toString();
    }

    private void addJavascriptFunctions() {
        // Nothing is registered when no method carries @ScriptAllowed.
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (Method methodItem : lstScriptAllowedMethods) {
            // Each method is exposed under its Java name, so payment becomes a "payment" property
            // that wraps a call on this instance.
            ScriptableObject.putProperty(
                    this,
                    methodItem.getName(),
                    new BaseFunctionJavaMethodWrapper(this, methodItem)
            );
        }
    }

    /**
     * Builds the object that onResult receives; it has the same 21 keys as the error result, so
     * scripts can read any key from either callback.
     */
    private NativeObject toResult(ResultResponse resultResponse) {
        NativeObject result = new NativeObject();

        RhinoUtils.SafePutString(result, "amount", resultResponse.getAmount());
        RhinoUtils.SafePutString(result, "authorizationCode", resultResponse.getAuthorisationCode());
        RhinoUtils.SafePutString(result, "cardBrand", resultResponse.getCardBrand());
        RhinoUtils.SafePutString(result, "cardCountry", resultResponse.getCardCountry());
        RhinoUtils.SafePutString(result, "cardNumber", resultResponse.getCardNumber());
        RhinoUtils.SafePutString(result, "cardType", resultResponse.getCardType());
        RhinoUtils.SafePutString(result, "currency", resultResponse.getCurrency());
        RhinoUtils.SafePutString(result, "date", resultResponse.getDate());
        RhinoUtils.SafePutString(result, "expiryDate", resultResponse.getExpiryDate());
        RhinoUtils.SafePutString(result, "hour", resultResponse.getHour());
        // The library's identifier is exposed as "referenceId", a key that payment also accepts,
        // so a result object can feed a later payment call.
        RhinoUtils.SafePutString(result, "referenceId", resultResponse.getIdentifier());
        RhinoUtils.SafePutString(result, "language", resultResponse.getLanguage());
        RhinoUtils.SafePutString(result, "merchantCode", resultResponse.getMerchantCode());
        RhinoUtils.SafePutString(result, "merchantData", resultResponse.getMerchantData());
        RhinoUtils.SafePutString(result, "order", resultResponse.getOrder());
        RhinoUtils.SafePutString(result, "responseCode", resultResponse.getResponseCode());
        RhinoUtils.SafePutString(result, "securePayment", resultResponse.getSecurePayment());
        RhinoUtils.SafePutString(result, "terminal", resultResponse.getTerminal());
        RhinoUtils.SafePutString(result, "transactionType", resultResponse.getTransactionType());

        // Not used fields
        RhinoUtils.SafePutString(result, "internalCode", "");
        RhinoUtils.SafePutString(result, "errorCode", "");

        return result;
    }

    /**
     * Builds the object that onError receives, with all 19 success keys set to empty strings.
     */
    private NativeObject toResult(ErrorResponse errorResponse) {
        NativeObject result = new NativeObject();

        RhinoUtils.SafePutString(result, "amount", "");
        RhinoUtils.SafePutString(result, "authorizationCode", "");
        RhinoUtils.SafePutString(result, "cardBrand", "");
        RhinoUtils.SafePutString(result, "cardCountry", "");
        RhinoUtils.SafePutString(result, "cardNumber", "");
        RhinoUtils.SafePutString(result, "cardType", "");
        RhinoUtils.SafePutString(result, "currency", "");
        RhinoUtils.SafePutString(result, "date", "");
        RhinoUtils.SafePutString(result, "expiryDate", "");
        RhinoUtils.SafePutString(result, "hour", "");
        RhinoUtils.SafePutString(result, "referenceId", "");
        RhinoUtils.SafePutString(result, "language", "");
        RhinoUtils.SafePutString(result, "merchantCode", "");
        RhinoUtils.SafePutString(result, "merchantData", "");
        RhinoUtils.SafePutString(result, "order", "");
        RhinoUtils.SafePutString(result, "responseCode", "");
        RhinoUtils.SafePutString(result, "securePayment", "");
        RhinoUtils.SafePutString(result, "terminal", "");
        RhinoUtils.SafePutString(result, "transactionType", "");

        // The library's code goes to "internalCode" and its description to "errorCode".
        RhinoUtils.SafePutString(result, "internalCode", errorResponse.getCode());
        RhinoUtils.SafePutString(result, "errorCode", errorResponse.getDesc());

        return result;
    }

    private IXoneAndroidApp getApp() {
        // The cast throws ClassCastException if the application class does not implement
        // IXoneAndroidApp.
        return (IXoneAndroidApp) context.getApplicationContext();
    }

    private IXoneActivity getLastEditView() {
        FragmentActivity lastView = getApp().getLastEditView();

        // This also covers a null last view, since instanceof is false for null.
        if(!(lastView instanceof IXoneActivity)) {
            return null;
        }

        IXoneActivity lastEditView = (IXoneActivity)lastView;

        // A destroyed activity is treated like no view, so no callback is run against it.
        if(lastEditView.isDestroyedCompat()) {
            return null;
        }

        return lastEditView;
    }

    private IXoneObject getSelfObject() {
        // Reads the script global "self" at call time; anything that is not an IXoneObject,
        // including an absent value, yields null.
        Object objectSelf = XOneJavascript.getGlobalScope().get("self");

        return (objectSelf instanceof IXoneObject) ? (IXoneObject) objectSelf : null;
    }

    private void invokeCallback(final Function callback, final IXoneObject self, final NativeObject data) {
        if(callback == null) {
            return;
        }

        // With no live edit view, the callback is dropped without any retry.
        final IXoneActivity lastEditView = getLastEditView();

        if(lastEditView == null) {
            return;
        }

        // Created on the first delivered result and then reused for every later callback of any
        // instance.
        if(executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        // The wrapper carries the view, function, self and data to the executor thread; this
        // method returns without waiting for the callback to run.
        CallbackWrapper callbackItem = new CallbackWrapper<>(lastEditView, callback, self, data);
        executor.submit(callbackItem);
    }
}
