/*
 * Exposes device fingerprint authentication to scripts, both as Rhino function properties and
 * through the case-insensitive Invoke and GetTypeInfo runtime interface. A script registers
 * success and failure callbacks with setCallback, then calls listen. Listen checks for a secure
 * lock screen and enrolled fingerprints, loads or creates an EC signing key in the Android
 * keystore on first use, and starts an authentication whose result goes to the callback object
 * built in the constructor. stopListening cancels the pending signal and detaches from the
 * activity. While listening, the object is registered as a lifecycle listener on the current edit
 * view, so onResume restarts authentication.
 */
package com.pelvera.android.script.runtimeobjects;

import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.callbacks.XOneFingerprintManagerAuthenticationCallback;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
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
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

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

/**
 * Works both as a callable Rhino function and as a runtime object; the key pair, listening flag
 * and cancellation signal belong to each instance.
 */
@ScriptAllowed
public class XOneFingerprintManager extends BaseFunction implements IRuntimeObject, IActivityLifecycleListener {
    private static final String TAG = "FingerprintManager";
    /**
     * Built once at class load with lowercased keys, so GetTypeInfo lookups ignore case; "Launch"
     * has no entry even though Invoke accepts it.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

    /**
     * Set by the static initializer and shared by all instances; addJavascriptFunctions turns each
     * entry into a script property.
     */
    private static ArrayList<Method> lstScriptAllowedMethods;
    private final IXoneAndroidApp app;
    private final IXoneApp appData;
    private final KeyguardManager keyguardManager;
    private final String sKeyName;
    /**
     * Null below API 23; typed access goes through getFingerprintManager.
     */
    private final Object fingerprintManager;
    /**
     * Null below API 23; it is cast both to XOneFingerprintManagerAuthenticationCallback in
     * setCallback and to FingerprintManager.AuthenticationCallback in listen.
     */
    private final Object authenticationCallback;
    /**
     * Set only after init loads or creates the key pair, so later listen calls reuse the keys.
     */
    private boolean bInitialized;
    /**
     * True after listen succeeds and cleared by stopListening; onResume reads it to decide whether
     * to listen again.
     */
    private boolean bIsListening;
    private PublicKey publicKey;
    private PrivateKey privateKey;

    /**
     * Replaced on every listen call; stopListening cancels it and clears it.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Weak, so this object does not keep the activity from being collected; read through
     * getActivity.
     */
    private WeakReference<IXoneActivity> lastEditViewReference;

    /**
     * Calling the object as a script function yields a new, independent instance bound to the same
     * app and appData, not this instance.
     */
    @Override
    public XOneFingerprintManager call(Context context, Scriptable scriptable, Scriptable scriptable1, Object[] objects) {
        return new XOneFingerprintManager(app, appData);
    }

    /**
     * The key alias comes from the application name, so an app named "Sales" uses
     * "Sales_fingerprint_key", and every instance in that app signs with the same keystore entry.
     * Script properties can be added here because the static initializer has already filled
     * lstScriptAllowedMethods.
     */
    public XOneFingerprintManager(IXoneAndroidApp app, IXoneApp appData) {
        this.app = app;
        this.appData = appData;

        if (isAndroidMarshmallowOrHigher()) {
            this.fingerprintManager = getSystemService("fingerprint");
            this.authenticationCallback = new XOneFingerprintManagerAuthenticationCallback(app, this);
        } else {
            this.fingerprintManager = null;
            this.authenticationCallback = null;
        }

        this.keyguardManager = getSystemService("keyguard");

        this.sKeyName = appData.getApplicationName() + "_fingerprint_key";
        addJavascriptFunctions();
    }

