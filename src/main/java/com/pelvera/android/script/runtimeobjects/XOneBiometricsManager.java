/*
 * Exposes biometric authentication to Rhino scripts: a script calls SetCallback with an object
 * holding onSuccess and onFailure functions and optional prompt texts, then Listen or Launch to
 * show an androidx BiometricPrompt over the current edit view. Before the first prompt, init
 * checks for a secure lock screen and for biometrics, then loads or creates an EC signing key pair
 * in AndroidKeyStore under an alias built from the app name. The public invokeOnSuccessCallback
 * and invokeOnFailureCallback methods forward results to the stored script functions; success
 * hands over the key pair inside a BiometricAuthenticationResult. Each script function runs with
 * the global "self" temporarily replaced by the object captured at SetCallback time.
 */
package com.pelvera.android.script.runtimeobjects;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricPrompt.PromptInfo;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.callbacks.XOneBiometricsManagerAuthenticationCallback;
import com.pelvera.android.script.runnables.AuthenticateRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@ScriptAllowed
public class XOneBiometricsManager extends BaseFunction implements IRuntimeObject {

    private static final String TAG = "BiometricsManager";

    /**
     * Calling the object as a script function builds a fresh instance with the same app and
     * appData. That instance has no callbacks, texts or key state, so SetCallback must be called
     * on it again.
     */
    @Override
    public XOneBiometricsManager call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new XOneBiometricsManager(app, appData);
    }

    @Override
    public Object Invoke(String member_name, int nOffset, Object[] varArg) throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchProviderException {

        // Member names match without regard to case, so "SetCallback", "SETCALLBACK" and
        // "setcallback" all reach the same branch. Locale.US keeps the lowering stable under
        // locales with special casing rules.
        String loMethodName = member_name.toLowerCase(Locale.US);
        
        switch (loMethodName) {
            case "setcallback":
                return setCallback(varArg);
            case "listen":
                return listen(varArg);
            // Only SetCallback and Listen go through this dispatch path. Launch, the availability
            // checks and the settings launchers are reached only through the JavaScript wrappers.
            default:
                throw new IllegalArgumentException(getName() + ": Function/method/property " + member_name + " not implemented.");
        }
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sMember) {

        // Lookup uses the same lower-cased keys that createTypeInfoData stores. A member with no
        // entry, such as "launch", gives null.
        String loMember = sMember.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(loMember))
            return lstTypeInfoList.get(loMember);

        return null;
    }

    @ScriptAllowed
    public XOneBiometricsManager setCallback(Object... arguments) {

        String lsMethodName = "SetCallback";

        Utils.CheckNullParameters(lsMethodName, arguments);

        Utils.CheckIncorrectParamCount(lsMethodName, arguments, 1);

        // A non-NativeObject argument fails here with a ClassCastException.
        NativeObject loCallback = (NativeObject) arguments[0];

        jsOnSuccess = RhinoUtils.SafeGetFunction(loCallback, "onSuccess");

        jsOnFailure = RhinoUtils.SafeGetFunction(loCallback, "onFailure");

        // Both functions are required, so a callback object with only onSuccess is rejected after
        // both fields have already been overwritten.
        if (jsOnSuccess == null) {
            throw new IllegalArgumentException(lsMethodName + "(): onSuccess callback not set");
        }

        if (jsOnFailure == null) {
            throw new IllegalArgumentException(lsMethodName + "(): onFailure callback not set");
        }

        // Each text falls back to a default when missing: the app name or "XOne" for the title, an
        // empty string for the description and subtitle, and the platform "Cancel" string for the
        // negative button.
        sTitle = RhinoUtils.SafeGetString(loCallback, "title", getDefaultTitle());

        sDescription = RhinoUtils.SafeGetString(loCallback, "description", getDefaultDescription());

        sSubtitle = RhinoUtils.SafeGetString(loCallback, "subtitle", getDefaultSubtitle());

        sNegativeButtonText = RhinoUtils.SafeGetString(loCallback, "negativeButtonText", getDefaultNegativeButtonText());

        // Captures the script "self" that is current now, so that callbacks fired later from
        // another thread still see it.
        this.selfObject = getSelfObject();

        return this;
    }

    @ScriptAllowed
    public XOneBiometricsManager listen(Object... arguments) throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException {

        // The prompt is attached to the last edit view, and BiometricPrompt needs a
        // FragmentActivity. Any other activity type, or no activity at all (null fails
        // instanceof), is rejected before any key work.
        IXoneActivity activity = getActivity();

        if (!(activity instanceof FragmentActivity)) {
            throw new NullPointerException("Listen" + "(): No last edit view found");
        }

        // init runs only until it first succeeds. If it throws, for example because no biometric
        // is enrolled, the next Listen call tries again.
        if (!bInitialized) {
            init();
        }

        PromptInfo.Builder loPromptInfoBuilder = new PromptInfo.Builder();

        loPromptInfoBuilder.setTitle(sTitle);
        loPromptInfoBuilder.setDescription(sDescription);
        loPromptInfoBuilder.setSubtitle(sSubtitle);
        // BiometricPrompt.PromptInfo requires non-empty negative button text when device
        // credentials are not allowed. The default cancel string meets that rule.
        loPromptInfoBuilder.setNegativeButtonText(sNegativeButtonText);

        // A new prompt and callback object are made on every call. They share the single executor
        // from getExecutor, which is where the prompt delivers its results.
        BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity) activity, getExecutor(), new XOneBiometricsManagerAuthenticationCallback(this));

        PromptInfo promptInfo = loPromptInfoBuilder.build();

        // authenticate is always issued on the UI thread: directly when already on it, otherwise
        // wrapped in an AuthenticateRunnable and posted through runOnUiThread.
        if (Utils.isUiThread()) {
            biometricPrompt.authenticate(promptInfo);
        } else {
            activity.runOnUiThread(new AuthenticateRunnable(activity, biometricPrompt, promptInfo));
        }

        return this;
    }

    @ScriptAllowed
    public XOneBiometricsManager launch() throws CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException {

        IXoneActivity activity = getActivity();

        if (!(activity instanceof FragmentActivity)) {
            throw new NullPointerException("Launch" + "(): No last edit view found");
        }

        if (!bInitialized) {
            init();
        }

        PromptInfo.Builder loPromptInfoBuilder = new PromptInfo.Builder();

        loPromptInfoBuilder.setTitle(sTitle);
        loPromptInfoBuilder.setDescription(sDescription);
        loPromptInfoBuilder.setSubtitle(sSubtitle);
        loPromptInfoBuilder.setNegativeButtonText(sNegativeButtonText);

        BiometricPrompt biometricPrompt = new BiometricPrompt((FragmentActivity) activity, getExecutor(), new XOneBiometricsManagerAuthenticationCallback(this));

        PromptInfo promptInfo = loPromptInfoBuilder.build();

        if (Utils.isUiThread()) {
            biometricPrompt.authenticate(promptInfo);
        } else {
            activity.runOnUiThread(new AuthenticateRunnable(activity, biometricPrompt, promptInfo));
        }

        return this;
    }

    @ScriptAllowed
    public boolean isHardwareAvailable() {
        if (isUnsupportedAndroidVersion()) {
            return false;
        }

        return isBiometricsAvailable(false);
    }

    @ScriptAllowed
    public boolean hasEnrolledFingerprints() {
        if (isUnsupportedAndroidVersion()) {
            return false;
        }

        return isBiometricsAvailable(true);
    }

    @ScriptAllowed
    @Deprecated
    public XOneBiometricsManager launchFingerprintSettings() {
        return launchSecuritySettings();
    }

    @ScriptAllowed
    public XOneBiometricsManager launchSecuritySettings() {

        // Opens the general security settings screen, where the user can set up a lock screen and
        // biometrics. That is what init requires before a prompt can be shown.
        Intent loIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);

        IXoneAndroidApp loAndroidApp = (IXoneAndroidApp) app.getApplicationContext();

        loAndroidApp.getLastEditView().startActivity(loIntent);

        return this;
    }

    @Override
    public Object GetPropertyManager(String sProp, Object[] varArg) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    private static boolean isUnsupportedAndroidVersion() {
        // Android M (API 23) introduced FingerprintManager and KeyGenParameterSpec, so older
        // devices have no supported path here.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {

        Hashtable<String, IRuntimeTypeInfo> loResult = new Hashtable<>();

        XoneVBSTypeInfoHolder
                setCallback_typeInfo =
                new XoneVBSTypeInfoHolder("SetCallback", RuntimeTypeInfoType.RTTI_FUNCTION);

        // The parameter is named "callback" and is the single argument that SetCallback requires.
        setCallback_typeInfo.AddParam("callback", 8, false);
        loResult.put(setCallback_typeInfo.getName().toLowerCase(Locale.US), setCallback_typeInfo);

        XoneVBSTypeInfoHolder
                listen_typeInfo =
                new XoneVBSTypeInfoHolder("Listen", RuntimeTypeInfoType.RTTI_FUNCTION);

        // Listen is registered with no parameters, matching that listen ignores its arguments.
        loResult.put(listen_typeInfo.getName().toLowerCase(Locale.US), listen_typeInfo);

        return loResult;
    }

    private void addJavascriptFunctions() {

        // The list is filled from reflection once per class, so this loop exposes the same method
        // set on every instance.
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (Method method : lstScriptAllowedMethods) {
            // Each annotated method becomes a property under its Java name, for example
            // "setCallback" or "isHardwareAvailable", and calls go back into this instance.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    public XOneBiometricsManager(IXoneAndroidApp app, IXoneApp appData) {
        this.app = app;
        this.appData = appData;
        // The static lstScriptAllowedMethods is already filled when any constructor runs, because
        // static initializers finish before the first instance is made.
        addJavascriptFunctions();
    }

    private void init() throws KeyStoreException, UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException {

        // Order matters: the keyguard and biometrics checks run before the keystore is loaded. On
        // a device without a lock screen or biometrics, init throws without ever touching or
        // creating the key.
        KeyStore loKeyStore = KeyStore.getInstance("AndroidKeyStore");

        isKeyguardSecure();
        checkIfBiometricsAvailable();

        loKeyStore.load(null);

        String loPreviousKey = getKeyName();

        // A stored certificate under the alias means a key pair from an earlier run exists, so it
        // is reused instead of replaced. Both keys then come from AndroidKeyStore, which needs no
        // password, hence the null.
        Certificate loKey = loKeyStore.getCertificate(loPreviousKey);

        if (loKey != null) {
            publicKey = loKey.getPublicKey();
            privateKey = (PrivateKey) loKeyStore.getKey(loPreviousKey, null);
        } else {
            // A new pair is an EC key on the P-256 curve (secp256r1) with SHA-256 digests, and may
            // only be used for signing. The private key is generated inside AndroidKeyStore under
            // the same alias that the lookup above uses.
            KeyPairGenerator loKeyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            KeyGenParameterSpec.Builder loKeyGenParameterSpecBuilder = new KeyGenParameterSpec.Builder(getKeyName(), KeyProperties.PURPOSE_SIGN);
            loKeyGenParameterSpecBuilder.setDigests(KeyProperties.DIGEST_SHA256);
            loKeyGenParameterSpecBuilder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));

            loKeyPairGenerator.initialize(loKeyGenParameterSpecBuilder.build());

            KeyPair loKeyPair = loKeyPairGenerator.generateKeyPair();

            this.publicKey = loKeyPair.getPublic();
            this.privateKey = loKeyPair.getPrivate();
        }
        // Set last, so that any exception above leaves the manager uninitialized.
        bInitialized = true;
    }

    private void checkIfBiometricsAvailable() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new UnsupportedOperationException("Biometric authentication is not supported on this device");
        }

        // From Android Q the platform BiometricManager covers every biometric type. Every result
        // other than success throws, and codes without their own case, such as
        // BIOMETRIC_ERROR_NO_HARDWARE, fall to the default message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            BiometricManager loBiometricManager = getSystemService(android.content.Context.BIOMETRIC_SERVICE);
            if (loBiometricManager == null) {
                throw new IllegalStateException("Cannot obtain BiometricManager instance");
            }

            int loResult = loBiometricManager.canAuthenticate();

            switch (loResult) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    return;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    throw new IllegalStateException("No biometric method has been enrolled yet on this device");
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    throw new IllegalStateException("Biometrics hardware is unavailable");
                default:
                    throw new IllegalStateException("Unknown result: " + loResult);
            }
        }

        // Reached only on Android M through P, because the Q branch always returns or throws.
        FingerprintManager loFingerprintManager = getSystemService(android.content.Context.FINGERPRINT_SERVICE);
        if (loFingerprintManager == null) {
            throw new IllegalStateException("Cannot obtain FingerprintManager instance");
        }

        if (!loFingerprintManager.isHardwareDetected()) {
            throw new IllegalStateException("Fingerprint hardware is unavailable");
        }

        if (!loFingerprintManager.hasEnrolledFingerprints()) {
            throw new IllegalStateException("No fingerprints have been enrolled yet on this device");
        }
    }

    /**
     * With bEnrolledRequired false, hardware without anything enrolled counts as available.
     */
    private boolean isBiometricsAvailable(boolean bEnrolledRequired) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            BiometricManager loBiometricManager = getSystemService(android.content.Context.BIOMETRIC_SERVICE);

            if (loBiometricManager == null) {
                return false;
            }

            int nResult = loBiometricManager.canAuthenticate();
            // With bEnrolledRequired false, a result of BIOMETRIC_ERROR_NONE_ENROLLED still gives
            // true. With it true, only BIOMETRIC_SUCCESS does.
            return nResult == BiometricManager.BIOMETRIC_SUCCESS
                    || (!bEnrolledRequired && nResult == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        }

        FingerprintManager loFingerprintManager = getSystemService(android.content.Context.FINGERPRINT_SERVICE);
        if (loFingerprintManager == null) {
            return false;
        }

        if (!loFingerprintManager.isHardwareDetected()) {
            return false;
        }

        // The short-circuit skips the enrolment query when it is not needed. Hardware present with
        // nothing enrolled and bEnrolledRequired false gives true.
        return !bEnrolledRequired || loFingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Despite its name, this returns nothing and throws when no secure lock screen (PIN, pattern
     * or password) is set.
     */
    private void isKeyguardSecure() {
        KeyguardManager loKeyguardManager = getSystemService(android.content.Context.KEYGUARD_SERVICE);

        if (loKeyguardManager == null) {
            throw new IllegalStateException("Cannot obtain KeyguardManager instance");
        }

        if (!loKeyguardManager.isKeyguardSecure()) {
            throw new IllegalStateException("Secure lock screen hasn't set up. Go to 'Settings -> Security -> Biometrics' to set up a biometric authentication method");
        }
    }

    private String getKeyName() {
        // Each application name gets its own alias, for example "Demo" gives "Demo_biometric_key",
        // so different apps do not share a key.
        return appData.getApplicationName() + "_biometric_key";
    }

    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) app.getApplicationContext();
    }

    /**
     * The cast is unchecked: a wrong target type fails with a ClassCastException at the caller's
     * assignment, not here.
     */
    private <T> T getSystemService(String name) {
        return (T) app.getSystemService(name);
    }

    private String getString(int id) {
        return getResources().getString(id);
    }

    private Resources getResources() {
        return app.getResources();
    }

    private String getDefaultTitle() {
        String tmpTitle = getApp().getAppName();
        // TextUtils.isEmpty treats null and "" alike, so either case falls back to "XOne".
        return TextUtils.isEmpty(tmpTitle) ? "XOne" : tmpTitle;
    }

    private String getDefaultDescription() {
        return "";
    }

    private String getDefaultSubtitle() {
        return "";
    }

    private String getDefaultNegativeButtonText() {
        return getString(android.R.string.cancel);
    }

    /**
     * Created lazily on first use and then reused by every prompt from this instance, so its
     * callbacks run one at a time on a single background thread.
     */
    private ExecutorService getExecutor() {
        if (tmpExecutor != null) {
            return tmpExecutor;
        }

        return tmpExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * A null throwable is ignored. Without an edit view the error is only printed, and with one,
     * XoneFailWithMessageException keeps its own code and message under the title "Error".
     */
    public void handleError(Throwable ex) {

        if (ex == null) {
            return;
        }

        IXoneActivity loActivity = ((IXoneActivity) getApp().getLastEditView());

        if (loActivity == null) {
            ex.printStackTrace();
            return;
        }

        if (ex instanceof XoneFailWithMessageException) {

            XoneFailWithMessageException xoneException = (XoneFailWithMessageException) ex;
            loActivity.HandleErrors(xoneException.getCode(), "Error",
                    xoneException.getMessage());
        } else {
            loActivity.handleError(ex);
        }
    }

    /**
     * Both keys stay null until init has succeeded.
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    private IXoneActivity getActivity() {
        return (IXoneActivity) getApp().getLastEditView();
    }

    private IXoneObject getSelfObject() {

        // Whatever "self" holds now is kept only when it is an IXoneObject. Any other value,
        // including no value, stores null.
        Object self = XOneJavascript.getGlobalScope().get("self");

        return self instanceof IXoneObject ? (IXoneObject) self : null;
    }

    public void invokeOnSuccessCallback() {

        if (jsOnSuccess == null) {
            return;
        }

        // On success the script receives a single result object carrying the app and both keys
        // from init.
        invokeCallback(jsOnSuccess, new BiometricAuthenticationResult(app, getPublicKey(), getPrivateKey()));
    }

    public void invokeOnFailureCallback(int errorCode, CharSequence errString) {

        if (jsOnFailure == null) {
            return;
        }

        // The script failure function receives the error code and message as two separate
        // arguments.
        invokeCallback(jsOnFailure, errorCode, errString);
    }

    private void invokeCallback(Function callback, Object... arguments) {

        if (callback == null) {
            return;
        }

        ScriptableObject loGlobalScope = XOneJavascript.getGlobalScope();

        // With no global scope there is nowhere to set "self", so the function runs without the
        // swap.
        if (loGlobalScope == null) {
            XOneJavascript.run(callback, arguments);
            return;
        }

        // Run the callback with the "self" captured in setCallback(), then restore the previous one
        Object oldSelf = ScriptableObject.getProperty(loGlobalScope, "self");
        ScriptableObject.putProperty(loGlobalScope, "self", selfObject);

        try {
            XOneJavascript.run(callback, arguments);
        } finally {
            // Restoring in finally means a script that throws cannot leave the captured "self" in
            // place for later scripts.
            ScriptableObject.putProperty(loGlobalScope, "self", oldSelf);
        }
    }

    /**
     * Filled once when the class loads and used only for read lookups by GetTypeInfo.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneBiometricsManager.class, ScriptAllowed.class);

    private PublicKey publicKey;
    private PrivateKey privateKey;
    private String sTitle;
    private String sDescription;
    private String sSubtitle;
    private String sNegativeButtonText;
    /**
     * Both are set together by setCallback; until then, invoking either callback does nothing.
     */
    private Function jsOnSuccess;
    private Function jsOnFailure;
    private ExecutorService tmpExecutor;
    /**
     * Set only after init fully succeeds and never cleared, so the key lookup or generation runs
     * at most once per instance.
     */
    private boolean bInitialized;
    /**
     * Holds the "self" captured at setCallback time. It stays null until then, or when the global
     * was not an IXoneObject.
     */
    private IXoneObject selfObject;
    private final IXoneAndroidApp app;
    private final IXoneApp appData;
}
