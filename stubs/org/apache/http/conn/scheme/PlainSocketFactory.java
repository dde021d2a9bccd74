/*
 * Stand-in for the legacy Apache HttpClient API (org.apache.http, dropped from Android and not
 * served for it by Maven Central): not the vendor's code. Only the members the project calls:
 * configuration holders for TrustAllSSLSocketFactory.getNewInsecureHttpClient.
 */
package org.apache.http.conn.scheme;

import java.net.Socket;

public class PlainSocketFactory implements SocketFactory {
	private static final PlainSocketFactory DEFAULT_FACTORY = new PlainSocketFactory();

	public static PlainSocketFactory getSocketFactory() {
		return DEFAULT_FACTORY;
	}

	@Override
	public Socket createSocket() {
		return new Socket();
	}
}
