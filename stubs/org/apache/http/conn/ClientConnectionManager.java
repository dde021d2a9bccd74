/*
 * Stand-in for the legacy Apache HttpClient API (org.apache.http, dropped from Android and not
 * served for it by Maven Central): not the vendor's code. Only the members the project calls:
 * configuration holders for TrustAllSSLSocketFactory.getNewInsecureHttpClient.
 */
package org.apache.http.conn;

import org.apache.http.conn.scheme.SchemeRegistry;

public interface ClientConnectionManager {
	SchemeRegistry getSchemeRegistry();

	void shutdown();
}
