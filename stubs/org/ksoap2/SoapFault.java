/*
 * Stand-in for org.ksoap2.SoapFault (ksoap2-android): not the vendor's code. A SOAP Fault
 * returned by the server.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	private static final long serialVersionUID = 1L;

	public final String faultcode;
	public final String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring == null ? faultcode : faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
