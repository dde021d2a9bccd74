/*
 * Stand-in for org.ksoap2.SoapEnvelope (ksoap2-android, not served by Maven Central): not the
 * vendor's code. Holds the SOAP version, the header elements and the body of a call.
 */
package org.ksoap2;

import org.kxml2.kdom.Element;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final int VER12 = 120;

	public static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public final int version;
	public Element[] headerOut;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public String getEnvelopeNamespace() {
		return version == VER12 ? ENV12 : ENV11;
	}
}
