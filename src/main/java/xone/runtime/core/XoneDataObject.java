package xone.runtime.core;

import android.text.TextUtils;

import com.pelvera.android.events.EventHolder;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneEvalData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import xone.runtime.viewmodel.XOneViewModel;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * One row of a collection: its field values (keyed by property name, case blind), the values it
 * was loaded with, its variables, its child collections (contents) and its bound events. Saved and
 * deleted through the owner collection's connection.
 */
@ScriptAllowed
public class XoneDataObject extends XoneDataRuntimeObject implements IXoneObject {

    private final XoneDataCollection m_owner;
    private final Map<String, Object> m_lstValues = Collections.synchronizedMap(new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER));
    private final Map<String, Object> m_lstOldValues = Collections.synchronizedMap(new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER));
    private final Hashtable<String, Object> m_lstVariables = new Hashtable<String, Object>();
    private final Hashtable<String, String> m_lstFieldProps = new Hashtable<String, String>();
    private final Hashtable<String, String> m_lstPropCache = new Hashtable<String, String>();
    private final Hashtable<String, XoneDataCollection> m_lstContents = new Hashtable<String, XoneDataCollection>();
    private final List<String> m_lstContentNames = new ArrayList<String>();
    private final Hashtable<String, XoneEvalData> m_lstFormulas = new Hashtable<String, XoneEvalData>();
    private boolean m_bNew;
    private boolean m_bDirty;
    private boolean m_bDeleted;
    private long m_lId;
    private XOneViewModel m_viewModel;

    public XoneDataObject(XoneDataCollection owner) {
        super(null);
        m_owner = owner;
        m_bNew = true;
        m_bDirty = false;
        m_lId = 0;
    }

    //region Field values

    /**
     * Fills the object with one row read from the database and marks it as stored.
     */
    void LoadFromRow(Map<String, Object> row) {
        m_lstValues.clear();
        m_lstOldValues.clear();
        m_lstValues.putAll(row);
        m_lstOldValues.putAll(row);
        m_bNew = false;
        m_bDirty = false;
        Object oId = m_lstValues.get(m_owner.getIdFieldName());
        if (oId != null && NumberUtils.IsInteger(StringUtils.SafeToString(oId)))
            m_lId = NumberUtils.SafeToLong(oId);
        m_lstPropCache.clear();
    }

    @ScriptAllowed
    @Override
    public Object get(String strField) throws Exception {
        if (TextUtils.isEmpty(strField))
            return null;
        // A linked field reads the "linkedfield" of the object its "linkedto" field points at.
        String strLinkedTo = FieldPropertyValue(strField, "linkedto");
        String strLinkedField = FieldPropertyValue(strField, "linkedfield");
        if (!StringUtils.IsEmptyString(strLinkedTo) && !StringUtils.IsEmptyString(strLinkedField)) {
            XoneDataObject linked = ObjectItem(strLinkedTo);
            if (linked != null)
                return linked.get(strLinkedField);
        }
        return m_lstValues.get(strField);
    }

    /**
     * Stores a value computed for the field (as by its ext-formula) like a loaded one: no change
     * to save.
     */
    public void PutEvaluatedValue(String strField, Object oValue) throws Exception {
        Object oNew = m_owner.ConvertToFieldType(strField, oValue);
        m_lstValues.put(strField, oNew);
        m_lstOldValues.put(strField, oNew);
        m_lstPropCache.clear();
    }

    @Override
    public void put(String strField, long iValue) throws Exception {
        put(strField, (Object) Long.valueOf(iValue));
    }

    @ScriptAllowed
    @Override
    public void put(String strField, Object oValue) throws Exception {
        if (TextUtils.isEmpty(strField))
            throw new IllegalArgumentException("Empty field name in XoneDataObject.put()");
        Object oNew = m_owner.ConvertToFieldType(strField, oValue);
        Object oOld = m_lstValues.get(strField);
        if (oNew == null)
            m_lstValues.remove(strField);
        else
            m_lstValues.put(strField, oNew);
        if (!ValuesEqual(oOld, oNew)) {
            m_bDirty = true;
            m_lstPropCache.clear();
            if (strField.equalsIgnoreCase(m_owner.getIdFieldName()) && oNew != null)
                m_lId = NumberUtils.SafeToLong(oNew);
            if (m_viewModel != null)
                m_viewModel.notifyChange(this, strField);
            // The field's onchange node runs after the value is stored.
            IXmlNode propNode = m_owner.GetPropNode(strField);
            if (propNode != null && propNode.SelectSingleNode("onchange") != null)
                ExecuteNode(propNode.SelectSingleNode("onchange"), new Object[]{strField, oOld});
        }
    }

    private static boolean ValuesEqual(Object a, Object b) {
        if (a == null)
            return b == null;
        if (b == null)
            return false;
        if (a.equals(b))
            return true;
        return StringUtils.SafeToString(a).equals(StringUtils.SafeToString(b));
    }

    @Override
    public Object getOldItem(String strItem) {
        return m_lstOldValues.get(strItem);
    }

    @Override
    public String GetRawStringField(String strField) throws Exception {
        return StringUtils.SafeToString(get(strField));
    }

    @Override
    public int GetRawNumberField(String strField) throws Exception {
        return NumberUtils.SafeToInt(get(strField));
    }

    @Override
    public double GetDblVal(String strField) throws Exception {
        return NumberUtils.SafeToDouble(get(strField));
    }

    @Override
    public long GetLong(String strField) throws Exception {
        return NumberUtils.SafeToLong(get(strField));
    }

    public Object GetRawPropertyValue(String strField) throws Exception {
        return get(strField);
    }

    @Override
    public Object GetPropertyValue(String key) throws Exception {
        return get(key);
    }

    @Override
    public void SetPropertyValue(String key, Object value) throws Exception {
        put(key, value);
    }

    @Override
    public boolean FieldExists(String strName) throws Exception {
        return m_owner.FieldExists(strName) || m_lstValues.containsKey(strName);
    }

    /**
     * The object linked through a field: the field's "mapcol" names the collection, "mapfld" the
     * key field there (default: that collection's id field). Null when the field is empty.
     */
    public XoneDataObject ObjectItem(String strField) throws Exception {
        Object oValue = get(strField);
        if (oValue == null || StringUtils.IsEmptyString(StringUtils.SafeToString(oValue)))
            return null;
        String strMapCol = FieldPropertyValue(strField, "mapcol");
        if (StringUtils.IsEmptyString(strMapCol))
            return null;
        XoneDataCollection coll = getOwnerApp().GetCollection(strMapCol);
        if (coll == null)
            return null;
        String strMapFld = FieldPropertyValue(strField, "mapfld");
        if (StringUtils.IsEmptyString(strMapFld) || strMapFld.equalsIgnoreCase(coll.getIdFieldName()))
            return coll.get(StringUtils.SafeToString(oValue));
        return coll.get(strMapFld, oValue);
    }

    //endregion

    //region Identity and state

    @Override
    public long getId() {
        return m_lId;
    }

    @Override
    public String GetObjectIdString() throws Exception {
        return GetObjectIdString(false);
    }

    /**
     * With bDeveloped the id is given as a SQL literal (quoted for string keys).
     */
    public String GetObjectIdString(boolean bDeveloped) throws Exception {
        Object oId = get(m_owner.getIdFieldName());
        if (oId == null)
            return bDeveloped ? "NULL" : "";
        if (bDeveloped)
            return DevelopObjectValue(oId);
        return StringUtils.SafeToString(oId);
    }

    public boolean IsNew() {
        return m_bNew;
    }

    @Override
    public boolean getDirty() {
        return m_bDirty;
    }

    public String getObjectName() {
        return m_owner.getObjectName();
    }

    public String getIdFieldName() {
        return m_owner.getIdFieldName();
    }

    public String DevelopObjectValue(Object value) {
        XoneConnectionData conn = m_owner.getConnection();
        if (conn == null)
            return getOwnerApp().DevelopObjectValue(value);
        return conn.DevelopObjectValue(value);
    }

    @Override
    public String PrepareSqlString(String strValue) throws Exception {
        return m_owner.DevelopMacros(strValue, this);
    }

    @Override
    public XoneApplication getOwnerApp() {
        return m_owner.getOwnerApp();
    }

    @Override
    public XoneDataCollection getOwnerCollection() {
        return m_owner;
    }

    public void setViewModel(XOneViewModel viewModel) {
        m_viewModel = viewModel;
    }

    public XOneViewModel getViewModel() {
        return m_viewModel;
    }

    //endregion

    //region Persistence

    /**
     * Runs the collection's "before-save" node, inserts or updates the row with its changed
     * values, then runs "after-save". Returns false when a before node cancels.
     */
    @ScriptAllowed
    @Override
    public boolean Save() throws Exception {
        IXmlNode before = GetNode(m_bNew ? "insert" : "update");
        if (before != null && !ExecuteNode(before, null))
            return false;
        if (GetNode("before-save") != null && !ExecuteNode("before-save"))
            return false;
        if (m_bNew) {
            Object oNewId = m_owner.InsertObject(this);
            if (oNewId != null && get(m_owner.getIdFieldName()) == null) {
                m_lstValues.put(m_owner.getIdFieldName(), oNewId);
                m_lId = NumberUtils.SafeToLong(oNewId);
            }
            m_bNew = false;
            // A new object joins its collection once stored.
            m_owner.AddItem(this);
        } else if (m_bDirty) {
            m_owner.UpdateObject(this);
        }
        m_lstOldValues.clear();
        m_lstOldValues.putAll(m_lstValues);
        m_bDirty = false;
        if (GetNode("after-save") != null)
            ExecuteNode("after-save");
        return true;
    }

    /**
     * The fields whose value differs from the loaded one (every field for a new object).
     */
    Map<String, Object> GetChangedValues() {
        TreeMap<String, Object> lst = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        synchronized (m_lstValues) {
            for (Map.Entry<String, Object> entry : m_lstValues.entrySet()) {
                if (m_bNew || !ValuesEqual(entry.getValue(), m_lstOldValues.get(entry.getKey())))
                    lst.put(entry.getKey(), entry.getValue());
            }
        }
        if (!m_bNew) {
            synchronized (m_lstOldValues) {
                for (String strKey : m_lstOldValues.keySet())
                    if (!m_lstValues.containsKey(strKey))
                        lst.put(strKey, null);
            }
        }
        return lst;
    }

    /**
     * Deletes the stored row (a new object is only dropped from its collection).
     */
    @ScriptAllowed
    public boolean Delete() throws Exception {
        if (GetNode("delete") != null && !ExecuteNode("delete"))
            return false;
        if (!m_bNew)
            m_owner.DeleteObject(this);
        m_bDeleted = true;
        return true;
    }

    public boolean isDeleted() {
        return m_bDeleted;
    }

    //endregion

    //region Mapping properties

    @Override
    public String FieldPropertyValue(String strField, String strProp) throws Exception {
        String strKey = strField + "\u0001" + strProp;
        if (m_lstFieldProps.containsKey(strKey))
            return m_lstFieldProps.get(strKey);
        String strValue = m_owner.FieldPropertyValue(strField, strProp);
        if (strValue != null && strValue.contains("##")) {
            if (m_lstPropCache.containsKey(strKey))
                return m_lstPropCache.get(strKey);
            strValue = m_owner.DevelopMacros(strValue, this);
            m_lstPropCache.put(strKey, strValue);
        }
        return strValue;
    }

    public String FieldPropertyValue(String strField, String strProp, boolean bGetExpandedChanges) throws Exception {
        return FieldPropertyValue(strField, strProp);
    }

    @Override
    public void SetFieldPropertyValue(String field, String key, String value) {
        String strKey = field + "\u0001" + key;
        if (value == null)
            m_lstFieldProps.remove(strKey);
        else
            m_lstFieldProps.put(strKey, value);
    }

    public String NodePropertyValue(String strNodeName, String strName, String strAttr) throws Exception {
        return m_owner.NodePropertyValue(strNodeName, strName, strAttr);
    }

    public String NodePropertyValue(String strNodeName, String strName, String strAttr, boolean bGetExpandedChanges) throws Exception {
        return m_owner.NodePropertyValue(strNodeName, strName, strAttr);
    }

    public String PropertyTitle(String strProp) throws Exception {
        return m_owner.PropertyTitle(strProp);
    }

    @Override
    public String PropertyGroup(String group) throws Exception {
        return FieldPropertyValue(group, "group");
    }

    public int getPropertyCount() {
        return m_owner.getPropertyCount();
    }

    @Override
    public IXmlNode GetNode(String nodeName) {
        return m_owner.GetNode(nodeName);
    }

    @Override
    public IXmlNodeList GetNodeList(String name, String attributeName, String attributeValue, boolean bReCurse) {
        return m_owner.GetNodeList(name, attributeName, attributeValue);
    }

    @Override
    public Hashtable<String, XoneEvalData> getFormulas() {
        return m_lstFormulas;
    }

    @Override
    public void ClearCaches() {
        m_lstPropCache.clear();
    }

    //endregion

    //region Variables

    public Object getVariables(String strName) {
        if (strName == null)
            return null;
        return m_lstVariables.get(strName.toLowerCase());
    }

    public void setVariables(String strName, Object oValue) {
        if (strName == null)
            return;
        if (oValue == null)
            m_lstVariables.remove(strName.toLowerCase());
        else
            m_lstVariables.put(strName.toLowerCase(), oValue);
    }

    @Override
    public void putVariables(String strField, Object oValue) {
        setVariables(strField, oValue);
    }

    public void ClearAllVariables() {
        m_lstVariables.clear();
    }

    //endregion

    //region Contents

    /**
     * A child collection declared by a "contents" node of the collection mapping: its "src" names
     * the collection and its "filter" links it to this object (##FLD_x## macros develop against
     * this object). Built on first use and kept.
     */
    @Override
    public XoneDataCollection Contents(String strName) throws Exception {
        if (StringUtils.IsEmptyString(strName))
            return null;
        XoneDataCollection coll = m_lstContents.get(strName.toLowerCase());
        if (coll != null)
            return coll;
        IXmlNode node = m_owner.GetContentsNode(strName);
        if (node == null)
            return null;
        String strSrc = node.getAttrValue("src");
        if (StringUtils.IsEmptyString(strSrc))
            strSrc = strName;
        XoneDataCollection source = getOwnerApp().GetCollection(strSrc);
        if (source == null)
            return null;
        coll = source.CreateClone();
        coll.setOwnerObject(this);
        String strLink = node.getAttrValue("filter");
        if (!StringUtils.IsEmptyString(strLink))
            coll.setLinkFilter(strLink);
        String strSort = node.getAttrValue("sort");
        if (!StringUtils.IsEmptyString(strSort))
            coll.setSort(strSort);
        m_lstContents.put(strName.toLowerCase(), coll);
        if (!m_lstContentNames.contains(strName))
            m_lstContentNames.add(strName);
        return coll;
    }

    @Override
    public XoneDataCollection Contents(int iIndex) throws Exception {
        List<String> lstNames = GetAllContentNames();
        if (iIndex < 0 || iIndex >= lstNames.size())
            return null;
        return Contents(lstNames.get(iIndex));
    }

    @Override
    public List<String> GetAllContentNames() {
        return m_owner.GetContentNames();
    }

    @Override
    public List<IXoneCollection> GetAllContents() {
        List<IXoneCollection> lst = new ArrayList<IXoneCollection>();
        for (String strName : GetAllContentNames()) {
            try {
                XoneDataCollection coll = Contents(strName);
                if (coll != null)
                    lst.add(coll);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lst;
    }

    @Override
    public void ClearContents() {
        for (XoneDataCollection coll : m_lstContents.values())
            coll.Clear();
        m_lstContents.clear();
    }

    //endregion

    //region Scripts and events

    @Override
    public boolean ExecuteNode(String strName) throws Exception {
        return ExecuteNode(strName, null);
    }

    @Override
    public boolean ExecuteNode(String strName, Object[] args) throws Exception {
        IXmlNode node = GetNode(strName);
        if (node == null)
            return false;
        return ExecuteNode(node, args);
    }

    /**
     * Runs every script of the node (directly under it or inside its "action" children) with this
     * object as host. A script that leaves the variable "cancel" set makes the result false.
     */
    @Override
    public boolean ExecuteNode(IXmlNode xnNode, Object[] args) throws Exception {
        if (xnNode == null)
            return false;
        m_lstVariables.remove("cancel");
        m_owner.RunNodeScripts(xnNode, this, args);
        return !NumberUtils.SafeToBool(m_lstVariables.get("cancel"));
    }

    @Override
    public <T> T DoRunScript(IXmlNode xnNode, Object[] args) throws Exception {
        return m_owner.RunNodeScripts(xnNode, this, args);
    }

    /**
     * Runs script text (e.g. an event handler) in the given language with this object as host;
     * strName names it in errors and the debugger.
     */
    @Override
    public <T> T DoRunScriptFunction(CharSequence language, CharSequence strName, CharSequence code, Object[] args) throws Exception {
        if (code == null || StringUtils.IsEmptyString(code.toString()))
            return null;
        return m_owner.RunScriptText(StringUtils.SafeToString(strName), StringUtils.SafeToString(language, null), code.toString(), this, args);
    }

    @Override
    public <T> T DoRunScriptFunction(EventHolder holder, Object[] args) throws Exception {
        if (holder == null)
            return null;
        if (holder.getFunctionText() != null)
            return m_owner.RunScriptText(StringUtils.SafeToString(holder.getEventName()), null, holder.getFunctionText().toString(), this, args);
        if (holder.getFirst() instanceof org.mozilla.javascript.Function) {
            ScriptContext ctx = new ScriptContext(this);
            return getOwnerApp().RunScript(StringUtils.SafeToString(holder.getEventName()), (org.mozilla.javascript.Function) holder.getFirst(), ctx, args);
        }
        if (holder.getFirst() instanceof CharSequence)
            return m_owner.RunScriptText(StringUtils.SafeToString(holder.getEventName()), "javascript", holder.getFirst().toString(), this, args);
        return null;
    }

    //endregion

    //region IRuntimeObject

    @Override
    public String getName() {
        return m_owner.getObjectName();
    }

    /**
     * Script access: a field name reads (2) or writes (1) the field; the methods get, put, save,
     * delete, executenode, fieldpropertyvalue, contents and objectitem are called by name.
     */
    @Override
    public Object Invoke(String sName, int nInvokeType, Object[] oParams) throws Exception {
        String strName = sName == null ? "" : sName.toLowerCase();
        int nParams = oParams == null ? 0 : oParams.length;
        switch (strName) {
            case "get":
            case "item":
                if (nParams == 2) {
                    put(StringUtils.SafeToString(oParams[0]), oParams[1]);
                    return null;
                }
                return nParams > 0 ? get(StringUtils.SafeToString(oParams[0])) : null;
            case "put":
                if (nParams < 2)
                    throw new IllegalArgumentException("put() needs a field and a value");
                put(StringUtils.SafeToString(oParams[0]), oParams[1]);
                return null;
            case "save":
                return Save();
            case "delete":
                return Delete();
            case "executenode":
                return nParams > 0 && ExecuteNode(StringUtils.SafeToString(oParams[0]));
            case "fieldpropertyvalue":
                return nParams > 1 ? FieldPropertyValue(StringUtils.SafeToString(oParams[0]), StringUtils.SafeToString(oParams[1])) : null;
            case "contents":
                return nParams > 0 ? Contents(StringUtils.SafeToString(oParams[0])) : null;
            case "objectitem":
                return nParams > 0 ? ObjectItem(StringUtils.SafeToString(oParams[0])) : null;
            case "ownercollection":
                return m_owner;
            case "objectid":
                return GetObjectIdString();
            case "isnew":
                return m_bNew;
            case "variables":
                if (nParams == 2) {
                    setVariables(StringUtils.SafeToString(oParams[0]), oParams[1]);
                    return null;
                }
                return nParams > 0 ? getVariables(StringUtils.SafeToString(oParams[0])) : null;
            default:
                if (nInvokeType == 1 && nParams > 0) {
                    put(sName, oParams[nParams - 1]);
                    return null;
                }
                return get(sName);
        }
    }

    //endregion

    @Override
    public String toString() {
        try {
            return m_owner.getName() + ":" + GetObjectIdString();
        } catch (Exception e) {
            return super.toString();
        }
    }

    /**
     * Replaces ##PREFIXFIELD## tokens (e.g. ##USER_LOGIN## with prefix "##USER_") by the
     * developed values of this object's fields. Unknown fields stay as they are.
     */
    public String ReplaceFieldValueMacros(String strText, String strPrefix) throws Exception {
        if (strText == null || strPrefix == null)
            return strText;
        StringBuilder sb = new StringBuilder();
        int nPos = 0;
        while (true) {
            int nStart = strText.indexOf(strPrefix, nPos);
            int nEnd = nStart < 0 ? -1 : strText.indexOf("##", nStart + strPrefix.length());
            if (nStart < 0 || nEnd < 0) {
                sb.append(strText.substring(nPos));
                break;
            }
            String strField = strText.substring(nStart + strPrefix.length(), nEnd);
            sb.append(strText, nPos, nStart);
            if (FieldExists(strField))
                sb.append(DevelopObjectValue(get(strField)));
            else
                sb.append(strText, nStart, nEnd + 2);
            nPos = nEnd + 2;
        }
        return sb.toString();
    }

    Date GetDateField(String strField) throws Exception {
        Object o = get(strField);
        return o instanceof Date ? (Date) o : null;
    }
}
