/*
 * Converts a data object into a map of XML-RPC-ready values keyed by property name, guided by each
 * field's "type", "serialize" and "serialize-as" attributes. Collection-valued fields (type Z)
 * recurse through getValuesFromDataObject for every item, and object fields (type O) recurse
 * through getValuesFromProperty, so nested data becomes nested maps and lists.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.HashMap;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XmlRPCSerializer {

    /**
     * Visits properties by index over the owner collection's property count and fills one map
     * through getValuesFromProperty.
     */
    public static HashMap<String, Object> getValuesFromDataObject(IXoneObject dataObject) throws Exception {
        if (dataObject == null)
            return null;

        HashMap<String, Object> mMapToRet = new HashMap<>();
        IXoneCollection ownCollection = dataObject.getOwnerCollection();

        int nCount = ownCollection.getPropertyCount();

        for (int i = 0; i < nCount; i++) {
            String sPropertyName = ownCollection.PropertyName(i);

            getValuesFromProperty(mMapToRet, dataObject, sPropertyName);
        }

        return mMapToRet;
    }

    /**
     * Adds one property to the map unless serialize is false or the type starts with B. A type
     * that is missing or empty is treated as T and stored as its raw value. Because a null map is
     * replaced only locally, callers must pass a map to see the result.
     */
    public static void getValuesFromProperty(HashMap<String, Object> mMapToRet, IXoneObject dataObject, String sPropertyName) throws Exception {
        if (dataObject == null)
            return;

        if (mMapToRet == null) mMapToRet = new HashMap<>();

        String sFieldType = dataObject.FieldPropertyValue(sPropertyName, "type");

        sFieldType = TextUtils.isEmpty(sFieldType) ? "T" : sFieldType;

        String sValue = dataObject.FieldPropertyValue(sPropertyName, "serialize");
        // A missing serialize setting defaults to true.
        boolean bSerialize = StringUtils.ParseBoolValue(sValue, true);
        String sSerializeAs = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropertyName, "serialize-as"), "");

        if (bSerialize && !sFieldType.startsWith("B")) {
            // "struct" gives a map keyed "0", "1" and so on, while "array" or any other setting
            // gives a list; both come from the collection named by the field's contents attribute.
            if ("Z".equals(sFieldType)) {
                IXoneCollection cts = dataObject.Contents(dataObject.FieldPropertyValue(sPropertyName, "contents"));
                switch (sSerializeAs) {
                    case "struct":
                        mMapToRet.put(sPropertyName, XmlRPCSerializer.getContentValuesAsHashMap(cts));
                        break;
                    case "array":
                    default:
                        mMapToRet.put(sPropertyName, XmlRPCSerializer.getContentValuesAsArrayList(cts));
                }
            } else if (sFieldType.startsWith("D")) {
                // Dates are passed through unchanged.
                mMapToRet.put(sPropertyName, dataObject.get(sPropertyName));
            } else if (sFieldType.startsWith("N")) {
                Object mValue = dataObject.get(sPropertyName);

                switch (sSerializeAs) {
                    // "string" calls toString on the value, and a null value gives an empty string. Any
                    // unlisted setting keeps the raw value.
                    case "double":
                        mMapToRet.put(sPropertyName, NumberUtils.SafeToDouble(mValue));
                        break;
                    case "i4":
                        mMapToRet.put(sPropertyName, NumberUtils.SafeToInt(mValue));
                        break;
                    case "i8":
                        mMapToRet.put(sPropertyName, NumberUtils.SafeToLong(mValue));
                        break;
                    case "boolean":
                        mMapToRet.put(sPropertyName, StringUtils.UnsafeParseBoolValue(mValue));
                        break;
                    case "string":
                        mMapToRet.put(sPropertyName, mValue == null ? "" : mValue.toString());
                        break;
                    default:
                        mMapToRet.put(sPropertyName, mValue);
                }
            } else if (sFieldType.equals("O")) {
                IXoneObject subDataObject = (IXoneObject) dataObject.get(sPropertyName);

                HashMap<String, Object> mSubMapToRet = new HashMap<>();

                switch (sSerializeAs) {
                    case "struct":
                        getDataObjectAsHashMap(mSubMapToRet, subDataObject);
                        break;
                    case "array":
                    default:
                        getDataObjectAsArrayList(mSubMapToRet, subDataObject);
                }

                mMapToRet.put(sPropertyName, mSubMapToRet);
            } else {
                mMapToRet.put(sPropertyName, dataObject.get(sPropertyName));
            }
        }
    }

    /**
     * Adds each field of the sub-object to the given map by name; nested objects and collections
     * recurse through getValuesFromProperty. A null object or owner collection adds nothing.
     */
    private static void getDataObjectAsArrayList(HashMap<String, Object> mMapToRet, IXoneObject dataObject) throws Exception {
        if (dataObject == null)
            return;

        IXoneCollection ownCollection = dataObject.getOwnerCollection();
        if (ownCollection == null)
            return;

        for (String sFieldName : ownCollection.GetFields()) {
            getValuesFromProperty(mMapToRet, dataObject, sFieldName);
        }
    }

    /**
     * Fills the given map with each field of the sub-object in the same way as
     * getDataObjectAsArrayList.
     */
    private static void getDataObjectAsHashMap(HashMap<String, Object> mMapToRet, IXoneObject dataObject) throws Exception {
        if (dataObject == null)
            return;

        IXoneCollection ownCollection = dataObject.getOwnerCollection();
        if (ownCollection == null)
            return;

        for (String sFieldName : ownCollection.GetFields()) {
            getValuesFromProperty(mMapToRet, dataObject, sFieldName);
        }
    }

    /**
     * Keys are item positions as strings, so three items give the keys "0", "1" and "2"; a null
     * collection yields null.
     */
    public static HashMap<String, Object> getContentValuesAsHashMap(IXoneCollection cts) throws Exception {
        if (cts == null)
            return null;

        HashMap<String, Object> mMapToRet = new HashMap<>();

        for (int nPos = 0; nPos < cts.getCount(); nPos++) {
            mMapToRet.put(String.valueOf(nPos), XmlRPCSerializer.getValuesFromDataObject(cts.get(nPos)));
        }

        return mMapToRet;
    }

    /**
     * Keeps collection order, each item serialized to its own map; a null collection yields null.
     */
    public static ArrayList<Object> getContentValuesAsArrayList(IXoneCollection cts) throws Exception {
        if (cts == null)
            return null;

        ArrayList<Object> listToRet = new ArrayList<>();

        for (int nPos = 0; nPos < cts.getCount(); nPos++) {
            listToRet.add(XmlRPCSerializer.getValuesFromDataObject(cts.get(nPos)));
        }

        return listToRet;
    }
}