    /**
     * Only SetCallback declares a parameter; the other five entries are parameterless functions.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstRet = new Hashtable<>();
        XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetCallback", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("callback", 8, false);
        lstRet.put(ti.getName().toLowerCase(Locale.US), ti);
        ti = new XoneVBSTypeInfoHolder("IsHardwareAvailable", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstRet.put(ti.getName().toLowerCase(Locale.US), ti);
        ti = new XoneVBSTypeInfoHolder("HasEnrolledFingerprints", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstRet.put(ti.getName().toLowerCase(Locale.US), ti);
        ti = new XoneVBSTypeInfoHolder("Listen", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstRet.put(ti.getName().toLowerCase(Locale.US), ti);
        ti = new XoneVBSTypeInfoHolder("StopListening", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstRet.put(ti.getName().toLowerCase(Locale.US), ti);
        ti = new XoneVBSTypeInfoHolder("LaunchFingerprintSettings", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstRet.put(ti.getName().toLowerCase(Locale.US), ti);
        return lstRet;
    }

    // Below Marshmallow the script methods are looked up one by one by name
    static {
        // On API 23 and up, every @ScriptAllowed method is collected by annotation. The fallback
        // list names seven methods, with setCallback matched by its Object[] varargs signature.
        if (isAndroidMarshmallowOrHigher()) {
            lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneFingerprintManager.class, ScriptAllowed.class);
        } else {
            ArrayList<Method> listMethods = new ArrayList<>();
            listMethods.add(WrapReflection.SafeGetMethod(XOneFingerprintManager.class, "isHardwareAvailable"));
            listMethods.add(WrapReflection.SafeGetMethod(XOneFingerprintManager.class, "hasEnrolledFingerprints"));
            listMethods.add(WrapReflection.SafeGetMethod(XOneFingerprintManager.class, "listen"));
            listMethods.add(WrapReflection.SafeGetMethod(XOneFingerprintManager.class, "launch"));
            listMethods.add(WrapReflection.SafeGetMethod(XOneFingerprintManager.class, "stopListening"));
            listMethods.add(WrapReflection.SafeGetMethod(XOneFingerprintManager.class, "setCallback", new Class<?>[] {Object[].class}));
            listMethods.add(WrapReflection.SafeGetMethod(XOneFingerprintManager.class, "launchFingerprintSettings"));
            lstScriptAllowedMethods = listMethods;
        }
    }

    /**
     * Each property is named after the Java method, for example "isHardwareAvailable", and calls
     * it on this instance; an empty list leaves the object with no function properties.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (Method scriptableMethod : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, scriptableMethod.getName(), new BaseFunctionJavaMethodWrapper(this, scriptableMethod));
        }
    }

    /**
     * Expects exactly one argument: a script object holding onSuccess and onFailure functions and
     * an optional onHelp. A missing required function raises IllegalArgumentException. The sender
     * passed on is the global "self" when it is an IXoneObject, otherwise null. Returning this
     * allows chaining such as setCallback({...}).listen().
     */
    @ScriptAllowed
    public XOneFingerprintManager setCallback (Object... args){
        Utils.CheckNullParameters("SetCallback", args);
        Utils.CheckIncorrectParamCount("SetCallback", args, 1);
        NativeObject arg = (NativeObject) args[0];

        Function successFunction = RhinoUtils.SafeGetFunction(arg, "onSuccess");
        Function errorFunction   = RhinoUtils.SafeGetFunction(arg, "onFailure");
        Function helpFunction   = RhinoUtils.SafeGetFunction(arg, "onHelp", null);

        if (successFunction == null){
            throw new IllegalArgumentException("SetCallback" + "(): onSuccess callback not set");
        }

        if (errorFunction == null){
            throw new IllegalArgumentException("SetCallback" + "(): onFailure callback not set");
        }

        IXoneObject sender = getSelfObject();
        ((XOneFingerprintManagerAuthenticationCallback) authenticationCallback).setCallback(sender, successFunction, errorFunction, helpFunction);
        return this;
    }

    private IXoneAndroidApp getApp() {
        return app;
    }

    /**
     * Unchecked cast to whatever type the caller assigns the result to; a mismatch surfaces as a
     * ClassCastException at that assignment.
     */
    private <T> T getSystemService(String name) {
        return (T) getApp().getSystemService(name);
    }

    private FingerprintManager getFingerprintManager() {
        return (FingerprintManager) fingerprintManager;
    }

    private static boolean isAndroidMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Errors go to the current edit view: XoneFailWithMessageException is shown with its code, the
     * title "Error" and its message, and anything else goes to activity.handleError. With no edit
     * view, only the stack trace is printed.
     */
    public void handleError(Throwable t) {
        IXoneActivity activity = (IXoneActivity) getApp().getLastEditView();

        if (activity != null) {
            if (t instanceof XoneFailWithMessageException){
                XoneFailWithMessageException ex = (XoneFailWithMessageException)t;
                activity.HandleErrors(ex.getCode(), "Error", ex.getMessage());
            } else {
                activity.handleError(t);
            }
        } else {
            t.printStackTrace();
        }
    }

