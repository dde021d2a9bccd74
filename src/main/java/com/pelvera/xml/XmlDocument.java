package com.pelvera.xml;

import android.content.Context;

import com.pelvera.interfaces.IXmlDocument;
import com.pelvera.interfaces.IXmlNode;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * An XML document read into XmlNode elements. Comments and processing instructions are dropped;
 * text and CDATA are kept as the text of their element.
 */
public class XmlDocument implements IXmlDocument {
    private XmlNode rootNode;

    private XmlDocument() {
    }

    /**
     * A new, empty document.
     */
    public static XmlDocument getInstance() {
        return new XmlDocument();
    }

    @Override
    public XmlNode getRootNode() {
        return rootNode;
    }

    /**
     * Makes node the root; a node that still has a parent is copied first.
     */
    public void setRootNode(IXmlNode node) {
        if (node == null) {
            rootNode = null;
            return;
        }
        if (node instanceof XmlNode && node.getParentNode() == null)
            rootNode = (XmlNode) node;
        else
            rootNode = copyOf(node);
    }

    private static XmlNode copyOf(IXmlNode node) {
        final IXmlNode copy = node.clone();
        if (copy instanceof XmlNode && copy.getParentNode() == null)
            return (XmlNode) copy;
        final XmlNode holder = new XmlNode("holder");
        final XmlNode added = (XmlNode) holder.addChild(copy, null, null, null);
        holder.Remove(added);
        return added;
    }

    /**
     * A new element named sNodeName, not yet placed in the document. sNamespace is not used;
     * names are kept as given, prefix included.
     */
    public IXmlNode createNode(String sNamespace, String sNodeName) {
        return new XmlNode(sNodeName);
    }

    /**
     * Reads the document from stream (UTF-8 unless its declaration names another encoding),
     * replacing what the document held. sSourceName only names the source in error messages.
     * With bTrimText the text of every element is trimmed of surrounding blanks. Throws
     * XmlPullParserException for malformed XML.
     */
    public void Deserialize(Context context, String sSourceName, InputStream stream, boolean bTrimText)
            throws XmlPullParserException, IOException {
        if (stream == null)
            throw new IOException("Cannot read XML" + (sSourceName == null ? "" : " " + sSourceName) + ": no data");
        rootNode = null;
        final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        final XmlPullParser parser = factory.newPullParser();
        parser.setInput(stream, null);
        XmlNode current = null;
        int nEvent = parser.getEventType();
        try {
            while (nEvent != XmlPullParser.END_DOCUMENT) {
                switch (nEvent) {
                    case XmlPullParser.START_TAG: {
                        final XmlNode node = new XmlNode(parser.getName());
                        for (int i = 0; i < parser.getAttributeCount(); i++)
                            node.setAttrValue(parser.getAttributeName(i), parser.getAttributeValue(i));
                        if (current == null) {
                            if (rootNode != null)
                                throw new XmlPullParserException("More than one root element", parser, null);
                            rootNode = node;
                        } else {
                            current.addChild(node, null, null, null);
                        }
                        current = node;
                        break;
                    }
                    case XmlPullParser.END_TAG:
                        if (current != null) {
                            if (bTrimText)
                                current.setText(current.getText().trim());
                            current = (XmlNode) current.getParentNode();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (current != null)
                            current.appendText(parser.getText());
                        break;
                    default:
                        break;
                }
                nEvent = parser.next();
            }
        } catch (XmlPullParserException e) {
            rootNode = null;
            if (sSourceName == null)
                throw e;
            throw new XmlPullParserException("Error reading " + sSourceName + ": " + e.getMessage(), parser, e);
        }
    }

    @Override
    public String toString() {
        return rootNode == null ? "" : rootNode.toString();
    }
}
