package com.pelvera.ui.runtime;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.HashMap;

import xone.utils.StringUtils;

/**
 * Finds the properties of a collection that play a part, such as the property holding a calendar
 * item's start date, by the attributes the properties carry.
 */
public class XoneRuntimeUtils {
    private XoneRuntimeUtils() {
    }

    /**
     * The name of the first property of collection that carries sAttrName: for a flag attribute
     * one whose value reads as true, otherwise one with any non-empty value. With bAddToList the
     * property found (name and title) is also added to lstProps. null when no property carries
     * the attribute. bEvaluate is accepted for callers that mark formula attributes; the value the
     * collection gives for the attribute is used as it is.
     */
    public static String getPropFromAttrValue(IXoneCollection collection, ArrayList<PropData> lstProps, String sAttrName,
                                              boolean bIsFlag, boolean bEvaluate, boolean bAddToList) {
        if (collection == null || StringUtils.IsEmptyString(sAttrName))
            return null;
        try {
            final int nCount = collection.getPropertyCount();
            for (int i = 0; i < nCount; i++) {
                final String sPropName = collection.PropertyName(i);
                if (StringUtils.IsEmptyString(sPropName))
                    continue;
                if (!carriesAttribute(collection, sPropName, sAttrName, bIsFlag))
                    continue;
                if (bAddToList && lstProps != null)
                    lstProps.add(new PropData(sPropName, collection.FieldPropertyValue(sPropName, "title")));
                return sPropName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * For every attribute of lstAttributes, the name of the property that carries it (as in
     * getPropFromAttrValue), keyed by the attribute name. Attributes no property carries are left
     * out.
     */
    public static HashMap<String, String> getListPropFromObjectAttrValue(IXoneCollection collection, ArrayList<AttributeData> lstAttributes) {
        final HashMap<String, String> mapResult = new HashMap<>();
        if (collection == null || lstAttributes == null)
            return mapResult;
        for (AttributeData attribute : lstAttributes) {
            final String sPropName = getPropFromAttrValue(collection, null, attribute.getAttributeName(),
                    attribute.isFlag(), attribute.isEvaluate(), false);
            if (sPropName != null)
                mapResult.put(attribute.getAttributeName(), sPropName);
        }
        return mapResult;
    }

    private static boolean carriesAttribute(IXoneCollection collection, String sPropName, String sAttrName, boolean bIsFlag) throws Exception {
        final String sValue = collection.FieldPropertyValue(sPropName, sAttrName);
        if (StringUtils.IsEmptyString(sValue))
            return false;
        if (bIsFlag)
            return StringUtils.ParseBoolValue(sValue, false);
        return true;
    }
}