    /**
     * Reports problems by throwing, not by returning: UnsupportedOperationException when the
     * manager or hardware is missing, IllegalStateException when no fingerprint is enrolled.
     */
    public void isFingerprintScannerReady() {
        FingerprintManager manager = getFingerprintManager();

        if (manager == null || !manager.isHardwareDetected()) {
            throw new UnsupportedOperationException("Fingerprint scanner hardware not found on this device");
        }

        if (!getFingerprintManager().hasEnrolledFingerprints()) {
            throw new IllegalStateException("No fingerprints have been enrolled on this device");
        }
    }

    /**
     * Throws when the device has no secure lock screen, which listen and init both require before
     * touching the key.
     */
    private void isKeyguardSecure() {
        if (!keyguardManager.isKeyguardSecure()) {
            throw new IllegalStateException("Secure lock screen hasn't set up. Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint");
        }
    }

    /**
     * Never throws; answers false below API 23 or when no manager was obtained.
     */
    @ScriptAllowed
    public boolean isHardwareAvailable() {
        if (!isAndroidMarshmallowOrHigher())
            return false;

        FingerprintManager fpm = getFingerprintManager();

        if (fpm == null)
            return false;

        return fpm.isHardwareDetected();
    }

    /**
     * Unlike isHardwareAvailable, this throws when the manager is missing or no hardware is
     * detected, so scripts are told to check availability first.
     */
    @ScriptAllowed
    public boolean hasEnrolledFingerprints() {
        FingerprintManager fpm = getFingerprintManager();

        if (fpm == null)
            throw new UnsupportedOperationException("HasEnrolledFingerprints" + "(): No fingerprint hardware found on this device. " +
                    "Please do a fingerprintManager.isHardwareAvailable() check first.");

        if (!fpm.isHardwareDetected())
            throw new UnsupportedOperationException("HasEnrolledFingerprints" + "(): No fingerprint hardware found on this device. " +
                    "Please do a fingerprintManager.isHardwareAvailable() check first.");

        if (!isAndroidMarshmallowOrHigher())
            return false;

        return fpm.hasEnrolledFingerprints();
    }

    /**
     * Steps run in order: lock screen check, scanner readiness, lazy key setup, then signing and
     * authentication. Any failing check throws before authentication starts.
     */
    @ScriptAllowed
    public XOneFingerprintManager listen()
            throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException, InvalidAlgorithmParameterException, NoSuchProviderException, KeyStoreException {

        isKeyguardSecure();

        isFingerprintScannerReady();

        if (!bInitialized) {
            init();
        }

        FingerprintManager fpm = getFingerprintManager();

        if (fpm == null) {
            throw new UnsupportedOperationException("Fingerprint scanner hardware not found on this device");
        }

        // The algorithm matches the EC key with a SHA-256 digest created in init; wrapping the
        // signature in a CryptoObject ties it to the fingerprint authentication.
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKey);

        // A fresh CancellationSignal is stored in the field at the same moment it is passed in, so
        // stopListening can cancel exactly this request.
        fpm.authenticate(new FingerprintManager.CryptoObject(signature), cancellationSignal = new CancellationSignal(), 0, (FingerprintManager.AuthenticationCallback) authenticationCallback, null);

        // Registering on the current edit view lets onResume restart listening; the weak reference
        // lets stopListening remove the listener later. With no edit view nothing is registered,
        // but the flag is still set.
        IXoneActivity lastEditView = (IXoneActivity) getApp().getLastEditView();

        if (lastEditView != null) {
            lastEditView.addLifecycleListener(this);
            lastEditViewReference = new WeakReference<>(lastEditView);
        }

        bIsListening = true;

