/*
 * Stand-in for the legacy Apache HttpClient API (org.apache.http, dropped from Android and not
 * served for it by Maven Central): not the vendor's code. Only the members the project calls:
 * configuration holders for TrustAllSSLSocketFactory.getNewInsecureHttpClient.
 */
package org.apache.http.conn.scheme;

import java.util.LinkedHashMap;

public final class SchemeRegistry {
	private final LinkedHashMap<String, Scheme> schemes = new LinkedHashMap<String, Scheme>();

	public synchronized Scheme register(Scheme scheme) {
		return schemes.put(scheme.getName(), scheme);
	}

	public synchronized Scheme get(String name) {
		return schemes.get(name);
	}
}
