package com.pelvera.data;

import java.util.Hashtable;

/**
 * Attribute values evaluated for one list item, keyed "property:attribute" (the form XoneCSS
 * reads). A null value is not stored, so the attribute keeps its static value.
 */
public class MapEvaluatedAttributes extends Hashtable<String, Object> {
    private static final long serialVersionUID = 1L;

    private static String getKey(String sPropName, String sAttrName) {
        return sPropName + ":" + sAttrName;
    }

    public void addAttribute(String sPropName, String sAttrName, Object value) {
        String sKey = getKey(sPropName, sAttrName);
        if (value == null) {
            remove(sKey);
        } else {
            put(sKey, value);
        }
    }

    public boolean containsAttribute(String sPropName, String sAttrName) {
        return containsKey(getKey(sPropName, sAttrName));
    }

    public Object getAttributeValue(String sPropName, String sAttrName) {
        return get(getKey(sPropName, sAttrName));
    }
}