        return this;
    }

    /**
     * Calling this while not listening only clears the flag. The signal is cancelled only if it is
     * not already cancelled, and the field is nulled so later calls skip it.
     */
    @ScriptAllowed
    public XOneFingerprintManager stopListening() {
        if (cancellationSignal != null) {
            if (!cancellationSignal.isCanceled())
                cancellationSignal.cancel();

            cancellationSignal = null;
        }

        IXoneActivity lastEditView = getActivity();

        if (lastEditView != null)
            lastEditView.removeLifecycleListener(this);

        bIsListening = false;
        return this;
    }

    /**
     * Opens the general system security settings screen, started from the current edit view.
     */
    @ScriptAllowed
    public XOneFingerprintManager launchFingerprintSettings() {
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        getApp().getLastEditView().startActivity(intent);
        return this;
    }

    /**
     * The keystore is loaded with a null parameter because AndroidKeyStore reads no stream. A
     * certificate under the alias means the stored pair is reused; otherwise a P-256 key limited
     * to signing with SHA-256 is generated inside the keystore. bInitialized is set only at the
     * end, so a failure here retries on the next listen.
     */
    private void init() throws KeyStoreException, UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException {
        KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");

        isKeyguardSecure();

        FingerprintManager fpm = getFingerprintManager();

        if (fpm == null)
            throw new UnsupportedOperationException("Fingerprint scanner hardware not found on this device");

        if (!fpm.hasEnrolledFingerprints())
            throw new IllegalStateException("Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint");

        keystore.load(null);

        Certificate cert = keystore.getCertificate(getKeyName());

        if (cert != null) {
            publicKey = cert.getPublicKey();
            privateKey = (PrivateKey) keystore.getKey(getKeyName(), null);
        } else {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(getKeyName(), KeyProperties.PURPOSE_SIGN);

            builder.setDigests(KeyProperties.DIGEST_SHA256);

            ECGenParameterSpec spec = new ECGenParameterSpec("secp256r1");
            builder.setAlgorithmParameterSpec(spec);

            keyPairGenerator.initialize(builder.build());
            KeyPair kp = keyPairGenerator.generateKeyPair();

            publicKey = kp.getPublic();
            privateKey = kp.getPrivate();
        }

        bInitialized = true;
    }

    private IXoneActivity getActivity() {
        return lastEditViewReference == null ? null : lastEditViewReference.get();
    }

    private String getKeyName() {
        return sKeyName;
    }

    /**
     * Reads "self" from the global script scope; a missing value or any value that is not an
     * IXoneObject gives null.
     */
    private IXoneObject getSelfObject(){
        Object self = XOneJavascript.getGlobalScope().get("self");

        if (self instanceof IXoneObject){
           return (IXoneObject)self;
        }

        return null;
    }

    /**
     * Both key getters return null until init has completed.
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Names are matched in lowercase, so "Listen" and "LISTEN" behave alike; args are used only by
     * setcallback. Unknown names throw IllegalArgumentException prefixed with getName(), which is
     * "FingerprintManager".
     */
    @Override
    public Object Invoke(String sIdentifier, int invocationFlags, Object[] args) throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchProviderException {
        switch (sIdentifier.toLowerCase(Locale.US)){
            case "ishardwareavailable":
                return isHardwareAvailable();
            case "hasenrolledfingerprints":
                return hasEnrolledFingerprints();
            case "listen":
                return listen();
            case "launch":
                return launch();
            case "stoplistening":
                return stopListening();
            case "setcallback":
                return setCallback(args);
            case "launchfingerprintsettings":
                return launchFingerprintSettings();
            default:
                throw new IllegalArgumentException(getName() + ": Function/method/property " + sIdentifier + " not implemented.");
        }
    }

    /**
     * Lowercases the identifier before lookup; names without an entry return null.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sIdentifier) {
        sIdentifier = sIdentifier.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(sIdentifier)) {
            return lstTypeInfoList.get(sIdentifier);
        }

        return null;
    }

    /**
     * Does nothing but return this, so scripts can chain from it.
     */
    @ScriptAllowed
    public XOneFingerprintManager launch() {
        return this;
    }

    /**
     * Restarts authentication when the activity resumes while listening; exceptions go to
     * handleError instead of escaping into the activity lifecycle.
     */
    @Override
    public void onResume() {
        try {
            if (bIsListening) {
                listen();
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Pausing does nothing, so authentication is not cancelled here.
     */
    @Override
    public void onPause() {
    }

    /**
     * This object has no property manager, default method or scope, so all three return null.
     */
    @Override
    public Object GetPropertyManager(String s, Object[] objects) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    /**
     * Also supplies the prefix of the error Invoke throws for unknown names.
     */
    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
