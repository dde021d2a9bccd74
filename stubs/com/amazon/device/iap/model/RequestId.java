/*
 * Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap): not the vendor's code.
 * Only the members this app calls. Nothing is ever bought or owned through it: every request is
 * answered NOT_SUPPORTED. Only a test, by calling a listener itself, can deliver another answer.
 */
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String sId = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return sId;
    }
}
