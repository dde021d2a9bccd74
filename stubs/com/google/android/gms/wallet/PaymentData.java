/*
 * Stand-in for play-services-wallet (com.google.android.gms.wallet): not the vendor's code.
 * Only the members this app calls. There is no Google Pay here: the client is never ready to pay
 * and no payment sheet is ever shown, so nothing is ever paid.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

public class PaymentData {

    private final String sJson;

    private PaymentData(String sJson) {
        this.sJson = sJson;
    }

    /** No payment is ever made here, so there is never payment data in a result. */
    public static PaymentData getFromIntent(Intent intent) {
        return null;
    }

    public String toJson() {
        return sJson;
    }
}
