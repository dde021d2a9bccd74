/*
 * Unchecked exception that carries a StackOverflowError as its cause, so it can be thrown as a
 * RuntimeException.
 */
package com.pelvera.android.javascript.exceptions;

@SuppressWarnings("serial")
public class TooMuchRecursionException extends java.lang.RuntimeException {

	public TooMuchRecursionException(StackOverflowError soe) {
		super(soe);
	}
	
}
