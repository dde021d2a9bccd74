/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap): not the vendor's code.
 * Only the members this app calls. Nothing is ever bought or owned through it: every request is
 * answered NOT_SUPPORTED. Only a test, by calling a listener itself, can deliver another answer.
 */
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class ProductDataResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Set<String> unavailableSkus) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.unavailableSkus = unavailableSkus == null ? Collections.<String>emptySet() : new HashSet<>(unavailableSkus);
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /** Every SKU asked for: none is available without the Amazon store. */
    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
