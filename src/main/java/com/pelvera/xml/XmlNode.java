package com.pelvera.xml;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import xone.utils.StringUtils;

/**
 * An XML element of an XmlDocument: name, attributes in document order, text and child
 * elements. Node and attribute names match exactly (letter case counts).
 */
public class XmlNode implements IXmlNode {
    private final String sName;
    private final LinkedHashMap<String, String> mapAttributes = new LinkedHashMap<>();
    private final ArrayList<IXmlNode> lstChildren = new ArrayList<>();
    private final StringBuilder sbText = new StringBuilder();
    private XmlNode parentNode;

    public XmlNode(String sName) {
        if (sName == null)
            throw new NullPointerException("XmlNode(): sName == null");
        this.sName = sName;
    }

    /**
     * The key naming a node by its name and one attribute, as used to find it again:
     * "coll|ID|12" for ("coll", "ID", "12").
     */
    public static String formatKey(String sNodeName, String sAttrName, String sAttrValue) {
        return sNodeName + "|" + sAttrName + "|" + sAttrValue;
    }

    @Override
    public String getName() {
        return sName;
    }

    /**
     * The text directly inside this element (child elements' text not included).
     */
    @Override
    public String getText() {
        return sbText.toString();
    }

    void appendText(String sText) {
        if (sText != null)
            sbText.append(sText);
    }

    void setText(String sText) {
        sbText.setLength(0);
        appendText(sText);
    }

    @Override
    public boolean getBooleanText(boolean bDefault) {
        return StringUtils.ParseBoolValue(getText(), bDefault);
    }

    /**
     * The attribute's value, or null when the element has no such attribute.
     */
    @Override
    public String getAttrValue(String sAttrName) {
        return mapAttributes.get(sAttrName);
    }

    /**
     * Sets the attribute; a null value removes it.
     */
    @Override
    public void setAttrValue(String sAttrName, String sValue) {
        if (sAttrName == null)
            return;
        if (sValue == null)
            mapAttributes.remove(sAttrName);
        else
            mapAttributes.put(sAttrName, sValue);
    }

    @Override
    public List<String> getAttributeNames() {
        return new ArrayList<>(mapAttributes.keySet());
    }

    @Override
    public IXmlNode getParentNode() {
        return parentNode;
    }

    @Override
    public boolean hasChildNodes() {
        return !lstChildren.isEmpty();
    }

    @Override
    public IXmlNodeList getChildNodes() {
        return new XmlNodeList(new ArrayList<>(lstChildren));
    }

    @Override
    public List<IXmlNode> getChildren() {
        return new ArrayList<>(lstChildren);
    }

    /**
     * The first node matching the path. A path is child names separated by '/', so "a/b" is a b
     * child of an a child; a path starting with "//" looks for its first name at any depth below
     * this node; "*" matches any name.
     */
    @Override
    public IXmlNode SelectSingleNode(String sNodeName) {
        return SelectSingleNode(sNodeName, null, (String) null);
    }

    /**
     * The first node matching the path whose attribute sAttrName equals sAttrValue.
     */
    @Override
    public IXmlNode SelectSingleNode(String sNodeName, String sAttrName, String sAttrValue) {
        final List<IXmlNode> lstFound = select(sNodeName, sAttrName, sAttrValue, true);
        return lstFound.isEmpty() ? null : lstFound.get(0);
    }

    /**
     * The first node matching the path whose attribute sAttrName reads (see
     * StringUtils.ParseBoolValue) as bAttrValue; a missing attribute reads as false.
     */
    @Override
    public IXmlNode SelectSingleNode(String sNodeName, String sAttrName, boolean bAttrValue) {
        for (IXmlNode node : select(sNodeName, null, null, false)) {
            if (StringUtils.ParseBoolValue(node.getAttrValue(sAttrName), false) == bAttrValue)
                return node;
        }
        return null;
    }

