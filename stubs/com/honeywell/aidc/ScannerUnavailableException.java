/*
 * Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc): not the vendor's code.
 * Only the members this app calls.
 */
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {

    public ScannerUnavailableException(String sMessage) {
        super(sMessage);
    }
}
