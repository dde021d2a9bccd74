/*
 * Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc): not the vendor's code.
 * Only the members this app calls.
 */
package com.honeywell.aidc;

import java.util.EventObject;

public class BarcodeReadEvent extends EventObject {

    private final String sBarcodeData;

    public BarcodeReadEvent(Object source, String sBarcodeData) {
        super(source);
        this.sBarcodeData = sBarcodeData;
    }

    public String getBarcodeData() {
        return sBarcodeData;
    }
}
