/*
 * Declares the contract for a data object that extends IXoneDataCommon and IBindable. It covers
 * field reads and writes by name, child collections reached by index or name, script and node
 * execution with argument arrays, property values and formulas, saving and dirty state, and links
 * to the owning collection and app.
 */
package com.pelvera.interfaces;

import com.pelvera.android.events.EventHolder;
import com.pelvera.layout.XoneEvalData;

import java.util.Hashtable;
import java.util.List;

public interface IXoneObject extends IXoneDataCommon, IBindable {
    void ClearCaches();

    void ClearContents();

    /**
     * Child collections are reached by position here and by name in the next overload.
     */
    IXoneCollection Contents(int iIndex) throws Exception;

    IXoneCollection Contents(String strName) throws Exception ;

    <T> T DoRunScript(IXmlNode xnNode, Object[] args) throws Exception;

    <T> T DoRunScriptFunction(CharSequence owner, CharSequence field, CharSequence property, Object[] args) throws Exception ;

    <T> T DoRunScriptFunction(EventHolder holder, Object[] args) throws Exception;

    /**
     * A node can be run by name, with or without an argument array, or directly as an IXmlNode.
     */
    boolean ExecuteNode(String strName) throws Exception;

    boolean ExecuteNode(String strName, Object[] args) throws Exception;

    boolean ExecuteNode(IXmlNode xnNode, Object[] args) throws Exception;

    boolean FieldExists(String strName) throws Exception;

    List<String> GetAllContentNames() ;

    List<IXoneCollection> GetAllContents();

    double GetDblVal(String strField) throws Exception;

    long GetLong(String strField) throws Exception;

    IXmlNode GetNode(String nodeName);

    IXmlNodeList GetNodeList(String name, String attributeName, String attributeValue, boolean bReCurse);

    String GetObjectIdString() throws Exception ;

    Object GetPropertyValue(String key) throws Exception;

    int GetRawNumberField(String strField) throws Exception ;

    String GetRawStringField(String strField) throws Exception;

    String PrepareSqlString(String strValue) throws Exception;

    String PropertyGroup(String group) throws Exception;

    boolean Save() throws Exception;

    void SetFieldPropertyValue(String field, String key, String value);

    void SetPropertyValue(String key, Object value) throws Exception;

    Object get(String strField) throws Exception ;

    boolean getDirty();

    Hashtable<String,XoneEvalData> getFormulas();

    long getId();

    Object getOldItem(String strItem);

    IXoneApp getOwnerApp();

    IXoneCollection getOwnerCollection();

    /**
     * A primitive integer argument such as an int widens to long and binds to this overload rather
     * than being boxed for put(String, Object).
     */
    void put(String strField, long iValue) throws Exception ;

    void put(String strField, Object oValue) throws Exception;

    void putVariables(String strField, Object oValue);
}
