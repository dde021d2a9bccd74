/*
 * Stand-in for the legacy Apache HttpClient API (org.apache.http, dropped from Android and not
 * served for it by Maven Central): not the vendor's code. Only the members the project calls:
 * configuration holders for TrustAllSSLSocketFactory.getNewInsecureHttpClient.
 */
package org.apache.http.impl.client;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class DefaultHttpClient implements HttpClient {
	private final ClientConnectionManager connectionManager;
	private final HttpParams params;

	public DefaultHttpClient() {
		this(null, null);
	}

	public DefaultHttpClient(ClientConnectionManager connectionManager, HttpParams params) {
		this.params = params != null ? params : new BasicHttpParams();
		if (connectionManager == null) {
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			connectionManager = new ThreadSafeClientConnManager(this.params, registry);
		}
		this.connectionManager = connectionManager;
	}

	@Override
	public HttpParams getParams() {
		return params;
	}

	@Override
	public ClientConnectionManager getConnectionManager() {
		return connectionManager;
	}
}
