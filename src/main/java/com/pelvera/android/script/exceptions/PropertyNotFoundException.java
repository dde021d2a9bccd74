package com.pelvera.android.script.exceptions;

/**
 * Thrown when a script asks for a property an object does not have. Unchecked; callers that
 * want a fallback catch it.
 */
public class PropertyNotFoundException extends RuntimeException {

    public PropertyNotFoundException(String sMessage) {
        super(sMessage);
    }
}
