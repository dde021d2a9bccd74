package com.pelvera.android.blelibrary.core.exception;

import com.pelvera.android.blelibrary.core.Request;

/**
 * Thrown by a synchronous request that could not be run at all.
 */
public final class InvalidRequestException extends Exception {
    private static final long serialVersionUID = 1L;

    private final transient Request request;

    public InvalidRequestException(final Request request) {
        super("Invalid request");
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}
