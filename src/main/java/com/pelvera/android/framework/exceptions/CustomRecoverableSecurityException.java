package com.pelvera.android.framework.exceptions;

import android.app.RecoverableSecurityException;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * A RecoverableSecurityException with the intent (command and uri) needed to retry the operation
 * once the user has given consent.
 */
@RequiresApi(api = Build.VERSION_CODES.Q)
public class CustomRecoverableSecurityException extends RuntimeException {

    private final RecoverableSecurityException wrappedException;
    private final Intent data;

    public CustomRecoverableSecurityException(RecoverableSecurityException wrappedException, Intent data) {
        super(wrappedException);
        this.wrappedException = wrappedException;
        this.data = data;
    }

    public RecoverableSecurityException getWrappedException() {
        return wrappedException;
    }

    public Intent getData() {
        return data;
    }
}
