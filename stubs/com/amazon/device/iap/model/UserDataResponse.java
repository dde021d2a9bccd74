/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap): not the vendor's code.
 * Only the members this app calls. Nothing is ever bought or owned through it: every request is
 * answered NOT_SUPPORTED. Only a test, by calling a listener itself, can deliver another answer.
 */
package com.amazon.device.iap.model;

public final class UserDataResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;

    public UserDataResponse(RequestId requestId, RequestStatus requestStatus) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
