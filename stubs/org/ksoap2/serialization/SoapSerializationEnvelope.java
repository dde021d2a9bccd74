/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2-android): not the
 * vendor's code. Writes bodyOut (a SoapObject tree) as a SOAP envelope and reads a reply
 * envelope back into SoapObject / SoapPrimitive / Vector values.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {
	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void write(XmlSerializer writer) throws IOException {
		String env = getEnvelopeNamespace();
		writer.setPrefix("soap", env);
		writer.setPrefix("xsi", XSI);
		writer.startTag(env, "Envelope");
		if (headerOut != null && headerOut.length > 0) {
			writer.startTag(env, "Header");
			for (Element element : headerOut) {
				if (element != null) {
					element.write(writer);
				}
			}
			writer.endTag(env, "Header");
		}
		writer.startTag(env, "Body");
		if (bodyOut instanceof SoapObject) {
			SoapObject body = (SoapObject) bodyOut;
			writeElement(writer, body.getNamespace(), body.getName(), body);
		} else if (bodyOut != null) {
			writer.text(bodyOut.toString());
		}
		writer.endTag(env, "Body");
		writer.endTag(env, "Envelope");
	}

	private static void writeElement(XmlSerializer writer, String namespace, String name, Object value) throws IOException {
		String ns = namespace == null ? "" : namespace;
		if (value instanceof List) {
			for (Object item : (List<?>) value) {
				writeElement(writer, namespace, name, item);
			}
			return;
		}
		writer.startTag(ns, name);
		if (value == null) {
			writer.attribute(XSI, "nil", "true");
		} else if (value instanceof SoapObject) {
			SoapObject object = (SoapObject) value;
			for (int i = 0; i < object.getPropertyCount(); i++) {
				PropertyInfo info = object.getPropertyInfo(i);
				// As in ksoap2, a property is namespace qualified only when its PropertyInfo says so
				writeElement(writer, info.namespace, info.name, info.value);
			}
		} else {
			writer.text(toXmlText(value));
		}
		writer.endTag(ns, name);
	}

	private static String toXmlText(Object value) {
		if (value instanceof Calendar) {
			value = ((Calendar) value).getTime();
		}
		if (value instanceof Date) {
			java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.format((Date) value);
		}
		if (value instanceof byte[]) {
			return android.util.Base64.encodeToString((byte[]) value, android.util.Base64.NO_WRAP);
		}
		return value.toString();
	}

	/**
	 * Reads the reply envelope; a Fault in the body is thrown as SoapFault.
	 */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		bodyIn = null;
		int event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG && "Body".equals(parser.getName())) {
				parser.nextTag();
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if ("Fault".equals(parser.getName())) {
						throw readFault(parser);
					}
					bodyIn = readElement(parser);
				}
				return;
			}
			event = parser.next();
		}
	}

	private static SoapFault readFault(XmlPullParser parser) throws IOException, XmlPullParserException {
		Object fault = readElement(parser);
		String code = null, text = null;
		if (fault instanceof SoapObject) {
			SoapObject object = (SoapObject) fault;
			code = findText(object, "faultcode", "Code");
			text = findText(object, "faultstring", "Reason");
		}
		return new SoapFault(code, text == null ? String.valueOf(fault) : text);
	}

	private static String findText(SoapObject object, String name1, String name2) {
		for (int i = 0; i < object.getPropertyCount(); i++) {
			PropertyInfo info = object.getPropertyInfo(i);
			if (name1.equals(info.name) || name2.equals(info.name)) {
				Object value = info.value;
				while (value instanceof SoapObject && ((SoapObject) value).getPropertyCount() > 0) {
					value = ((SoapObject) value).getProperty(0);
				}
				return value == null ? null : value.toString();
			}
		}
		return null;
	}

	/**
	 * An element holding child elements becomes a SoapObject; one holding only text becomes a
	 * SoapPrimitive; xsi:nil gives null.
	 */
	private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		String namespace = parser.getNamespace();
		String name = parser.getName();
		boolean bNil = "true".equals(parser.getAttributeValue(XSI, "nil"));
		SoapObject object = null;
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				if (object == null) {
					object = new SoapObject(namespace, name);
				}
				String childNs = parser.getNamespace();
				String childName = parser.getName();
				Object child = readElement(parser);
				PropertyInfo info = new PropertyInfo();
				info.name = childName;
				info.namespace = childNs;
				info.type = child == null ? PropertyInfo.OBJECT_CLASS : child.getClass();
				if (child instanceof SoapPrimitive) {
					((SoapPrimitive) child).mInfo = info;
				}
				object.addProperty(info, child);
			} else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		if (object != null) {
			return object;
		}
		if (bNil) {
			return null;
		}
		return new SoapPrimitive(namespace, name, text.toString());
	}

	/**
	 * The result of the call: the only property of the reply element, or all of them as a
	 * Vector when there are several. A reply without properties gives the reply element itself.
	 */
	public Object getResponseSoaDB() throws SoapFault {
		if (!(bodyIn instanceof SoapObject)) {
			return bodyIn;
		}
		SoapObject reply = (SoapObject) bodyIn;
		int nCount = reply.getPropertyCount();
		if (nCount == 0) {
			return reply;
		}
		if (nCount == 1) {
			return reply.getProperty(0);
		}
		Vector<Object> values = new Vector<Object>();
		for (int i = 0; i < nCount; i++) {
			values.add(reply.getProperty(i));
		}
		return values;
	}

	public Object getResponse() throws SoapFault {
		return getResponseSoaDB();
	}
}
