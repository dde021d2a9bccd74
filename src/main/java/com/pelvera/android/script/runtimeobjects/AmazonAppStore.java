/*
 * Exposes the Amazon in-app purchasing service to scripts in two ways: by name through Invoke and
 * GetTypeInfo, and as JavaScript function properties built from the @ScriptAllowed methods. Each
 * request method checks that the store app is installed, validates its arguments, fires an
 * asynchronous PurchasingService request and then blocks the calling thread, polling once a second
 * for the matching response field. Those fields are filled by the public setters and cleared by
 * the waitFor methods after the value is wrapped in a NativeObjectWrapper. One static purchase
 * listener is registered per process, and each new instance hands itself to it.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.script.listeners.XOneAmazonAppStorePurchaseListener;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.StringUtils;

@ScriptAllowed
public class AmazonAppStore extends BaseFunction implements IRuntimeObject {
    /**
     * May be null, in which case getScope returns null.
     */
    private final IScriptRuntime scriptRuntime;
    public static final String AMAZON_APP_STORE_PACKAGE_NAME = "com.amazon.venezia";
    /**
     * Number of one-second polls each waitFor method makes before giving up, so a request blocks
     * for at most about 60 seconds.
     */
    public static final int RESPONSE_TIMEOUT = 60;
    /**
     * Source of the store installer fetched by requestAmazonAppStoreInstallation.
     */
    public static final String AMAZON_APP_STORE_DOWNLOAD_LINK =
            "https://amznadsi-a.akamaihd.net/public/AmazonApps-release.apk";

    /**
     * Set from context.getApplicationContext(), not from the constructor argument itself; used for
     * package lookups, listener registration and the install intent.
     */
    private final Context context;

    /**
     * Latest response of each kind, where null means none is pending; each is written by its
     * public setter and reset to null by its waitFor method once wrapped.
     */
    private ProductDataResponse productDataResponse;
    private PurchaseUpdatesResponse purchaseUpdatesResponse;
    private PurchaseResponse purchaseResponse;
    private UserDataResponse userDataResponse;
    /**
     * Static, so it is shared by every instance and is created and registered with
     * PurchasingService only once per process.
     */
    private static XOneAmazonAppStorePurchaseListener purchaseListener;
    /**
     * Script member descriptions keyed by lower-cased name, built once at class load.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(
            AmazonAppStore.class,
            ScriptAllowed.class);
    
    /**
     * Every construction, including those made through call, passes the new instance to the shared
     * listener via registerPurchaseListener.
     */
    public AmazonAppStore(Context context, IScriptRuntime scriptRuntime) {
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        registerPurchaseListener();
        addJavascriptFunctions();
    }

    /**
     * Calling the object as a script function builds a fresh instance on the same application
     * context and runtime; the script arguments are ignored.
     */
    @Override
    public Object call(org.mozilla.javascript.Context context, Scriptable scriptable, Scriptable scriptable1, Object[] objects) {
        return new AmazonAppStore(this.context, scriptRuntime);
    }

    @Override
    public String getName() {
        return AmazonAppStore.class.getSimpleName();
    }

    @Override
    public IRuntimeScope getScope() {
        return scriptRuntime == null ? null : scriptRuntime.getCurrentScope();
    }

    @Override
    public Object Invoke(String name, int i, Object[] arguments) throws Exception {
        // Lower-casing with Locale.US makes the lookup case-insensitive in every locale, so
        // "ValidateSKUs" and "validateSkus" both reach validateSkus; the index argument is not
        // used.
        final String functionName = name.toLowerCase(Locale.US);

         switch (functionName){
             case "isamazonappstoreinstalled" : return isAmazonAppStoreInstalled();
             case "requestamazonappstoreinstallation" : return requestAmazonAppStoreInstallation();
             case "issandboxmode" : return isSandboxMode();
             case "getuserdata" : return getUserData();
             case "validateskus" : return validateSkus(arguments);
             case "purchase" : return purchase(arguments);
         }

        throw new UnsupportedOperationException(getName() + ": Function/method/property " + name + " not implemented.");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String s) {
        // Same lower-casing as Invoke; unknown names return null instead of throwing.
        String objectMemberName = s.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(objectMemberName)){
            return lstTypeInfoList.get(objectMemberName);
        }

        return null;
    }

    /**
     * Each entry is keyed by its display name lower-cased, matching the case labels in Invoke, and
     * keeps the display name unchanged; only ValidateSKUs and Purchase declare a parameter.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> result = new Hashtable<>();

        final String IS_AMAZON_APP_STORE_INSTALLED_TEXT = "IsAmazonAppStoreInstalled";
        XoneVBSTypeInfoHolder isAmazonAppStoreInstalled =
                new XoneVBSTypeInfoHolder(IS_AMAZON_APP_STORE_INSTALLED_TEXT, RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(IS_AMAZON_APP_STORE_INSTALLED_TEXT.toLowerCase(Locale.US), isAmazonAppStoreInstalled);

        final String REQUEST_AMAZON_APP_STORE_INSTALLATION_TEXT = "RequestAmazonAppStoreInstallation";
        XoneVBSTypeInfoHolder requestAmazonAppStoreInstallation =
                new XoneVBSTypeInfoHolder(REQUEST_AMAZON_APP_STORE_INSTALLATION_TEXT, RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(REQUEST_AMAZON_APP_STORE_INSTALLATION_TEXT.toLowerCase(Locale.US), requestAmazonAppStoreInstallation);

        final String IS_SANDBOX_MODE_TEXT = "IsSandboxMode";
        XoneVBSTypeInfoHolder isSandboxMode =
                new XoneVBSTypeInfoHolder(IS_SANDBOX_MODE_TEXT, RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(IS_SANDBOX_MODE_TEXT.toLowerCase(Locale.US), isSandboxMode);

        final String GET_USER_DATA_TEXT = "GetUserData";
        XoneVBSTypeInfoHolder getUserData =
                new XoneVBSTypeInfoHolder(GET_USER_DATA_TEXT, RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(GET_USER_DATA_TEXT.toLowerCase(Locale.US), getUserData);

        final String VALIDATE_SKUS_TEXT = "ValidateSKUs";
        XoneVBSTypeInfoHolder validateSkus = new XoneVBSTypeInfoHolder(VALIDATE_SKUS_TEXT, RuntimeTypeInfoType.RTTI_FUNCTION);
        validateSkus.AddParam("productskus", 7, false);
        result.put(VALIDATE_SKUS_TEXT.toLowerCase(Locale.US), validateSkus);

        final String PURCHASE_TEXT = "Purchase";
        XoneVBSTypeInfoHolder purchase = new XoneVBSTypeInfoHolder(PURCHASE_TEXT, RuntimeTypeInfoType.RTTI_FUNCTION);
        purchase.AddParam("productsku", 1, false);
        result.put(PURCHASE_TEXT.toLowerCase(Locale.US), purchase);

        return result;
    }

    /**
     * Each annotated method becomes a property named after the Java method and wrapped around this
     * instance, so scripts call, for example, validateSkus or purchase directly on the object.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) return;
        for (Method scriptMethod : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, scriptMethod.getName(), new BaseFunctionJavaMethodWrapper(this, scriptMethod));
        }
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @ScriptAllowed
    @Override
    public String toString() {
        return "Amazon app store purchase script object";
    }

    /**
     * Polls userDataResponse once a second. Example: if the response is set 3.5 s in, the checks
     * at 0, 1, 2 and 3 s see null and the check after the fourth sleep finds it with nCount 4.
     * After 60 empty polls the loop ends with nCount 60 and a timeout is thrown, unless the
     * response landed during the last sleep, in which case it is still returned.
     */
    private NativeObjectWrapper waitForUserDataResponse(String functionName) throws InterruptedException {
        int nCount = 0;
        while ((nCount < RESPONSE_TIMEOUT) && (userDataResponse == null)) {
            TimeUnit.SECONDS.sleep(1);
            nCount ++;
        }

        if ((nCount == RESPONSE_TIMEOUT) && (userDataResponse == null)) {
            throw new IllegalStateException(functionName + "(): Timeout");
        }

        NativeObjectWrapper result = new NativeObjectWrapper(context, scriptRuntime, userDataResponse);
        // Clearing the field makes the next request wait for a new response instead of returning
        // this one again.
        userDataResponse = null;

        return result;
    }

    /**
     * Same polling and clearing as waitForUserDataResponse, applied to purchaseResponse.
     */
    private NativeObjectWrapper waitForPurchaseResponse(String functionName) throws InterruptedException {
        int nCount = 0;
        while ((nCount < RESPONSE_TIMEOUT) && (purchaseResponse == null)) {
            TimeUnit.SECONDS.sleep(1);
            nCount ++;
        }

        if ((nCount == RESPONSE_TIMEOUT) && (purchaseResponse == null)) {
            throw new IllegalStateException(functionName + "(): Timeout");
        }

        NativeObjectWrapper result = new NativeObjectWrapper(context, scriptRuntime, purchaseResponse);
        purchaseResponse = null;

        return result;
    }

    private NativeObjectWrapper waitForPurchaseUpdatesResponse(String functionName) throws InterruptedException {
        int nCount = 0;
        while ((nCount < RESPONSE_TIMEOUT) && (purchaseUpdatesResponse == null)) {
            TimeUnit.SECONDS.sleep(1);
            nCount ++;
        }

        if ((nCount == RESPONSE_TIMEOUT) && (purchaseUpdatesResponse == null)) {
            throw new IllegalStateException(functionName + "(): Timeout");
        }

        NativeObjectWrapper result = new NativeObjectWrapper(context, scriptRuntime, purchaseUpdatesResponse);
        purchaseUpdatesResponse = null;

        return result;
    }

    /**
     * Same polling and clearing as waitForUserDataResponse, applied to productDataResponse.
     */
    private NativeObjectWrapper waitForProductDataResponse(String functionName) throws InterruptedException {
        int nCount = 0;
        while ((nCount < RESPONSE_TIMEOUT) && (productDataResponse == null)) {
            TimeUnit.SECONDS.sleep(1);
            nCount ++;
        }

        if ((nCount == RESPONSE_TIMEOUT) && (productDataResponse == null)) {
            throw new IllegalArgumentException(functionName + "(): Timeout");
        }

        NativeObjectWrapper result = new NativeObjectWrapper(context, scriptRuntime, productDataResponse);
        productDataResponse = null;

        return result;
    }

    /**
     * Returns normally when the store package is installed; otherwise it rethrows
     * NameNotFoundException with the calling script function's name in the message, e.g.
     * "GetUserData(): Amazon App Store is not installed".
     */
    private void isAmazonAppStoreInstalled(String functionName) throws PackageManager.NameNotFoundException {
        try {
            /* - Obtain application info
            */
            context.getPackageManager().getApplicationInfo(AMAZON_APP_STORE_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException exception) {
            throw new PackageManager.NameNotFoundException(functionName + "(): Amazon App Store is not installed");
        }
    }

    /**
     * Only the first instance in the process creates the listener, registers it and logs the
     * sandbox state; every instance, first or not, is then passed to setStoreObject.
     */
    private void registerPurchaseListener() {
        if (purchaseListener == null) {
            purchaseListener = new XOneAmazonAppStorePurchaseListener();
            PurchasingService.registerListener(context, purchaseListener);

            if (PurchasingService.IS_SANDBOX_MODE) {
                Utils.DebugLog("XOneAndroidFramework", "AmazonAppStore sandbox mode enabled");
            } else {
                Utils.DebugLog("XOneAndroidFramework", "AmazonAppStore sandbox mode disabled");
            }
        }

        purchaseListener.setStoreObject(this);
    }

    /**
     * These setters are the only writers of the response fields; a response set while no wait is
     * running stays in its field, and the next wait of that kind returns it at once.
     */
    public void setProductDataResponse(ProductDataResponse productDataResponse) {
        this.productDataResponse = productDataResponse;
    }

    public void setPurchaseResponse(PurchaseResponse purchaseResponse) {
        this.purchaseResponse = purchaseResponse;
    }

    public void setPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        this.purchaseUpdatesResponse = purchaseUpdatesResponse;
    }

    public void setUserDataResponse(UserDataResponse userDataResponse) {
        this.userDataResponse = userDataResponse;
    }

    /**
     * Any exception from the check, not just a missing package, is reported as false.
     */
    @ScriptAllowed
    public boolean isAmazonAppStoreInstalled() {
        try {
            isAmazonAppStoreInstalled("IsAmazonAppStoreInstalled");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any earlier file at the same path in the public Downloads folder is deleted first, and
     * delete's result is ignored, so a missing file is fine. The installer is then downloaded to
     * that path and the same File is passed to the installation intent; the method returns 0
     * unless one of these steps throws.
     */
    @ScriptAllowed
    public int requestAmazonAppStoreInstallation() throws Exception {
        final File apkFileName =
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "AmazonAppStore.apk");
        apkFileName.delete();

        Utils.downloadFileSync(AMAZON_APP_STORE_DOWNLOAD_LINK, apkFileName.getAbsolutePath());
        Utils.launchInstallationIntent(context, apkFileName);

        return 0;
    }

    @ScriptAllowed
    public static boolean isSandboxMode() {
        return PurchasingService.IS_SANDBOX_MODE;
    }

    /**
     * The request id returned by getUserData is only logged; the wait takes whatever user-data
     * response is stored, without matching ids.
     */
    @ScriptAllowed
    public NativeObjectWrapper getUserData() throws PackageManager.NameNotFoundException, InterruptedException {
        isAmazonAppStoreInstalled("GetUserData");
        Utils.DebugLog("XOneAndroidFramework", "GetUserData() requestId: " + PurchasingService.getUserData().toString());
        return waitForUserDataResponse("GetUserData");
    }

    /**
     * Deprecated alias that delegates unchanged to validateSkus; both names become script
     * properties.
     */
    @ScriptAllowed
    @Deprecated
    public NativeObjectWrapper validateSKUs(Object... args) throws PackageManager.NameNotFoundException, InterruptedException {
        return validateSkus(args);
    }

    @ScriptAllowed
    public NativeObjectWrapper validateSkus(Object... args) throws PackageManager.NameNotFoundException, InterruptedException {
        // Checks run in this order: store installed, exactly one non-null argument, then the
        // argument must be a XoneVBSVariable whose contents are a non-null, non-empty vector.
        isAmazonAppStoreInstalled("ValidateSKUs");

        Utils.CheckNullParameters("ValidateSKUs", args);
        Utils.CheckIncorrectParamCount("ValidateSKUs", args, 1);

        if (!(args[0] instanceof XoneVBSVariable)) {
            throw new IllegalArgumentException("ValidateSKUs" + "(): " + "Function parameter must be an array");
        }

        Vector<Object> productSkusVector = ((XoneVBSVariable) args[0]).GetContents();
        if (productSkusVector == null) {
            throw new IllegalArgumentException("ValidateSKUs" + "(): " + "Function parameter must be an array");
        }

        final int nListSize = productSkusVector.size();
        if (nListSize == 0) {
            throw new IllegalArgumentException("ValidateSKUs" + "(): " + "Array must not be empty");
        }

        // Duplicate SKUs collapse in the set, so contents ["a", "b", "a"] request data for two
        // SKUs; each element is stringified first, and one that becomes empty rejects the whole
        // call.
        final HashSet<String> productSkus = new HashSet<>(productSkusVector.size());

        for (int nCount = 0; nCount < productSkusVector.size(); nCount ++) {
            String productSku = StringUtils.SafeToString(productSkusVector.get(nCount));
            if (TextUtils.isEmpty(productSku)) {
                throw new IllegalArgumentException("ValidateSKUs" + "(): " + "Empty SKUs in array");
            }
            productSkus.add(productSku);
        }

        // The request is fired before waiting, and its returned id is not kept.
        PurchasingService.getProductData(productSkus);
        return waitForProductDataResponse("ValidateSKUs");
    }

    @ScriptAllowed
    public NativeObjectWrapper purchase(Object... args) throws InterruptedException, PackageManager.NameNotFoundException {
        isAmazonAppStoreInstalled("Purchase");

        Utils.CheckNullParameters("Purchase", args);
        Utils.CheckIncorrectParamCount("Purchase", args, 1);

        // The single argument is stringified with SafeToString; an empty result stops the call
        // before any purchase is started.
        final String sProductSKU = StringUtils.SafeToString(args[0]);

        if (TextUtils.isEmpty(sProductSKU)) {
            throw new IllegalArgumentException("Purchase" + "(): " + "sProductSKU == null");
        }

        // Blocks until a purchase response is stored or the 60 polls run out.
        PurchasingService.purchase(sProductSKU);
        return waitForPurchaseResponse("Purchase");
    }
}
