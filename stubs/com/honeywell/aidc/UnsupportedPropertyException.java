/*
 * Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc): not the vendor's code.
 * Only the members this app calls.
 */
package com.honeywell.aidc;

public class UnsupportedPropertyException extends Exception {

    public UnsupportedPropertyException(String sMessage) {
        super(sMessage);
    }
}
