package com.pelvera.android.script.callbacks;

import android.hardware.fingerprint.FingerprintManager;

import com.pelvera.android.script.runtimeobjects.BiometricAuthenticationResult;
import com.pelvera.android.script.runtimeobjects.XOneFingerprintManager;
import com.pelvera.android.script.threads.FingerprintManagerThreadFactory;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.Function;

/**
 * Passes fingerprint events to the script functions set by setCallback; every call goes through
 * one shared single-thread executor, so scripts run one at a time in arrival order.
 */
public class XOneFingerprintManagerAuthenticationCallback extends FingerprintManager.AuthenticationCallback {

    private static ExecutorService executorInstance;
    private final IXoneAndroidApp app;
    private final XOneFingerprintManager fm;
    private IXoneObject selfObject;
    private Function jsOnSuccess;
    private Function jsOnFailure;
    private Function jsOnHelp;

    public XOneFingerprintManagerAuthenticationCallback(IXoneAndroidApp app, XOneFingerprintManager fm) {
        this.app = app;
        this.fm = fm;
    }

    /**
     * Called when an unrecoverable error has been encountered and the operation is complete.
     *
     * @param errMsgId  an integer identifying the error message
     * @param errString A human-readable error string that can be shown in UI
     */
    public void onAuthenticationError(int errMsgId,
                                      CharSequence errString) {
        if (jsOnFailure == null) return;
        // Cancellation errors are dropped, so cancelling authentication never fires the failure
        // function; other errors pass their code and message.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) return;
        ScriptCallable callable = new ScriptCallable(app, selfObject, jsOnFailure, errMsgId, errString);
        getExecutor().submit(callable);
    }

    /**
     * Called when a recoverable error has been encountered during authentication. The help
     * string is provided to give the user guidance for what went wrong.
     *
     * @param helpMsgId  an integer identifying the error message
     * @param helpString a human-readable string that can be shown in UI
     */
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        if (jsOnHelp == null) return;
        ScriptCallable callable = new ScriptCallable(app, selfObject, jsOnHelp, helpMsgId, helpString);
        getExecutor().submit(callable);
    }

    /**
     * Called when a fingerprint is recognized.
     *
     * @param result An object containing authentication-related data
     */
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (jsOnSuccess == null) return;
        // The key pair is read when success arrives, not when the callback was set.
        ScriptCallable callable = new ScriptCallable(app, selfObject, jsOnSuccess,
                new BiometricAuthenticationResult(app, fm.getPublicKey(), fm.getPrivateKey()));
        getExecutor().submit(callable);
    }

    /**
     * Called when a fingerprint is valid but not recognized.
     */
    public void onAuthenticationFailed() {
        // A rejected fingerprint reuses the failure function with no arguments, so scripts can
        // tell it from an error by argument count.
        if (jsOnFailure == null) return;
        ScriptCallable callable = new ScriptCallable(app, selfObject, jsOnFailure);
        getExecutor().submit(callable);
    }

    /**
     * Replaces all four targets together; a null function disables its event. Calls already
     * submitted keep the functions captured earlier.
     */
    public void setCallback(
            IXoneObject xoneObject,
            Function onSuccess,
            Function onFailure,
            Function onHelp) {
        selfObject = xoneObject;
        jsOnSuccess = onSuccess;
        jsOnFailure = onFailure;
        jsOnHelp = onHelp;
    }

    /**
     * Created lazily on first use and shared by every instance of this class.
     */
    private static ExecutorService getExecutor() {
        if (executorInstance == null) {
            executorInstance = Executors.newSingleThreadExecutor(new FingerprintManagerThreadFactory());
        }
        return executorInstance;
    }
}