    @Override
    public IXmlNodeList SelectNodes(String sNodeName) {
        return new XmlNodeList(select(sNodeName, null, null, false));
    }

    @Override
    public IXmlNodeList SelectNodes(String sNodeName, String sAttrName, String sAttrValue) {
        return new XmlNodeList(select(sNodeName, sAttrName, sAttrValue, false));
    }

    private List<IXmlNode> select(String sPath, String sAttrName, String sAttrValue, boolean bFirstOnly) {
        final List<IXmlNode> lstResult = new ArrayList<>();
        if (sPath == null || sPath.length() == 0)
            return lstResult;
        boolean bAnyDepth = false;
        String sRest = sPath;
        if (sRest.startsWith("//")) {
            bAnyDepth = true;
            sRest = sRest.substring(2);
        } else if (sRest.startsWith("/")) {
            sRest = sRest.substring(1);
        }
        final String[] parts = sRest.split("/");
        List<XmlNode> lstCurrent = new ArrayList<>();
        lstCurrent.add(this);
        for (int i = 0; i < parts.length; i++) {
            final List<XmlNode> lstNext = new ArrayList<>();
            for (XmlNode node : lstCurrent) {
                if (i == 0 && bAnyDepth)
                    node.collectDescendants(parts[i], lstNext);
                else
                    node.collectChildren(parts[i], lstNext);
            }
            lstCurrent = lstNext;
        }
        for (XmlNode node : lstCurrent) {
            if (sAttrName != null && !StringUtils.StringsAreEqual(node.getAttrValue(sAttrName), sAttrValue))
                continue;
            lstResult.add(node);
            if (bFirstOnly)
                break;
        }
        return lstResult;
    }

    private static boolean nameMatches(IXmlNode node, String sName) {
        return "*".equals(sName) || node.getName().equals(sName);
    }

    private void collectChildren(String sName, List<XmlNode> lstOut) {
        for (IXmlNode child : lstChildren) {
            if (child instanceof XmlNode && nameMatches(child, sName))
                lstOut.add((XmlNode) child);
        }
    }

    private void collectDescendants(String sName, List<XmlNode> lstOut) {
        for (IXmlNode child : lstChildren) {
            if (!(child instanceof XmlNode))
                continue;
            if (nameMatches(child, sName))
                lstOut.add((XmlNode) child);
            ((XmlNode) child).collectDescendants(sName, lstOut);
        }
    }

    /**
     * Appends child (taken out of any other parent first) and returns it. With a null child, a
     * new element named sNodeName is appended instead, carrying sAttrName=sAttrValue when an
     * attribute name is given.
     */
    @Override
    public IXmlNode addChild(IXmlNode child, String sNodeName, String sAttrName, String sAttrValue) {
        XmlNode newChild;
        if (child == null) {
            if (sNodeName == null)
                throw new IllegalArgumentException("addChild(): no node and no node name");
            newChild = new XmlNode(sNodeName);
            if (sAttrName != null)
                newChild.setAttrValue(sAttrName, sAttrValue);
        } else {
            newChild = asXmlNode(child);
        }
        adopt(newChild);
        lstChildren.add(newChild);
        return newChild;
    }

    /**
     * Puts newChild just before refChild; when refChild is not a child of this node, newChild is
     * appended.
     */
    @Override
    public IXmlNode InsertBefore(IXmlNode newChild, IXmlNode refChild) {
        final XmlNode node = asXmlNode(newChild);
        adopt(node);
        final int nIndex = indexOf(refChild);
        if (nIndex < 0)
            lstChildren.add(node);
        else
            lstChildren.add(nIndex, node);
        return node;
    }

    /**
     * Puts newChild just after refChild; when refChild is not a child of this node, newChild is
     * appended.
     */
    @Override
    public IXmlNode InsertAfter(IXmlNode newChild, IXmlNode refChild) {
        final XmlNode node = asXmlNode(newChild);
        adopt(node);
        final int nIndex = indexOf(refChild);
        if (nIndex < 0)
            lstChildren.add(node);
        else
            lstChildren.add(nIndex + 1, node);
        return node;
    }

