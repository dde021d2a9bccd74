package com.jaltemex.ssl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Connections that trust the certificates of a local file (DER or PEM) instead of the system
 * store, for servers whose certificate ships with the application.
 */
public class SslTools {
	private SslTools() {
	}

	/**
	 * Opens the URL; an HTTPS connection only accepts servers whose chain ends in a certificate
	 * of the file. A missing file throws.
	 */
	public static HttpURLConnection getSecureConnection(String sUrl, File fCertificate) throws IOException, GeneralSecurityException {
		HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
		if (conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setSSLSocketFactory(getSslContext(fCertificate).getSocketFactory());
		}
		return conn;
	}

	public static SSLContext getSslContext(File fCertificate) throws IOException, GeneralSecurityException {
		if (fCertificate == null || !fCertificate.exists()) {
			throw new FileNotFoundException("Certificate file not found: " + (fCertificate == null ? "null" : fCertificate.getAbsolutePath()));
		}
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		InputStream is = new BufferedInputStream(new FileInputStream(fCertificate));
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			int nIndex = 0;
			for (Certificate certificate : factory.generateCertificates(is)) {
				keyStore.setCertificateEntry("cert" + nIndex++, certificate);
			}
		} finally {
			is.close();
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context;
	}
}
