/*
 * Unchecked exception carrying only a message, for when a location cannot be found.
 */
package com.pelvera.maps.exceptions;

public class LocationNotFoundException extends RuntimeException {
    public LocationNotFoundException(String sMessage){
        super(sMessage);
    }
}
