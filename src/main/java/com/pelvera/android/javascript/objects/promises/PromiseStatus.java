/*
 * Lifecycle states of a promise, each printing as its own uppercase name through toString.
 */
package com.pelvera.android.javascript.objects.promises;

enum PromiseStatus {
    PENDING("PENDING"),
    FULFILLED("FULFILLED"),
    REJECTED("REJECTED");

    private final String sValue;

    PromiseStatus(String sValue) {
        this.sValue = sValue;
    }

    @Override
    public String toString() {
        return sValue;
    }
}
