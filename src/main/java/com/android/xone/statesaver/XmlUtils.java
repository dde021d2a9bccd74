package com.android.xone.statesaver;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes map entries as typed XML elements and reads them back. Each entry is one element named
 * for its type, with the key in a "name" attribute: string (text content), int, long, double and
 * boolean ("value" attribute), null, and int-array, long-array, double-array, boolean-array and
 * string-array ("num" attribute and "item" children). Other values go to the callbacks.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class XmlUtils {
    private static final String ATTR_NAME = "name";
    private static final String ATTR_VALUE = "value";
    private static final String ATTR_NUM = "num";
    private static final String TAG_ITEM = "item";

    private XmlUtils() {
    }

    /**
     * Writes every entry of the map, without a surrounding element.
     */
    public static void writeMapXml(Map map, XmlSerializer out, WriteMapCallback callback) throws XmlPullParserException, IOException {
        if (map == null)
            return;
        for (Object entryObject : map.entrySet()) {
            final Map.Entry entry = (Map.Entry) entryObject;
            writeValueXml(entry.getValue(), (String) entry.getKey(), out, callback);
        }
    }

    private static void writeValueXml(Object value, String sName, XmlSerializer out, WriteMapCallback callback) throws XmlPullParserException, IOException {
        if (value == null) {
            out.startTag(null, "null");
            if (sName != null)
                out.attribute(null, ATTR_NAME, sName);
            out.endTag(null, "null");
            return;
        }
        final String sTag;
        if (value instanceof String) {
            out.startTag(null, "string");
            if (sName != null)
                out.attribute(null, ATTR_NAME, sName);
            out.text((String) value);
            out.endTag(null, "string");
            return;
        } else if (value instanceof Integer) {
            sTag = "int";
        } else if (value instanceof Long) {
            sTag = "long";
        } else if (value instanceof Double) {
            sTag = "double";
        } else if (value instanceof Boolean) {
            sTag = "boolean";
        } else if (value instanceof int[] || value instanceof long[] || value instanceof double[]
                || value instanceof boolean[] || value instanceof String[]) {
            writeArrayXml(value, sName, out);
            return;
        } else if (callback != null) {
            callback.writeUnknownObject(value, sName, out);
            return;
        } else {
            throw new XmlPullParserException("writeValueXml: unable to write value " + value);
        }
        out.startTag(null, sTag);
        if (sName != null)
            out.attribute(null, ATTR_NAME, sName);
        out.attribute(null, ATTR_VALUE, value.toString());
        out.endTag(null, sTag);
    }

    private static void writeArrayXml(Object array, String sName, XmlSerializer out) throws IOException {
        final String sTag;
        final int nLength;
        if (array instanceof int[]) {
            sTag = "int-array";
            nLength = ((int[]) array).length;
        } else if (array instanceof long[]) {
            sTag = "long-array";
            nLength = ((long[]) array).length;
        } else if (array instanceof double[]) {
            sTag = "double-array";
            nLength = ((double[]) array).length;
        } else if (array instanceof boolean[]) {
            sTag = "boolean-array";
            nLength = ((boolean[]) array).length;
        } else {
            sTag = "string-array";
            nLength = ((String[]) array).length;
        }
        out.startTag(null, sTag);
        if (sName != null)
            out.attribute(null, ATTR_NAME, sName);
        out.attribute(null, ATTR_NUM, Integer.toString(nLength));
        for (int i = 0; i < nLength; i++) {
            out.startTag(null, TAG_ITEM);
            final Object item = java.lang.reflect.Array.get(array, i);
            if (item != null)
                out.attribute(null, ATTR_VALUE, item.toString());
            out.endTag(null, TAG_ITEM);
        }
        out.endTag(null, sTag);
    }

    /**
     * Reads entries into a map, starting with the element the parser is on, until the end tag
     * named sEndTag. The key of the last entry read is left in name[0].
     */
    public static HashMap<String, ?> readThisMapXml(XmlPullParser parser, String sEndTag, String[] name, ReadMapCallback callback)
            throws XmlPullParserException, IOException, IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        final HashMap<String, Object> map = new HashMap<>();
        int nEvent = parser.getEventType();
        do {
            if (nEvent == XmlPullParser.START_TAG) {
                final String sKey = parser.getAttributeValue(null, ATTR_NAME);
                final Object value = readThisValueXml(parser, callback);
                if (name != null && name.length > 0)
                    name[0] = sKey;
                map.put(sKey, value);
            } else if (nEvent == XmlPullParser.END_TAG) {
                if (parser.getName().equals(sEndTag))
                    return map;
                throw new XmlPullParserException("Expected " + sEndTag + " end tag at: " + parser.getName());
            }
            nEvent = parser.next();
        } while (nEvent != XmlPullParser.END_DOCUMENT);
        throw new XmlPullParserException("Document ended before " + sEndTag + " end tag");
    }

    /**
     * Reads the value of the element the parser is on and leaves the parser on its end tag.
     */
    private static Object readThisValueXml(XmlPullParser parser, ReadMapCallback callback)
            throws XmlPullParserException, IOException, IllegalAccessException, NoSuchFieldException, ClassNotFoundException {
        final String sTag = parser.getName();
        final Object value;
        switch (sTag) {
            case "null":
                value = null;
                break;
            case "string": {
                final StringBuilder sb = new StringBuilder();
                int nEvent;
                while ((nEvent = parser.next()) != XmlPullParser.END_TAG) {
                    if (nEvent == XmlPullParser.TEXT)
                        sb.append(parser.getText());
                    else if (nEvent == XmlPullParser.END_DOCUMENT)
                        throw new XmlPullParserException("Unexpected end of document in <string>");
                }
                return sb.toString();
            }
            case "int":
                value = Integer.parseInt(parser.getAttributeValue(null, ATTR_VALUE));
                break;
            case "long":
                value = Long.parseLong(parser.getAttributeValue(null, ATTR_VALUE));
                break;
            case "double":
                value = Double.parseDouble(parser.getAttributeValue(null, ATTR_VALUE));
                break;
            case "boolean":
                value = Boolean.parseBoolean(parser.getAttributeValue(null, ATTR_VALUE));
                break;
            case "int-array":
            case "long-array":
            case "double-array":
            case "boolean-array":
            case "string-array":
                return readThisArrayXml(parser, sTag);
            default:
                if (callback == null)
                    throw new XmlPullParserException("Unknown tag: " + sTag);
                // the callback reads through the end tag itself
                return callback.readThisUnknownObjectXml(parser, sTag);
        }
        // moves on to the end tag of the empty element
        int nEvent;
        while ((nEvent = parser.next()) != XmlPullParser.END_TAG) {
            if (nEvent == XmlPullParser.END_DOCUMENT)
                throw new XmlPullParserException("Unexpected end of document in <" + sTag + ">");
        }
        return value;
    }

    private static Object readThisArrayXml(XmlPullParser parser, String sTag) throws XmlPullParserException, IOException {
        final int nLength = Integer.parseInt(parser.getAttributeValue(null, ATTR_NUM));
        final Object array;
        switch (sTag) {
            case "int-array": array = new int[nLength]; break;
            case "long-array": array = new long[nLength]; break;
            case "double-array": array = new double[nLength]; break;
            case "boolean-array": array = new boolean[nLength]; break;
            default: array = new String[nLength]; break;
        }
        int nIndex = 0;
        int nEvent;
        while ((nEvent = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (nEvent == XmlPullParser.START_TAG) {
                if (!TAG_ITEM.equals(parser.getName()))
                    throw new XmlPullParserException("Expected item tag in " + sTag + " at: " + parser.getName());
                if (nIndex >= nLength)
                    throw new XmlPullParserException("More items than num in " + sTag);
                final String sValue = parser.getAttributeValue(null, ATTR_VALUE);
                switch (sTag) {
                    case "int-array": ((int[]) array)[nIndex] = Integer.parseInt(sValue); break;
                    case "long-array": ((long[]) array)[nIndex] = Long.parseLong(sValue); break;
                    case "double-array": ((double[]) array)[nIndex] = Double.parseDouble(sValue); break;
                    case "boolean-array": ((boolean[]) array)[nIndex] = Boolean.parseBoolean(sValue); break;
                    default: ((String[]) array)[nIndex] = sValue; break;
                }
                nIndex++;
            } else if (nEvent == XmlPullParser.END_TAG && sTag.equals(parser.getName())) {
                return array;
            }
        }
        throw new XmlPullParserException("Document ended before " + sTag + " end tag");
    }
}
