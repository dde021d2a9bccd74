package com.pelvera.interfaces;

/**
 * Members shared by data objects and data collections: property attributes and variables.
 */
public interface IXoneDataCommon {
    String FieldPropertyValue(String sFieldName, String sAttrName) throws Exception;

    String FieldPropertyValue(String sFieldName, String sAttrName, boolean bGetExpandedChanges) throws Exception;

    String NodePropertyValue(String sNodeName, String sNodeKey, String sAttrName) throws Exception;

    String NodePropertyValue(String sNodeName, String sNodeKey, String sAttrName, boolean bGetExpandedChanges) throws Exception;

    String PropertyTitle(String sPropName) throws Exception;

    Object getVariables(String sName);

    void setVariables(String sName, Object value);
}
