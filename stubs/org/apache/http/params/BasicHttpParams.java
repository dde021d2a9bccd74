/*
 * Stand-in for the legacy Apache HttpClient API (org.apache.http, dropped from Android and not
 * served for it by Maven Central): not the vendor's code. Only the members the project calls:
 * configuration holders for TrustAllSSLSocketFactory.getNewInsecureHttpClient.
 */
package org.apache.http.params;

import java.util.HashMap;

public class BasicHttpParams implements HttpParams {
	private final HashMap<String, Object> parameters = new HashMap<String, Object>();

	@Override
	public Object getParameter(String name) {
		return parameters.get(name);
	}

	@Override
	public HttpParams setParameter(String name, Object value) {
		parameters.put(name, value);
		return this;
	}
}
