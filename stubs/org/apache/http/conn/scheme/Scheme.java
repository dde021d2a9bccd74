/*
 * Stand-in for the legacy Apache HttpClient API (org.apache.http, dropped from Android and not
 * served for it by Maven Central): not the vendor's code. Only the members the project calls:
 * configuration holders for TrustAllSSLSocketFactory.getNewInsecureHttpClient.
 */
package org.apache.http.conn.scheme;

public final class Scheme {
	private final String name;
	private final SocketFactory socketFactory;
	private final int defaultPort;

	public Scheme(String name, SocketFactory socketFactory, int defaultPort) {
		this.name = name;
		this.socketFactory = socketFactory;
		this.defaultPort = defaultPort;
	}

	public String getName() {
		return name;
	}

	public SocketFactory getSocketFactory() {
		return socketFactory;
	}

	public int getDefaultPort() {
		return defaultPort;
	}
}
