/*
 * Stand-in for org.xmlrpc.android.XMLRPCFault (android-xmlrpc): not the vendor's code. A fault
 * struct returned by the server.
 */
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {
	private static final long serialVersionUID = 1L;

	private final int faultCode;
	private final String faultString;

	public XMLRPCFault(String faultString, int faultCode) {
		super("XMLRPC Fault: " + faultString + " [code " + faultCode + "]");
		this.faultString = faultString;
		this.faultCode = faultCode;
	}

	public int getFaultCode() {
		return faultCode;
	}

	public String getFaultString() {
		return faultString;
	}
}
