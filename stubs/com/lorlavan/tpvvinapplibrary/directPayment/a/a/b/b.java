/*
 * Stand-in for the TPVV in-app payment SDK (com.lorlavan.tpvvinapplibrary): not the vendor's code.
 * Only the members this app calls. No payment is ever made through it: every payment answers
 * "unpaid" (not available). Only a test, by calling a listener itself, can deliver another answer.
 */
package com.lorlavan.tpvvinapplibrary.directPayment.a.a.b;

/** Direct payment answer: code (do_), message (if_) and operation data (for_). */
public class b {
    public String do_;
    public String if_;
    public a for_;
}
