/*
 * Stand-in for org.xmlrpc.android.XMLRPCClient (android-xmlrpc, not served by Maven Central):
 * not the vendor's code. Sends a methodCall over java.net.HttpURLConnection and reads the
 * methodResponse. Values: String, Integer/Short/Byte (i4), Long (i8), Double/Float, Boolean,
 * Date/Calendar (dateTime.iso8601), byte[] (base64), Map (struct), Object[]/List (array) and
 * null (nil); structs come back as HashMap, arrays as Object[].
 */
package org.xmlrpc.android;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class XMLRPCClient {
	private static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";

	private final URI uri;
	private final boolean allowUnsafeCertificates;
	private int timeout = 60000;

	public XMLRPCClient(URI uri) {
		this(uri, false);
	}

	public XMLRPCClient(URI uri, boolean allowUnsafeCertificates) {
		this.uri = uri;
		this.allowUnsafeCertificates = allowUnsafeCertificates;
	}

	public void setTimeout(int timeoutMillis) {
		timeout = timeoutMillis;
	}

	public Object call(String method, Object... params) throws XMLRPCException {
		return callEx(method, params);
	}

	public Object callEx(String method, Object[] params) throws XMLRPCException {
		HttpURLConnection conn = null;
		try {
			byte[] body = buildCall(method, params).getBytes(StandardCharsets.UTF_8);
			conn = (HttpURLConnection) uri.toURL().openConnection();
			if (allowUnsafeCertificates && conn instanceof HttpsURLConnection) {
				trustAll((HttpsURLConnection) conn);
			}
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(body);
			} finally {
				os.close();
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new XMLRPCException("HTTP status code: " + status + " != " + HttpURLConnection.HTTP_OK);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = is.read(buffer)) != -1) {
					reply.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			return parseResponse(reply.toByteArray());
		} catch (XMLRPCException e) {
			throw e;
		} catch (Exception e) {
			throw new XMLRPCException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void trustAll(HttpsURLConnection conn) throws Exception {
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[]{tm}, new SecureRandom());
		conn.setSSLSocketFactory(context.getSocketFactory());
		conn.setHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		});
	}

	static String buildCall(String method, Object[] params) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>");
		sb.append(escape(method)).append("</methodName><params>");
		if (params != null) {
			for (Object param : params) {
				sb.append("<param>");
				writeValue(sb, param);
				sb.append("</param>");
			}
		}
		return sb.append("</params></methodCall>").toString();
	}

	private static void writeValue(StringBuilder sb, Object value) {
		sb.append("<value>");
		if (value == null) {
			sb.append("<nil/>");
		} else if (value instanceof String || value instanceof Character) {
			sb.append("<string>").append(escape(value.toString())).append("</string>");
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			sb.append("<i4>").append(value).append("</i4>");
		} else if (value instanceof Long) {
			sb.append("<i8>").append(value).append("</i8>");
		} else if (value instanceof Double || value instanceof Float) {
			sb.append("<double>").append(value).append("</double>");
		} else if (value instanceof Boolean) {
			sb.append("<boolean>").append(((Boolean) value) ? "1" : "0").append("</boolean>");
		} else if (value instanceof Date || value instanceof Calendar) {
			Date date = value instanceof Calendar ? ((Calendar) value).getTime() : (Date) value;
			sb.append("<dateTime.iso8601>").append(new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date)).append("</dateTime.iso8601>");
		} else if (value instanceof byte[]) {
			sb.append("<base64>").append(android.util.Base64.encodeToString((byte[]) value, android.util.Base64.NO_WRAP)).append("</base64>");
		} else if (value instanceof Map) {
			sb.append("<struct>");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				sb.append("<member><name>").append(escape(String.valueOf(entry.getKey()))).append("</name>");
				writeValue(sb, entry.getValue());
				sb.append("</member>");
			}
			sb.append("</struct>");
		} else if (value instanceof Object[] || value instanceof List) {
			Iterable<?> items = value instanceof List ? (List<?>) value : java.util.Arrays.asList((Object[]) value);
			sb.append("<array><data>");
			for (Object item : items) {
				writeValue(sb, item);
			}
			sb.append("</data></array>");
		} else {
			sb.append("<string>").append(escape(value.toString())).append("</string>");
		}
		sb.append("</value>");
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	static Object parseResponse(byte[] data) throws Exception {
		XmlPullParser parser = new KXmlParser();
		parser.setInput(new ByteArrayInputStream(data), null);
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if ("fault".equals(parser.getName())) {
				nextStart(parser);
				Object fault = readValue(parser);
				if (fault instanceof Map) {
					Map<?, ?> map = (Map<?, ?>) fault;
					Object code = map.get("faultCode");
					throw new XMLRPCFault(String.valueOf(map.get("faultString")), code instanceof Number ? ((Number) code).intValue() : 0);
				}
				throw new XMLRPCException("XMLRPC fault: " + fault);
			}
			if ("value".equals(parser.getName())) {
				return readValue(parser);
			}
		}
		return null;
	}

	private static void nextStart(XmlPullParser parser) throws Exception {
		int event;
		while ((event = parser.next()) != XmlPullParser.START_TAG) {
			if (event == XmlPullParser.END_DOCUMENT) {
				throw new XMLRPCException("Unexpected end of response");
			}
		}
	}

	/**
	 * The parser is on a &lt;value&gt; start tag; it is left on the matching end tag.
	 */
	private static Object readValue(XmlPullParser parser) throws Exception {
		StringBuilder text = new StringBuilder();
		Object value = null;
		boolean bTyped = false;
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.START_TAG) {
				bTyped = true;
				value = readTyped(parser);
			}
		}
		return bTyped ? value : text.toString();
	}

	private static Object readTyped(XmlPullParser parser) throws Exception {
		String type = parser.getName();
		switch (type) {
			case "struct": {
				HashMap<String, Object> map = new HashMap<String, Object>();
				int event;
				while ((event = parser.next()) != XmlPullParser.END_TAG) {
					if (event == XmlPullParser.START_TAG) {
						String name = null;
						Object memberValue = null;
						int memberEvent;
						while ((memberEvent = parser.next()) != XmlPullParser.END_TAG) {
							if (memberEvent != XmlPullParser.START_TAG) {
								continue;
							}
							if ("name".equals(parser.getName())) {
								name = parser.nextText();
							} else if ("value".equals(parser.getName())) {
								memberValue = readValue(parser);
							}
						}
						if (name != null) {
							map.put(name, memberValue);
						}
					}
				}
				return map;
			}
			case "array": {
				ArrayList<Object> items = new ArrayList<Object>();
				int event;
				while ((event = parser.next()) != XmlPullParser.END_TAG) {
					if (event == XmlPullParser.START_TAG) {
						int dataEvent;
						while ((dataEvent = parser.next()) != XmlPullParser.END_TAG) {
							if (dataEvent == XmlPullParser.START_TAG) {
								items.add(readValue(parser));
							}
						}
					}
				}
				return items.toArray();
			}
			case "nil": {
				parser.nextText();
				return null;
			}
			default: {
				String text = parser.nextText().trim();
				switch (type) {
					case "i4":
					case "int":
						return Integer.valueOf(text);
					case "i8":
						return Long.valueOf(text);
					case "double":
						return Double.valueOf(text);
					case "boolean":
						return "1".equals(text) || "true".equalsIgnoreCase(text);
					case "dateTime.iso8601":
						try {
							return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
						} catch (ParseException e) {
							throw new XMLRPCException("Bad date " + text, e);
						}
					case "base64":
						return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
					default:
						return text;
				}
			}
		}
	}
}
