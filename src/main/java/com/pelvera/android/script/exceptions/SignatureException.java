package com.pelvera.android.script.exceptions;

/**
 * Unchecked, so it passes through callers that declare nothing.
 */
public class SignatureException extends RuntimeException {

    public SignatureException(String sMessage) {
        super(sMessage);
    }

    public SignatureException(String sMessage, Throwable cause) {
        super(sMessage, cause);
    }
}
