/*
 * Stand-in for play-services-wallet (com.google.android.gms.wallet): not the vendor's code.
 * Only the members this app calls. There is no Google Pay here: the client is never ready to pay
 * and no payment sheet is ever shown, so nothing is ever paid.
 */
package com.google.android.gms.wallet;

public class PaymentDataRequest {

    private final String sJson;

    private PaymentDataRequest(String sJson) {
        this.sJson = sJson;
    }

    public static PaymentDataRequest fromJson(String sJson) {
        return new PaymentDataRequest(sJson);
    }

    public String toJson() {
        return sJson;
    }
}
