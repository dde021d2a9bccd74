/*
 * Stand-in for org.xmlrpc.android.XMLRPCException (android-xmlrpc, not served by Maven
 * Central): not the vendor's code. Failure of an XML-RPC call.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(Throwable cause) {
		super(cause);
	}

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
