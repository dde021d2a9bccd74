/*
 * Stand-in for the TPVV in-app payment SDK (com.lorlavan.tpvvinapplibrary): not the vendor's code.
 * Only the members this app calls. No payment is ever made through it: every payment answers
 * "unpaid" (not available). Only a test, by calling a listener itself, can deliver another answer.
 */
package com.lorlavan.tpvvinapplibrary;

/** Base of a payment operation: takes a request and reports its outcome to the listener. */
public abstract class b {

    /** A request handed to do__2. */
    public interface a {
    }

    /** An outcome handed to the listener. */
    public interface b_2 {
    }

    public interface ResultListener {
        void do_(b_2 outcome);

        void if_(b_2 outcome);
    }

    protected ResultListener if_;

    public void setListener(ResultListener listener) {
        this.if_ = listener;
    }

    public abstract void do__2(a request);
}
