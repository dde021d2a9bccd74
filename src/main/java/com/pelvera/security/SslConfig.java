package com.pelvera.security;

import java.util.ArrayList;
import java.util.List;

/**
 * The ssl-config section of a security config file: its domains.
 */
public class SslConfig {
	private final ArrayList<Domain> lstDomains = new ArrayList<Domain>();

	public void addDomain(Domain domain) {
		if (domain != null) {
			lstDomains.add(domain);
		}
	}

	public List<Domain> getDomains() {
		return lstDomains;
	}
}
