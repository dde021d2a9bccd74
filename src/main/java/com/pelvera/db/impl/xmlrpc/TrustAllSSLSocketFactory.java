/*
 * Builds an Apache HttpClient whose HTTPS sockets come from a TLS context with a trust manager
 * that accepts every client and server chain and only writes a debug log line, and whose host name
 * check accepts any name. The constructor initializes that context, and the two createSocket
 * overrides send socket creation through it instead of through the superclass's own
 * truststore-based setup. getNewInsecureHttpClient wires the factory into a scheme registry used
 * by a thread-safe connection manager, and falls back to a plain default client if any step
 * throws.
 */
package com.pelvera.db.impl.xmlrpc;

import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class TrustAllSSLSocketFactory  extends SSLSocketFactory {
	/**
	 * Created as a field initializer, so it exists before the constructor body runs; getInstance
	 * can throw NoSuchAlgorithmException, which the constructor declares.
	 */
	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		// Neither check method throws, so every chain is accepted; the only side effect of a check
		// is the debug log call.
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
				Utils.DebugLog("XOneAndroidFramework", "Warning, you are using allowUnsafeCertificates: true on an HTTP call. This is insecure and makes SSL worthless. Make sure you do not run this code on production releases");
			}
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				Utils.DebugLog("XOneAndroidFramework", "Warning, you are using allowUnsafeCertificates: true on an HTTP call. This is insecure and makes SSL worthless. Make sure you do not run this code on production releases");
			}
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};

		// Null key managers and a null SecureRandom leave those to the provider defaults, so only
		// the trust decision is replaced.
		sslContext.init(null, new TrustManager[] { tm }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Used when layering TLS over an already connected socket; delegating here keeps the
		// handshake on sslContext rather than on the superclass context.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	public static HttpClient getNewInsecureHttpClient() {
		HttpClient client = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream yields an empty store, which only satisfies the
			// superclass constructor since trust decisions come from sslContext.
			trustStore.load(null, null);

			SSLSocketFactory sf = new TrustAllSSLSocketFactory(trustStore);
			// With this verifier the host name is not compared with the certificate.
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			// Plain http on 80 and https on 443 through the custom factory; other schemes are not
			// registered here.
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			client = new DefaultHttpClient(ccm, params);
		} catch (Exception ex) {
			// Any failure above yields a DefaultHttpClient without this factory, so callers always
			// receive a non-null client.
			client = new DefaultHttpClient();
		}

		return client;
	}
}
