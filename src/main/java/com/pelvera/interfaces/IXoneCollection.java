package com.pelvera.interfaces;

import com.pelvera.layout.XoneViewLayoutV2;

import java.util.Calendar;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A collection of data objects declared in the application's configuration: its properties,
 * filters and macros, the loaded items with a browse cursor, and its script actions.
 */
public interface IXoneCollection extends IXoneDataCommon, IBindable {
    String getName();

    String getObjectName();

    String getFixedUpdateObjectName();

    IXoneApp getOwnerApp();

    IXoneObject getOwnerObject();

    IXmlNode getProperties();

    IXmlNode GetNode(String sNodeName);

    IXmlNode GetNode(String sNodeName, String sAttrName, String sAttrValue);

    IXmlNodeList GetNodeList(String sNodeName);

    IXmlNodeList GetNodeList(String sNodeName, String sAttrName, String sAttrValue);

    boolean NodeExists(String sNodeName, String sNodeKey);

    XoneViewLayoutV2 getViewLayout();

    String CollPropertyValue(String sAttrName) throws Exception;

    String GroupPropertyValue(String sGroupName, String sAttrName) throws Exception;

    int getPropertyCount();

    String PropertyName(int nIndex) throws Exception;

    String PropType(String sPropName) throws Exception;

    String PropVisibility(String sPropName) throws Exception;

    boolean FieldExists(String sFieldName) throws Exception;

    List<String> GetFields();

    CopyOnWriteArraySet<String> getEvaluatedAttributes();

    Collection<String> getOwnAttrsEvents();

    Collection<String> getAttrsEvents(String sObjectType, String sObjectId);

    boolean AddFormula(String sExpression) throws Exception;

    Hashtable<String, IFormulaParser> getFormulas();

    String getFilter();

    void setFilter(String sFilter);

    String getLinkFilter();

    void setLinkFilter(String sLinkFilter);

    String getDevelopedFilter() throws Exception;

    String getDevelopedLinkFilter() throws Exception;

    void setSort(String sSort);

    String getMacro(String sName);

    void setMacro(String sName, String sValue);

    String variantToString(Calendar value, int nDataType) throws Exception;

    boolean getFull();

    int getCount();

    IXoneObject get(int nIndex);

    IXoneObject get(long nIndex);

    IXoneObject get(String sObjectId) throws Exception;

    IXoneObject getCurrentItem();

    int ObjectIndex(IXoneObject dataObject);

    void LoadAll() throws Exception;

    void StartBrowse() throws Exception;

    boolean MoveNext() throws Exception;

    boolean MoveTo(int nIndex) throws Exception;

    void EndBrowse() throws Exception;

    void Clear();

    IXoneObject CreateObject() throws Exception;

    void AddItem(IXoneObject dataObject);

    boolean SaveAll() throws Exception;

    boolean DeleteItem(String sObjectId) throws Exception;

    boolean RemoveItem(int nIndex) throws Exception;

    IXoneCollection CreateClone() throws Exception;

    boolean ExecuteAction(String sActionName) throws Exception;

    boolean ExecuteCollAction(String sNodeName) throws Exception;

    boolean ExecuteCollAction(String sNodeName, String sNodeKey) throws Exception;

    boolean ExecuteCollAction(String sNodeName, String sNodeKey, Object[] args) throws Exception;
}
