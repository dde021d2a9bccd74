/*
 * Stand-in for the legacy Apache HttpClient API (org.apache.http, dropped from Android and not
 * served for it by Maven Central): not the vendor's code. Only the members the project calls:
 * configuration holders for TrustAllSSLSocketFactory.getNewInsecureHttpClient.
 */
package org.apache.http;

public final class HttpVersion {
	public static final HttpVersion HTTP_1_0 = new HttpVersion(1, 0);
	public static final HttpVersion HTTP_1_1 = new HttpVersion(1, 1);

	private final int major;
	private final int minor;

	public HttpVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	@Override
	public String toString() {
		return "HTTP/" + major + "." + minor;
	}
}
