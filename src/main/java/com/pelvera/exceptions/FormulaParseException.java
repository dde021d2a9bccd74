/*
 * Unchecked exception whose message is the formula text, with the underlying cause kept.
 */
package com.pelvera.exceptions;

public class FormulaParseException extends RuntimeException {
    public FormulaParseException(CharSequence formula, Throwable cause) {
        super(formula.toString(), cause);
    }
}
