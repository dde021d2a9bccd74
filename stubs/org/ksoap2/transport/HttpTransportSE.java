/*
 * Stand-in for org.ksoap2.transport.HttpTransportSE (ksoap2-android): not the vendor's code.
 * Posts a SOAP envelope over java.net.HttpURLConnection (basic authentication and a trusted
 * certificate file are optional) and parses the reply into the envelope.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.io.FileInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpTransportSE {
	private final String url;
	private final Proxy proxy;
	private final String username;
	private final String password;
	public boolean debug;
	public String requestDump;
	public String responseDump;
	public int timeout = 60000;

	public HttpTransportSE(String url) {
		this(url, null, null, null);
	}

	public HttpTransportSE(String url, Proxy proxy, String username, String password) {
		this.url = url;
		this.proxy = proxy;
		this.username = username;
		this.password = password;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		call(soapAction, envelope, null);
	}

	/**
	 * With a certificate file, an HTTPS server is only trusted when its chain ends in one of the
	 * file's certificates.
	 */
	public void call(String soapAction, SoapEnvelope envelope, File trustedCertificate) throws IOException, XmlPullParserException {
		if (!(envelope instanceof SoapSerializationEnvelope)) {
			throw new IllegalArgumentException("Only SoapSerializationEnvelope is supported");
		}
		SoapSerializationEnvelope soapEnvelope = (SoapSerializationEnvelope) envelope;
		byte[] request = createRequestData(soapEnvelope);
		if (debug) {
			requestDump = new String(request, StandardCharsets.UTF_8);
		}

		HttpURLConnection conn = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
		if (trustedCertificate != null && conn instanceof HttpsURLConnection) {
			try {
				((HttpsURLConnection) conn).setSSLSocketFactory(getSslContext(trustedCertificate).getSocketFactory());
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot use certificate " + trustedCertificate.getAbsolutePath(), e);
			}
		}
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
			if (envelope.version == SoapEnvelope.VER12) {
				conn.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8"
						+ (soapAction == null ? "" : ";action=\"" + soapAction + "\""));
			} else {
				conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
				conn.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : "\"" + soapAction + "\"");
			}
			if (username != null && username.length() > 0) {
				String credentials = username + ":" + (password == null ? "" : password);
				conn.setRequestProperty("Authorization", "Basic "
						+ android.util.Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP));
			}
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(request);
			} finally {
				os.close();
			}

			int nStatus = conn.getResponseCode();
			InputStream is = nStatus >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (is == null) {
				throw new IOException("HTTP request failed, HTTP status: " + nStatus);
			}
			byte[] response;
			try {
				response = readAll(is);
			} finally {
				is.close();
			}
			if (debug) {
				responseDump = new String(response, StandardCharsets.UTF_8);
			}
			// A SOAP fault comes with status 500 and is read from the body
			if (nStatus >= 400 && nStatus != 500) {
				throw new IOException("HTTP request failed, HTTP status: " + nStatus);
			}
			XmlPullParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new ByteArrayInputStream(response), null);
			soapEnvelope.parse(parser);
		} finally {
			conn.disconnect();
		}
	}

	private static SSLContext getSslContext(File certificate) throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		InputStream is = new FileInputStream(certificate);
		try {
			int index = 0;
			for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(is)) {
				keyStore.setCertificateEntry("cert" + index++, cert);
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

	private static byte[] createRequestData(SoapSerializationEnvelope envelope) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		KXmlSerializer serializer = new KXmlSerializer();
		serializer.setOutput(os, "UTF-8");
		serializer.startDocument("UTF-8", null);
		envelope.write(serializer);
		serializer.endDocument();
		serializer.flush();
		return os.toByteArray();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int nRead;
		while ((nRead = is.read(buffer)) != -1) {
			os.write(buffer, 0, nRead);
		}
		return os.toByteArray();
	}
}
