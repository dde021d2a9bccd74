package com.pelvera.android.utilsv2;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.StringUtils;

/**
 * Reads settings that can be given in more than one place.
 */
public class ValueUtils {
    private ValueUtils() {
    }

    /**
     * The attribute sAttrName of the field sPropName of dataObject; when the field does not set it,
     * the same attribute of collection (the contents shown by the field). null when neither sets
     * it.
     */
    public static String getMultiplePropertyValue(String sPropName, String sAttrName, IXoneObject dataObject, IXoneCollection collection) {
        String sValue = null;
        if (dataObject != null && sPropName != null) {
            try {
                sValue = dataObject.FieldPropertyValue(sPropName, sAttrName);
            } catch (Exception e) {
                sValue = null;
            }
        }
        if (StringUtils.IsEmptyString(sValue) && collection != null) {
            try {
                sValue = collection.CollPropertyValue(sAttrName);
            } catch (Exception e) {
                sValue = null;
            }
        }
        return StringUtils.IsEmptyString(sValue) ? null : sValue;
    }
}
