/*
 * Stand-in for the TPVV in-app payment SDK (com.lorlavan.tpvvinapplibrary): not the vendor's code.
 * Only the members this app calls. No payment is ever made through it: every payment answers
 * "unpaid" (not available). Only a test, by calling a listener itself, can deliver another answer.
 */
package com.lorlavan.tpvvinapplibrary.directPayment.b;

/** Direct payment data: card number (do_), expiry (for_) and security code (if_). */
public class a {
    public String do_;
    public String for_;
    public String if_;
}
