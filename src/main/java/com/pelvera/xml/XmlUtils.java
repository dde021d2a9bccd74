package com.pelvera.xml;

import com.pelvera.interfaces.IXmlNode;

import java.util.Map;

import xone.utils.StringUtils;

/**
 * Null-safe reading of XML node attributes.
 */
public class XmlUtils {
    private static final String DEFAULT_KEY = "##DEFAULT##";

    private XmlUtils() {
    }

    /**
     * The attribute's value, or null when the node or the attribute is missing.
     */
    public static String GetNodeAttr(IXmlNode node, String sAttrName) {
        return GetNodeAttr(node, sAttrName, null);
    }

    /**
     * The attribute's value, or sDefault when the node or the attribute is missing or empty.
     */
    public static String GetNodeAttr(IXmlNode node, String sAttrName, String sDefault) {
        if (node == null || sAttrName == null)
            return sDefault;
        final String sValue = node.getAttrValue(sAttrName);
        if (StringUtils.IsEmptyString(sValue))
            return sDefault;
        return sValue;
    }

    /**
     * Fills map with one value per visual condition: each attribute of node maps the condition
     * descriptor it is named after (such as "tablet" or "landscape:tablet") to its value, and
     * sDefault, when given, is stored under "##DEFAULT##".
     */
    public static void GetValuesByConditions(Map<String, String> map, IXmlNode node, String sDefault) {
        if (map == null)
            return;
        if (!StringUtils.IsEmptyString(sDefault))
            map.put(DEFAULT_KEY, sDefault);
        if (node == null)
            return;
        for (String sAttrName : node.getAttributeNames()) {
            final String sValue = node.getAttrValue(sAttrName);
            if (!StringUtils.IsEmptyString(sValue))
                map.put(sAttrName, sValue);
        }
    }
}
