/*
 * Exposes Google Pay to the Rhino JavaScript layer: the constructor publishes each script-allowed
 * method as a property of this function object, so scripts call them by their Java names.
 * setupProvider must run first, because it creates the PaymentsClient and stores the currency that
 * payment later reads. payment stores the callbacks and the script's global "self", then blocks on
 * a readiness check. It builds the PaymentDataRequest JSON, registers this object for activity
 * results on the current edit view, and opens the Google Pay sheet. onActivityResult turns the
 * outcome into an onResult or onError call, run on a single background thread.
 */
package com.pelvera.android.googlepay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.CallbackWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IStartActivityForResultCallback;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.PaymentProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

/**
 * Script-only provider: every IRuntimeObject method throws, so the object is usable from
 * JavaScript but not from VBScript. Callback and self fields are overwritten by each request, so
 * only the most recent request's callbacks receive a result.
 */
@ScriptAllowed
public class GooglePayProvider extends BaseFunction implements IRuntimeObject, PaymentProvider, IStartActivityForResultCallback {

  /**
   * Passed to AutoResolveHelper when launching the payment sheet and returned through
   * getRequestCode, so the host can route the matching activity result back to onActivityResult.
   */
  private static final int REQUEST_CODE_LOAD_PAYMENT_DATA = 12002;
  /**
   * Static and created lazily in invokeCallback, so all provider instances share one callback
   * thread.
   */
  private static ExecutorService executor = null;

  private final Context context;
  /**
   * Computed once when the class loads; addJavascriptFunctions reads it for every new instance.
   */
  private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(GooglePayProvider.class, ScriptAllowed.class);
  private Function jsOnResult, jsOnError;
  private IXoneObject selfObject;
  private PaymentsClient paymentsClient;
  private String sAppCurrency;

  public GooglePayProvider(Context context) {
    // Only the application context is kept; getApp later casts it to IXoneAndroidApp to find the
    // current edit view.
    this.context = context.getApplicationContext();
    addJavascriptFunctions();
  }

  //region IRuntimeObject
  @Override
  public String getName() {
    throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
  }

  @Override
  public String getDefaultMethod() {
    throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
  }

  @Override
  public IRuntimeScope getScope() {
    throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
  }

  @Override
  public Object Invoke(String sMethod, int flags, Object[] args) {
    throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
  }

  @Override
  public IRuntimeTypeInfo GetTypeInfo(String sTypeName) {
    throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
  }

  @Override
  public Object GetPropertyManager(String sObject, Object[] args) {
    throw new UnsupportedOperationException("GooglePayProvider object is not available on VBScript");
  }
  //endregion

  //region PaymentProvider
  @Override
  public int getRequestCode() {
    // Lets the host match its activity result against the code used in payment.
    return REQUEST_CODE_LOAD_PAYMENT_DATA;
  }
  //endregion