    /**
     * Puts newChild where oldChild was; nothing happens when oldChild is not a child of this node.
     */
    @Override
    public void replaceChild(IXmlNode oldChild, IXmlNode newChild) {
        final int nIndex = indexOf(oldChild);
        if (nIndex < 0)
            return;
        final XmlNode node = asXmlNode(newChild);
        adopt(node);
        final int nOldIndex = indexOf(oldChild);
        final IXmlNode removed = lstChildren.set(nOldIndex, node);
        if (removed instanceof XmlNode && removed != node)
            ((XmlNode) removed).parentNode = null;
    }

    /**
     * Removes child from this node; false when it is not one of its children.
     */
    @Override
    public boolean Remove(IXmlNode child) {
        final int nIndex = indexOf(child);
        if (nIndex < 0)
            return false;
        lstChildren.remove(nIndex);
        if (child instanceof XmlNode)
            ((XmlNode) child).parentNode = null;
        return true;
    }

    /**
     * A deep copy of this node, without a parent.
     */
    @Override
    public IXmlNode clone() {
        final XmlNode copy = new XmlNode(sName);
        copy.mapAttributes.putAll(mapAttributes);
        copy.sbText.append(sbText);
        for (IXmlNode child : lstChildren) {
            final XmlNode childCopy = asXmlNode(child.clone());
            childCopy.parentNode = copy;
            copy.lstChildren.add(childCopy);
        }
        return copy;
    }

    private int indexOf(IXmlNode child) {
        for (int i = 0; i < lstChildren.size(); i++) {
            if (lstChildren.get(i) == child)
                return i;
        }
        return -1;
    }

    /**
     * Detaches node from its current parent and makes this node its parent.
     */
    private void adopt(XmlNode node) {
        if (node == this)
            throw new IllegalArgumentException("A node can not be its own child");
        for (IXmlNode ancestor = this; ancestor != null; ancestor = ancestor.getParentNode()) {
            if (ancestor == node)
                throw new IllegalArgumentException("A node can not be a child of its own descendant");
        }
        if (node.parentNode != null)
            node.parentNode.Remove(node);
        node.parentNode = this;
    }

    private static XmlNode asXmlNode(IXmlNode node) {
        if (node == null)
            throw new NullPointerException("XML node is null");
        if (node instanceof XmlNode)
            return (XmlNode) node;
        // Nodes of other implementations are copied into this one.
        final XmlNode copy = new XmlNode(node.getName());
        for (String sAttr : node.getAttributeNames())
            copy.setAttrValue(sAttr, node.getAttrValue(sAttr));
        copy.appendText(node.getText());
        for (IXmlNode child : node.getChildren())
            copy.addChild(child.clone(), null, null, null);
        return copy;
    }

    /**
     * The node as XML text.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        writeXml(sb);
        return sb.toString();
    }

    void writeXml(StringBuilder sb) {
        sb.append('<').append(sName);
        for (Map.Entry<String, String> entry : mapAttributes.entrySet()) {
            sb.append(' ').append(entry.getKey()).append("=\"");
            escape(entry.getValue(), sb, true);
            sb.append('"');
        }
        if (lstChildren.isEmpty() && sbText.length() == 0) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        escape(sbText.toString(), sb, false);
        for (IXmlNode child : lstChildren) {
            if (child instanceof XmlNode)
                ((XmlNode) child).writeXml(sb);
            else
                sb.append(child.toString());
        }
        sb.append("</").append(sName).append('>');
    }

    private static void escape(String sText, StringBuilder sb, boolean bAttribute) {
        for (int i = 0; i < sText.length(); i++) {
            final char c = sText.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"':
                    if (bAttribute)
                        sb.append("&quot;");
                    else
                        sb.append(c);
                    break;
                default: sb.append(c);
            }
        }
    }
}
