/*
 * Turns an IXoneObject into a ksoap2 SoapObject named after its owner collection, adding one
 * property per collection property in index order. Fields of type "Z" are child collections; the
 * "serialize" attribute picks one of three ways to lay them out, and the empty mode goes through
 * getSoapArray, which calls back into getSoapObject for rows with several fields. The
 * "remove-namespace" attribute drops the namespace for one field and everything nested under it.
 * An exception inside getSoapObject or getSoapArray is printed and turns that call's result into
 * null.
 */
package com.pelvera.db.soa;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.Vector;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

import xone.utils.StringUtils;

public class SOASerializer {

    /**
     * Field attribute names and values read from each field's definition through
     * FieldPropertyValue.
     */
    private final static String PROP_ATTR_SERIALIZE = "serialize";
    private final static String PROP_ATTR_PARENT_NOT_INCLUDED = "parent-not-included";
    private final static String PROP_ATTR_NO_HIERARCHY = "no-hierarchy";
    private final static String PROP_ATTR_REMOVE_NAMESPACE = "remove-namespace";

    /**
     * Returns null for a null object and also when any step throws, so callers cannot tell the two
     * apart.
     */
    public static SoapObject getSoapObject(IXoneObject xoneObject, String namespace){
        SoapObject objSoap = null;
        IXoneCollection objCollection;
        String strName;
        int nTotal;
        String strContentType;
        String strSerialize;
        Object fieldValue;
        boolean bRemoveNamespace;

        try{
            if(xoneObject != null){
                objCollection = xoneObject.getOwnerCollection();
                strName = objCollection.getObjectName();
                objSoap = new SoapObject(namespace, strName);
                nTotal = objCollection.getPropertyCount();
                for(int i = 0; i < nTotal; i++){
                    strName = xoneObject.getOwnerCollection().PropertyName(i);
                    strContentType = xoneObject.FieldPropertyValue(strName, "type");
                    bRemoveNamespace = StringUtils.ParseBoolValue(xoneObject.FieldPropertyValue(strName, PROP_ATTR_REMOVE_NAMESPACE), false);
                    // Only this field and its children lose the namespace.
                    String strFieldNamespace = bRemoveNamespace ? "" : namespace;
                    // Only type "Z" is treated as a child collection; any other type, including a
                    // missing one, is sent as the field's plain value.
                    if("Z".equals(strContentType)){
                        String strContentName = xoneObject.FieldPropertyValue(strName, "contents");
                        IXoneCollection childCollection = xoneObject.Contents(strContentName);
                        strSerialize = xoneObject.FieldPropertyValue(strName, PROP_ATTR_SERIALIZE);
                        // An empty attribute nests the collection as one array property;
                        // "parent-not-included" adds each child directly under this field name;
                        // "no-hierarchy" flattens the first column; any other value adds nothing
                        // for this field.
                        if(TextUtils.isEmpty(strSerialize)){
                            fieldValue = getSoapArray(childCollection, strFieldNamespace);
                            addPropertyToSoapObject(objSoap, fieldValue, strName, bRemoveNamespace);
                        } else if(strSerialize.compareTo(PROP_ATTR_PARENT_NOT_INCLUDED) == 0){
                            addParentNotIncludedContent(objSoap, childCollection, strName, strFieldNamespace, bRemoveNamespace);
                        } else if(strSerialize.compareTo(PROP_ATTR_NO_HIERARCHY) == 0){
                            addNoHierarchyContent(objSoap, childCollection, strFieldNamespace, bRemoveNamespace);
                        }
                    }else{
                        fieldValue = xoneObject.get(strName);
                        addPropertyToSoapObject(objSoap, fieldValue, strName, bRemoveNamespace);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }

        return objSoap;
    }

    /**
     * The property type is the value's runtime class, with OBJECT_CLASS standing in for null;
     * removing the namespace sets it to null instead of the parent's namespace.
     */
    private static void addPropertyToSoapObject(SoapObject objSoap, Object value, String fieldName, boolean bRemoveNamespace){
        PropertyInfo pi = new PropertyInfo();
        pi.setName(fieldName);
        if(bRemoveNamespace){
            pi.setNamespace(null);
        }else {
            pi.setNamespace(objSoap.getNamespace());
        }
        pi.setType(value == null ? PropertyInfo.OBJECT_CLASS : value.getClass());
        objSoap.addProperty(pi, value);
    }

    /**
     * Adds one sibling property per child, all with the same name: three children give three
     * properties named fieldName, each the child's SoapObject, which is null when that child
     * failed to serialize.
     */
    private static void addParentNotIncludedContent(SoapObject objSoap, IXoneCollection contentDataCollection,
                                             String fieldName, String namespace, boolean bRemoveNamespace) {
        if(contentDataCollection == null){
            throw new NullPointerException("contentDataCollection == null");
        }

        for (int i = 0; i < contentDataCollection.getCount(); i++) {
            SoapObject objDummy = getSoapObject(contentDataCollection.get(i), namespace);
            addPropertyToSoapObject(objSoap, objDummy, fieldName, bRemoveNamespace);
        }
    }

    /**
     * Only the collection's first property is sent. Two rows holding "a" and "b" give fieldName=a,
     * an empty fieldName element, fieldName=b, then another empty fieldName element.
     */
    private static void addNoHierarchyContent(SoapObject objSoap, IXoneCollection contentDataCollection, String namespace, boolean bRemoveNamespace) throws Exception {
        if(contentDataCollection == null){
            throw new NullPointerException("contentDataCollection == null");
        }
        String fieldName = contentDataCollection.PropertyName(0);
        Object value;

        long nCount = contentDataCollection.getCount();
        for (int i = 0; i < nCount; i++) {
            IXoneObject object = contentDataCollection.get(i);
            value = object.get(fieldName);
            addPropertyToSoapObject(objSoap, value, fieldName, bRemoveNamespace);
            // Each value is followed by an empty element with the same name
            SoapObject cdata = new SoapObject(namespace, fieldName);
            objSoap.addProperty(fieldName, cdata);
        }
    }

    /**
     * A collection with exactly one property becomes a flat vector of raw values; otherwise each
     * row becomes a nested SoapObject. Returns null for a null collection or when any row throws.
     */
    public static Vector<Object> getSoapArray(IXoneCollection contentDataCollection, String namespace){
        if(contentDataCollection == null) return null;
        Vector<Object> retValue = null;

        try{
            retValue = new Vector<Object>();
            int nPropertyCount = contentDataCollection.getPropertyCount();
            for(int i = 0; i < contentDataCollection.getCount(); i++ ){
                // One field, then insert content value rather than object
                if(nPropertyCount == 1){
                    retValue.add(contentDataCollection.get(i).get(contentDataCollection.PropertyName(0)));
                }else
                    // Many fields, then insert object
                    retValue.add(getSoapObject(contentDataCollection.get(i), namespace));
            }
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }

        return retValue;
    }
}