  //region IStartActivityForResultCallback
  @Override
  public void onActivityResult(int resultCode, Intent intent) {
    // Exceptions thrown in any branch, including the deliberate ones for null data and unknown
    // codes, go to the catch block and are reported on the edit view.
    try {
      switch (resultCode) {
        case Activity.RESULT_OK:
          // A RESULT_OK intent without payment data is treated as an error rather than passed to
          // the script as an empty result.
          PaymentData paymentData = PaymentData.getFromIntent(intent);
          if (paymentData == null) {
            throw new NullPointerException("Empty payment data response");
          }
          JSONObject jsPaymentData = new JSONObject(paymentData.toJson());
          NativeObject nResult = TypeConverter.toJavascript(jsPaymentData);
          // The callback is checked only after the JSON conversion, so malformed payment data is
          // still reported as an error even when no callback is set.
          if (jsOnResult == null) {
            Utils.DebugLog("XOneAndroidFramework", "Method GooglePayProvider.onActivityResult() with RESULT_OK invoked when onResult callback is null");
            return;
          }
          invokeCallback(jsOnResult, selfObject, nResult);
          break;
        case Activity.RESULT_CANCELED:
          if (jsOnError == null) {
            Utils.DebugLog("XOneAndroidFramework", "Method GooglePayProvider.onActivityResult() with RESULT_CANCELED invoked when onError callback is null");
            return;
          }
          // Cancellation is reported through onError with a fixed error code "0" and description
          // "cancelled".
          invokeCallback(jsOnError, selfObject, toJavascriptError("0", "cancelled"));
          break;
        case AutoResolveHelper.RESULT_ERROR:
          // Defaults apply when the intent carries no Status; for example, a missing status gives
          // errorCode "0" and description "unknown".
          int statusCode = 0;
          String statusMessage = "";
          Status status = AutoResolveHelper.getStatusFromIntent(intent);
          if (status != null) {
            statusCode = status.getStatusCode();
            statusMessage = status.getStatusMessage();
          }
          if (TextUtils.isEmpty(statusMessage)) {
            statusMessage = "unknown";
          }
          if (jsOnError == null) {
            Utils.DebugLog("XOneAndroidFramework", "Method GooglePayProvider.onActivityResult() with RESULT_ERROR invoked when onError callback is null");
            return;
          }
          invokeCallback(jsOnError, selfObject, toJavascriptError(String.valueOf(statusCode), statusMessage));
          break;
        default:
          // Any other result code is turned into an exception and reported through the catch
          // below.
          throw new IllegalArgumentException("Unknown status code: " + resultCode);
      }
    } catch (Exception exception) {
      // With no live edit view to show the error, the stack trace is only printed.
      IXoneActivity xoneActivity = getLastEditView();
      if (xoneActivity != null) {
        xoneActivity.handleError(exception);
      } else {
        exception.printStackTrace();
      }
    }
  }
  //endregion

  //region Pay methods

  @Override
  @ScriptAllowed
  public void setupProvider(Object... args) {
    // Exactly one argument is expected: a JavaScript object holding the settings. Any other type
    // fails on the cast below with a ClassCastException.
    Utils.CheckIncorrectParamCount("SetupProvider", args, 1);
    NativeObject nArgs = (NativeObject) args[0];

    String sAppEnvironment = RhinoUtils.SafeGetString(nArgs, "appEnvironment", null);
    this.sAppCurrency = RhinoUtils.SafeGetString(nArgs, "appCurrency", null);

    // Only consulted when "appEnvironment" is missing or empty.
    if (TextUtils.isEmpty(sAppEnvironment)) {
      // Fall back to the misspelled key
      sAppEnvironment = RhinoUtils.SafeGetString(nArgs, "appEnviroment", null);
    }

    if (TextUtils.isEmpty(sAppEnvironment)) {
      throw new IllegalArgumentException("SetupProvider" + "(): Empty app environment argument");
    }
    if (TextUtils.isEmpty(sAppCurrency)) {
      throw new IllegalArgumentException("SetupProvider" + "(): Empty app currency argument");
    }

    Wallet.WalletOptions.Builder builder = new Wallet.WalletOptions.Builder();

    // Only "real" (production) and "test" are accepted. "integration", "development" and any other
    // value throw, leaving paymentsClient unchanged. A null value cannot reach this switch because
    // of the empty check above.
    switch (sAppEnvironment) {
      case "real": builder.setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION); break;
      case "integration": throw new IllegalArgumentException("SetupProvider" + "(): Integration environment is not available with Google Pay provider");
      case "test": builder.setEnvironment(WalletConstants.ENVIRONMENT_TEST); break;
      case "development": throw new IllegalArgumentException("SetupProvider" + "(): Development environment is not available with Google Pay provider");
      default: throw new IllegalArgumentException("SetupProvider(): Invalid app environment value " + sAppEnvironment);
    }

