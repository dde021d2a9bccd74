package com.norsarix.interfaces;

/**
 * Told when something ends, with the exception that ended it or null.
 */
public interface CompletedCallback {
    void onCompleted(Exception e);
}
