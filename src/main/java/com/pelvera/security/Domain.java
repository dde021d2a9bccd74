package com.pelvera.security;

import java.util.HashSet;

/**
 * A domain of the ssl-config section of a security config file, with the host names also
 * accepted for it and its certificate pins.
 */
public class Domain {
	private final String sDomain;
	private final HashSet<String> lstAllowedHostnames = new HashSet<String>();
	private final HashSet<String> lstCertificatePins = new HashSet<String>();

	public Domain(String sDomain) {
		this.sDomain = sDomain;
	}

	public String getDomain() {
		return sDomain;
	}

	public void addAllowedHostname(String sHostname) {
		if (sHostname != null && sHostname.length() > 0) {
			lstAllowedHostnames.add(sHostname);
		}
	}

	public HashSet<String> getAllowedHostnames() {
		return lstAllowedHostnames;
	}

	public void addCertificatePin(String sPin) {
		if (sPin != null && sPin.length() > 0) {
			lstCertificatePins.add(sPin);
		}
	}

	public HashSet<String> getCertificatePins() {
		return lstCertificatePins;
	}
}
