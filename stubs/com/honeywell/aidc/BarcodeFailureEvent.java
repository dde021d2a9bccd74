/*
 * Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc): not the vendor's code.
 * Only the members this app calls.
 */
package com.honeywell.aidc;

import java.util.EventObject;

public class BarcodeFailureEvent extends EventObject {

    public BarcodeFailureEvent(Object source) {
        super(source);
    }
}
