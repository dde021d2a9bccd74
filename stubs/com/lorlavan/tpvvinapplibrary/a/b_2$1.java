/*
 * Stand-in for the TPVV in-app payment SDK (com.lorlavan.tpvvinapplibrary): not the vendor's code.
 * Only the members this app calls. No payment is ever made through it: every payment answers
 * "unpaid" (not available). Only a test, by calling a listener itself, can deliver another answer.
 */
package com.lorlavan.tpvvinapplibrary.a;

/** Passes a connection answer on to the caller's callback. */
public class b_2$1 implements b_2.a {

    private final b_2 client;
    private final b_2.a callback;

    public b_2$1(b_2 client, b_2.a callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void do_(Object response) {
        callback.do_(response);
    }

    @Override
    public void if_(Object error) {
        callback.if_(error);
    }
}
