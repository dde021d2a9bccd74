package com.pelvera.android.script.callbacks;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import com.pelvera.android.script.runtimeobjects.XOneBiometricsManager;

/**
 * Passes biometric prompt results to the biometrics manager's script functions. The prompt calls
 * these on the manager's executor, so scripts run off the main thread.
 */
public class XOneBiometricsManagerAuthenticationCallback extends BiometricPrompt.AuthenticationCallback {

    private final XOneBiometricsManager biometricsManager;

    public XOneBiometricsManagerAuthenticationCallback(XOneBiometricsManager biometricsManager) {
        this.biometricsManager = biometricsManager;
    }

    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        // Cancelling the prompt, by the user or by the app, is not a failure.
        if (errorCode == BiometricPrompt.ERROR_CANCELED
                || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            return;
        }

        try {
            biometricsManager.invokeOnFailureCallback(errorCode, errString);
        } catch (Exception e) {
            biometricsManager.handleError(e);
        }
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        try {
            biometricsManager.invokeOnSuccessCallback();
        } catch (Exception e) {
            biometricsManager.handleError(e);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // A biometric that was read but not recognised: the prompt stays open for another try,
        // so nothing is reported yet.
    }
}
