/*
 * Describes one data field to show with a marker, read from an XML node's name and show-in-marker
 * attributes; the latter is parsed with false given as the default. The getters read that field's
 * raw string value, or one of its attributes, from a given data object, and rethrow any checked
 * exception from those calls as unchecked.
 */
package com.pelvera.android.openstreetmap.data;

import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.StringUtils;

public class DescriptionProperty {
    final private String sPropertyName;
    final private boolean bShowInMarker;

    public DescriptionProperty(IXmlNode node){
        sPropertyName = node.getAttrValue("name");
        bShowInMarker = StringUtils.ParseBoolValue(node.getAttrValue("show-in-marker"), false);
    }

    public String getPropertyName()
    {
        return sPropertyName;
    }

    public boolean isShowInMarker()
    {
        return bShowInMarker;
    }

    public String getPropertyValue(final IXoneObject dataObject)
    {
        try{
            return dataObject.GetRawStringField(getPropertyName());
        }catch(Exception ex){
            throw ExceptionUtils.throwUnchecked(ex);
        }
    }

    public String getPropertyAttribute(final IXoneObject dataObject, final String sAttributeName)
    {
        try {
            return dataObject.FieldPropertyValue(getPropertyName(), sAttributeName);
        }catch(Exception ex){
            throw ExceptionUtils.throwUnchecked(ex);
        }
    }
}
