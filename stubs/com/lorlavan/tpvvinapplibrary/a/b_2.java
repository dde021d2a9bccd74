/*
 * Stand-in for the TPVV in-app payment SDK (com.lorlavan.tpvvinapplibrary): not the vendor's code.
 * Only the members this app calls. No payment is ever made through it: every payment answers
 * "unpaid" (not available). Only a test, by calling a listener itself, can deliver another answer.
 */
package com.lorlavan.tpvvinapplibrary.a;

/** Client holding the connection the direct-payment fragment sends through. */
public class b_2 {

    /** Answer of a call: do_ on a response, if_ on an ErrorResponse. */
    public interface a {
        void do_(Object response);

        void if_(Object error);
    }

    public final a_2 do_;

    public b_2(a_2 connection) {
        this.do_ = connection;
    }
}
