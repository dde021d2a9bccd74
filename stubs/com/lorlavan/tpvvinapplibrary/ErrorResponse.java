/*
 * Stand-in for the TPVV in-app payment SDK (com.lorlavan.tpvvinapplibrary): not the vendor's code.
 * Only the members this app calls. No payment is ever made through it: every payment answers
 * "unpaid" (not available). Only a test, by calling a listener itself, can deliver another answer.
 */
package com.lorlavan.tpvvinapplibrary;

public class ErrorResponse {

    private final String sCode;
    private final String sDesc;

    public ErrorResponse(String sCode, String sDesc) {
        this.sCode = sCode;
        this.sDesc = sDesc;
    }

    public String getCode() {
        return sCode;
    }

    public String getDesc() {
        return sDesc;
    }
}