    // Recreated on every call, so a later setupProvider replaces the client used by subsequent
    // payments.
    paymentsClient = Wallet.getPaymentsClient(context, builder.build());
  }

  @Override
  @ScriptAllowed
  public void requestPaymentReference(Object... args) {
    // Validates its arguments and stores the callbacks without starting any payment.
    Utils.CheckIncorrectParamCount("RequestPaymentReference", args, 1);
    NativeObject nArgs = (NativeObject) args[0];

    String sOrderNumber = RhinoUtils.SafeGetString(nArgs, "orderNumber", null);
    String sProductDescription = RhinoUtils.SafeGetString(nArgs, "productDescription", null);
    String sAmount = RhinoUtils.SafeGetString(nArgs, "amount", null);
    // The callbacks are assigned before validation, so a call that fails the checks below still
    // replaces callbacks stored by an earlier request.
    jsOnResult = RhinoUtils.SafeGetFunction(nArgs, "onResult", null);
    jsOnError = RhinoUtils.SafeGetFunction(nArgs, "onError", null);

    if (TextUtils.isEmpty(sOrderNumber)) {
      throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty order number");
    }
    if (TextUtils.isEmpty(sProductDescription)) {
      throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty product description");
    }
    if (TextUtils.isEmpty(sAmount)) {
      throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty amount");
    }
    if (jsOnResult == null) {
      throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty onResult callback");
    }
    if (jsOnError == null) {
      throw new IllegalArgumentException("RequestPaymentReference" + "(): Empty onError callback");
    }
  }

  @Deprecated
  @Override
  @ScriptAllowed
  public void paymentWithReference(Object... args) throws JSONException, InterruptedException {
    // Delegates unchanged to payment, so both names accept the same argument object.
    payment(args);
  }

  @Override
  @ScriptAllowed
  public void payment(Object... args) throws JSONException, InterruptedException {
    // productDescription is not validated here; it becomes the merchantName of the request, so a
    // missing value goes out as a null merchant name.
    Utils.CheckIncorrectParamCount("Payment", args, 1);
    NativeObject nArgs = (NativeObject) args[0];

    String sAmount = RhinoUtils.SafeGetString(nArgs, "amount", null);
    String sProductDescription = RhinoUtils.SafeGetString(nArgs, "productDescription", null);
    jsOnResult = RhinoUtils.SafeGetFunction(nArgs, "onResult", null);
    jsOnError = RhinoUtils.SafeGetFunction(nArgs, "onError", null);

    if (TextUtils.isEmpty(sAmount)) {
      throw new IllegalArgumentException("Payment" + "(): Empty amount");
    }
    if (jsOnResult == null) {
      throw new IllegalArgumentException("Payment" + "(): Empty onResult callback");
    }
    if (jsOnError == null) {
      throw new IllegalArgumentException("Payment" + "(): Empty onError callback");
    }

    // Captured now, so the callbacks later receive the "self" that was current when payment was
    // called, not the one current when the result arrives.
    selfObject = getSelfObject();
    IXoneActivity xoneActivity = getLastEditView();
    if (xoneActivity == null) {
      throw new IllegalStateException("Payment" + "(): No edit view is visible");
    }

    // Blocks the calling thread until Google Play services answers. It throws if the device cannot
    // pay, so no sheet is opened and no callback fires.
    checkIfReadyToPay();

    JSONObject payDataRequest = getPaymentDataRequest(sProductDescription, sAmount);
    PaymentDataRequest request = PaymentDataRequest.fromJson(payDataRequest.toString());
    // If the JSON cannot be parsed into a request, nothing is launched and neither callback is
    // invoked.
    if (request != null) {
      ((IStartActivityForResult) xoneActivity).addStartActivityForResultCallback(this);
      // Opens the Google Pay UI when needed; the outcome arrives asynchronously through the
      // activity's result with REQUEST_CODE_LOAD_PAYMENT_DATA.
      AutoResolveHelper.resolveTask(
        paymentsClient.loadPaymentData(request),
        (Activity) xoneActivity,
        REQUEST_CODE_LOAD_PAYMENT_DATA);
    }
  }

  //endregion

  //region Overrides

  @Override
  @ScriptAllowed
  public String toString() {
    // Lists only the parts that are set, so a provider that has not yet handled a payment prints
    // just the first line.
    StringBuilder buf = new StringBuilder();
    buf.append("Google Pay PaymentManager provider script object.");

    if (selfObject != null) {
      buf.append("\nSelf: ");
      buf.append(selfObject.toString());
    }

    if (jsOnResult != null) {
      buf.append("\nonResult: ");
      buf.append(jsOnResult.toString());
    }
    if (jsOnError != null) {
      buf.append("\nonError: ");
      buf.append(jsOnError.toString());
    }

    return buf.toString();
  }

  //endregion

  //region Script methods helpers

  private void addJavascriptFunctions() {
    // Each method is stored under its Java name wrapped in BaseFunctionJavaMethodWrapper. For
    // example, a script call obj.payment({...}) is dispatched to payment on this instance.
    int iCount = lstScriptAllowedMethods.size();
    if(iCount <= 0)
      return;

    for (Method method : lstScriptAllowedMethods) {
      ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
    }
  }

  /**
   * Shared version header (API 2, minor 0) for both the readiness check and the payment request.
   */
  private JSONObject getBaseRequest() throws JSONException {
    JSONObject jObject = new JSONObject();
    jObject.put("apiVersion", 2);
    jObject.put("apiVersionMinor", 0);
    return jObject;
  }

  private JSONObject getTokenizationSpecification() throws JSONException {
    JSONObject jObject = new JSONObject();
    // The gateway and merchant id are fixed here and sent with every payment request.
    jObject.put("type", "PAYMENT_GATEWAY");

    JSONObject jParams = new JSONObject();
    jParams.put("gateway", "example");
    jParams.put("gatewayMerchantId", "exampleMerchantId");

    jObject.put("parameters", jParams);
    return jObject;
  }

  private JSONArray getAllowedCardNetworks() {
    JSONArray jArray = new JSONArray();
    jArray.put("AMEX");
    jArray.put("DISCOVER");
    jArray.put("JCB");
    jArray.put("MASTERCARD");
    jArray.put("VISA");
    return jArray;
  }

  /**
   * Allows both plain card numbers and device-tokenized cards with 3DS cryptograms.
   */
  private JSONArray getAllowedCardAuthMethods() {
    JSONArray jArray = new JSONArray();
    jArray.put("PAN_ONLY");
    jArray.put("CRYPTOGRAM_3DS");
    return jArray;
  }

  /**
   * Used without tokenization by checkIfReadyToPay; getCardPaymentMethod adds tokenization for the
   * actual payment.
   */
  private JSONObject getBaseCardPaymentMethod() throws JSONException {
    JSONObject jObject = new JSONObject();
    jObject.put("type", "CARD");

    JSONObject jParams = new JSONObject();
    jParams.put("allowedAuthMethods", getAllowedCardAuthMethods());
    jParams.put("allowedCardNetworks", getAllowedCardNetworks());

    jObject.put("parameters", jParams);
    return jObject;
  }

  private JSONObject getCardPaymentMethod() throws JSONException {
    JSONObject jObject = getBaseCardPaymentMethod();
    jObject.put("tokenizationSpecification", getTokenizationSpecification());
    return jObject;
  }

  /**
   * The amount string is passed through unchanged. For example, "10.50" with currency "EUR" yields
   * {"totalPrice":"10.50","totalPriceStatus":"FINAL","currencyCode":"EUR"}. The currency is null
   * if setupProvider never ran.
   */
  private JSONObject getTransactionInfo(String sAmount) throws JSONException {
    JSONObject jObject = new JSONObject();
    jObject.put("totalPrice", sAmount);
    jObject.put("totalPriceStatus", "FINAL");
    jObject.put("currencyCode", sAppCurrency);
    return jObject;
  }

  private JSONObject getMerchantInfo(String sMerchant) throws JSONException {
    JSONObject jObject = new JSONObject();
    jObject.put("merchantName", sMerchant);
    return jObject;
  }

  /**
   * Called from payment with the product description as sMerchant. Card networks and auth methods
   * are fixed; only the merchant name and amount vary between requests.
   */
  private JSONObject getPaymentDataRequest(String sMerchant, String sAmount) throws JSONException {
    JSONObject paymentDataRequest = getBaseRequest();
    paymentDataRequest.put("allowedPaymentMethods", new JSONArray().put(getCardPaymentMethod()));
    paymentDataRequest.put("transactionInfo", getTransactionInfo(sAmount));
    paymentDataRequest.put("merchantInfo", getMerchantInfo(sMerchant));
    return paymentDataRequest;
  }

  private void checkIfReadyToPay() throws InterruptedException, JSONException {
    JSONObject isReadyToPayJson = getBaseRequest();
    isReadyToPayJson.put("allowedPaymentMethods", new JSONArray().put(getBaseCardPaymentMethod()));

    IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString());

    // Throws a NullPointerException if setupProvider has not created the client.
    Task<Boolean> task = paymentsClient.isReadyToPay(request);
    try {
      // A failed task makes await throw ExecutionException, which is rethrown unchecked so
      // payment's signature stays unchanged.
      Tasks.await(task);
    } catch (ExecutionException exception) {
      throw ExceptionUtils.throwUnchecked(exception);
    }

    Exception exception = task.getException();
    if (exception != null) {
      throw ExceptionUtils.throwUnchecked(exception);
    }

    Boolean bResult = task.getResult();
    // A null or false answer both mean the user cannot pay with an allowed card.
    if (bResult == null || !bResult) {
      throw new IllegalStateException("Not ready to pay");
    }
  }

  //endregion

  //region Javascript helpers

  private NativeObject toJavascriptError(String sErrorCode, String sDescription) {
    // Null inputs are replaced so the script always sees both fields as strings.
    if (sErrorCode == null) {
      sErrorCode = "0";
    }
    if (sDescription == null) {
      sDescription = "unknown";
    }
    NativeObject nObject = new NativeObject();

    RhinoUtils.SafePutString(nObject, "errorCode", sErrorCode);
    RhinoUtils.SafePutString(nObject, "description", sDescription);
    return nObject;
  }

  //endregion

  private IXoneAndroidApp getApp() {
    return (IXoneAndroidApp) context.getApplicationContext();
  }

  private IXoneActivity getLastEditView() {
    // Returns null both when the last edit view is not an IXoneActivity and when it is already
    // destroyed; callers treat null as "no visible screen".
    FragmentActivity activity = getApp().getLastEditView();

    if (!(activity instanceof IXoneActivity)) {
      return null;
    }

    IXoneActivity xoneActivity = (IXoneActivity) activity;

    if (xoneActivity.isDestroyedCompat()) {
      return null;
    }

    return xoneActivity;
  }

  private IXoneObject getSelfObject() {
    // Reads the script's global "self" and returns null when it is not an IXoneObject, so
    // callbacks may receive a null self.
    Object object = XOneJavascript.getGlobalScope().get("self");

    if (object instanceof IXoneObject) {
      return (IXoneObject) object;
    }
    return null;
  }

  /**
   * A callback is silently dropped when there is no callback or no live edit view. CallbackWrapper
   * receives the activity, the function, self and the result object, and callbacks run one at a
   * time in submission order on the shared executor.
   */
  private void invokeCallback(Function f, IXoneObject self, NativeObject object) {
    if (f == null) {
      return;
    }
    IXoneActivity xoneActivity = getLastEditView();
    if (xoneActivity == null) {
      return;
    }
    if (executor == null) {
      executor = Executors.newSingleThreadExecutor();
    }

    CallbackWrapper wrapper = new CallbackWrapper(xoneActivity, f, self, object);
    executor.submit(wrapper);
  }
}
