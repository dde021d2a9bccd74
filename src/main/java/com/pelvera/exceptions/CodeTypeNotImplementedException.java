/*
 * Unchecked exception that carries only a message, for a code type with no implementation.
 */
package com.pelvera.exceptions;

public class CodeTypeNotImplementedException extends RuntimeException {
    public CodeTypeNotImplementedException(String message) {
        super(message);
    }
}
