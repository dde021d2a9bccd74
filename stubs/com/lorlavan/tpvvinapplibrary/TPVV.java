/*
 * Stand-in for the TPVV in-app payment SDK (com.lorlavan.tpvvinapplibrary): not the vendor's code.
 * Only the members this app calls. No payment is ever made through it: every payment answers
 * "unpaid" (not available). Only a test, by calling a listener itself, can deliver another answer.
 */
package com.lorlavan.tpvvinapplibrary;

import android.content.Context;

public final class TPVV {

    /** Code of the "not available" answer. */
    public static final String ERROR_NOT_AVAILABLE = "NOT_AVAILABLE";

    private TPVV() {
    }

    /**
     * No payment gateway behind the stand-in: the result is always KO, the payment stays unpaid.
     */
    public static void doWebViewPayment(Context context, String sOrder, Double amount, String sTransactionType,
                                        String sIdentifier, String sDescription, IPaymentResult result) {
        if (result != null)
            result.paymentResultKO(new ErrorResponse(ERROR_NOT_AVAILABLE, "Payment not available: unpaid"));
    }
}
