package com.pelvera.android.script.runnables;

import androidx.biometric.BiometricPrompt;

import com.pelvera.interfaces.IXoneActivity;

/**
 * Shows a biometric prompt; posted to the UI thread when the script runs elsewhere.
 */
public class AuthenticateRunnable implements Runnable {

    private final IXoneActivity activity;
    private final BiometricPrompt biometricPrompt;
    private final BiometricPrompt.PromptInfo promptInfo;

    public AuthenticateRunnable(IXoneActivity activity, BiometricPrompt biometricPrompt, BiometricPrompt.PromptInfo promptInfo) {
        this.activity = activity;
        this.biometricPrompt = biometricPrompt;
        this.promptInfo = promptInfo;
    }

    @Override
    public void run() {
        // The activity may have gone while this was queued.
        if (activity == null || activity.isDestroyedCompat()) {
            return;
        }

        biometricPrompt.authenticate(promptInfo);
    }
}
