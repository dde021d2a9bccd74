package com.pelvera.android.script.exceptions;

/**
 * Unchecked, so it passes through callers that declare nothing.
 */
public class ConnectionException extends RuntimeException {

    public ConnectionException(String sMessage) {
        super(sMessage);
    }

    public ConnectionException(String sMessage, Throwable cause) {
        super(sMessage, cause);
    }
}
