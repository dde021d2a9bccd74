/*
 * Stand-in for the TPVV in-app payment SDK (com.lorlavan.tpvvinapplibrary): not the vendor's code.
 * Only the members this app calls. No payment is ever made through it: every payment answers
 * "unpaid" (not available). Only a test, by calling a listener itself, can deliver another answer.
 */
package com.lorlavan.tpvvinapplibrary.directPayment.a.a.a;

/** Direct payment data sent with the request. */
public class a {
    public String do_;
    public String if_;
    public String for_;
    public String try_;
    public String case_;
    public String byte_;
    public String catch_;
    public String int_;
    public String char_;
    public String this_;
    public String void_;
    public String new_;
    public String short_;
    public String class_;
    public String else_;
    public String long_;
    public String goto_;
    public String super_;
    public String while_;
    public String double_;
    public String import_;
    public String native_;
    public String throw_;
    public String break_;
    public String float_;
    public String const_;
    public String final_;
    public String public_;
    public String return_;
}
