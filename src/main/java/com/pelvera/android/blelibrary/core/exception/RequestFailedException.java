package com.pelvera.android.blelibrary.core.exception;

import com.pelvera.android.blelibrary.core.Request;

/**
 * Thrown by a synchronous request that failed. The status is a GATT status or one of the
 * FailCallback.REASON_* values.
 */
public final class RequestFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final transient Request request;
    private final int status;

    public RequestFailedException(final Request request, final int status) {
        super("Request failed with status " + status);
        this.request = request;
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public Request getRequest() {
        return request;
    }
}
