/*
 * Unchecked exception that only carries a message string, so callers need not declare it.
 */
package com.pelvera.android.openstreetmap.exceptions;

public class LocationNotFoundException extends RuntimeException {
    /**
     * @param sMessage Error message.
     */
    public LocationNotFoundException(String sMessage) {
        super(sMessage);
    }
}
