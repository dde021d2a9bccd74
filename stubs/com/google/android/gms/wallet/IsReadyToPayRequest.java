/*
 * Stand-in for play-services-wallet (com.google.android.gms.wallet): not the vendor's code.
 * Only the members this app calls. There is no Google Pay here: the client is never ready to pay
 * and no payment sheet is ever shown, so nothing is ever paid.
 */
package com.google.android.gms.wallet;

public class IsReadyToPayRequest {

    private final String sJson;

    private IsReadyToPayRequest(String sJson) {
        this.sJson = sJson;
    }

    public static IsReadyToPayRequest fromJson(String sJson) {
        return new IsReadyToPayRequest(sJson);
    }

    public String toJson() {
        return sJson;
    }
}
