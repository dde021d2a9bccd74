package com.pelvera.interfaces;

import java.util.List;

/**
 * A node of a configuration or script XML document: its name, attributes, text and children,
 * with simple selection by child name and attribute.
 */
public interface IXmlNode {
    String getName();

    String getText();

    boolean getBooleanText(boolean bDefault);

    String getAttrValue(String sAttrName);

    void setAttrValue(String sAttrName, String sValue);

    List<String> getAttributeNames();

    IXmlNode getParentNode();

    boolean hasChildNodes();

    IXmlNodeList getChildNodes();

    List<IXmlNode> getChildren();

    IXmlNode SelectSingleNode(String sNodeName);

    IXmlNode SelectSingleNode(String sNodeName, String sAttrName, String sAttrValue);

    IXmlNode SelectSingleNode(String sNodeName, String sAttrName, boolean bAttrValue);

    IXmlNodeList SelectNodes(String sNodeName);

    IXmlNodeList SelectNodes(String sNodeName, String sAttrName, String sAttrValue);

    IXmlNode addChild(IXmlNode child, String sNodeName, String sAttrName, String sAttrValue);

    IXmlNode InsertBefore(IXmlNode newChild, IXmlNode refChild);

    IXmlNode InsertAfter(IXmlNode newChild, IXmlNode refChild);

    void replaceChild(IXmlNode oldChild, IXmlNode newChild);

    boolean Remove(IXmlNode child);

    IXmlNode clone();
}
