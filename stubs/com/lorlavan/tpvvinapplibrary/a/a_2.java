/*
 * Stand-in for the TPVV in-app payment SDK (com.lorlavan.tpvvinapplibrary): not the vendor's code.
 * Only the members this app calls. No payment is ever made through it: every payment answers
 * "unpaid" (not available). Only a test, by calling a listener itself, can deliver another answer.
 */
package com.lorlavan.tpvvinapplibrary.a;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;

import org.json.JSONObject;

/** Connection of the client. Nothing is ever sent: every call answers "not available". */
public class a_2 {

    public void do_(String sUrl, JSONObject body, b_2$1 answer) {
        answer.if_(new ErrorResponse(com.lorlavan.tpvvinapplibrary.TPVV.ERROR_NOT_AVAILABLE, "Payment not available: unpaid"));
    }
}
