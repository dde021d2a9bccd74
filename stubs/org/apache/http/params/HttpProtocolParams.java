/*
 * Stand-in for the legacy Apache HttpClient API (org.apache.http, dropped from Android and not
 * served for it by Maven Central): not the vendor's code. Only the members the project calls:
 * configuration holders for TrustAllSSLSocketFactory.getNewInsecureHttpClient.
 */
package org.apache.http.params;

import org.apache.http.HttpVersion;

public final class HttpProtocolParams {
	public static final String PROTOCOL_VERSION = "http.protocol.version";
	public static final String HTTP_CONTENT_CHARSET = "http.protocol.content-charset";

	private HttpProtocolParams() {
	}

	public static void setVersion(HttpParams params, HttpVersion version) {
		params.setParameter(PROTOCOL_VERSION, version);
	}

	public static void setContentCharset(HttpParams params, String charset) {
		params.setParameter(HTTP_CONTENT_CHARSET, charset);
	}
}
