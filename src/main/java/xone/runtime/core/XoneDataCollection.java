package xone.runtime.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.jaltemex.db.impl.sqlite.SqliteResultSet;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneViewLayoutV2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * A collection declared by a "coll" node of the mappings: its properties ("prop" children), the
 * table it reads ("objname", or the full "sql"), its key ("idfieldname", default ID), the
 * connection it uses ("connection", default the main one), its filter and sort. Its objects are
 * read from the database by LoadAll / StartBrowse and written back by each object's Save.
 */
@ScriptAllowed
public class XoneDataCollection extends XoneDataRuntimeObject implements IXoneCollection, Parcelable {

    private static final Pattern MACRO_PATTERN = Pattern.compile("##([A-Za-z0-9_%]+)##");

    public static final Parcelable.Creator<XoneDataCollection> CREATOR = new Parcelable.Creator<XoneDataCollection>() {
        @Override
        public XoneDataCollection createFromParcel(Parcel source) {
            return new XoneDataCollection(source);
        }

        @Override
        public XoneDataCollection[] newArray(int size) {
            return new XoneDataCollection[size];
        }
    };

    private XoneApplication m_app;
    private IXmlNode m_node;
    private int m_nVersionMapping;
    private String m_strName;
    private String m_strObjectName;
    private String m_strUpdateObjectName;
    private String m_strIdFieldName = "ID";
    private String m_strSql;
    private String m_strFilter;
    private String m_strLinkFilter;
    private String m_strSort;
    private boolean m_bStringKey;
    private boolean m_bFull;
    private int m_nCurrentIndex = -1;
    private final AtomicInteger m_nLocks = new AtomicInteger(0);
    private XoneDataObject m_ownerObject;
    private XoneDataCollection m_parentCollection;
    private final List<String> m_lstPropNames = new ArrayList<String>();
    private final Hashtable<String, IXmlNode> m_lstPropNodes = new Hashtable<String, IXmlNode>();
    private final List<XoneDataObject> m_lstObjects = new CopyOnWriteArrayList<XoneDataObject>();
    private final Hashtable<String, Object> m_lstVariables = new Hashtable<String, Object>();
    private final Hashtable<String, String> m_lstMacros = new Hashtable<String, String>();
    private final Hashtable<String, IFormulaParser> m_lstFormulas = new Hashtable<String, IFormulaParser>();
    private XoneViewLayoutV2 m_viewLayout;

    public XoneDataCollection(XoneApplication app, IXmlNode node, int nVersionMapping) {
        super(Locale.US);
        m_app = app;
        m_node = node;
        m_nVersionMapping = nVersionMapping;
        if (node != null)
            m_strName = node.getAttrValue("name");
    }

    protected XoneDataCollection(Parcel parcel) {
        super(Locale.US);
        m_strName = parcel.readString();
        m_nVersionMapping = parcel.readInt();
        m_strFilter = parcel.readString();
        m_strSort = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_strName);
        dest.writeInt(m_nVersionMapping);
        dest.writeString(m_strFilter);
        dest.writeString(m_strSort);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    //region Mapping

    /**
     * Reads the mapping node. False when the node is missing or names no collection.
     */
    public boolean Load() throws Exception {
        if (m_node == null || StringUtils.IsEmptyString(m_strName))
            return false;
        m_strObjectName = m_node.getAttrValue("objname");
        m_strUpdateObjectName = m_node.getAttrValue("updateobj");
        if (StringUtils.IsEmptyString(m_strUpdateObjectName))
            m_strUpdateObjectName = m_strObjectName;
        String strId = m_node.getAttrValue("idfieldname");
        if (!StringUtils.IsEmptyString(strId))
            m_strIdFieldName = strId;
        m_strSql = m_node.getAttrValue("sql");
        if (m_strFilter == null)
            m_strFilter = m_node.getAttrValue("filter");
        if (m_strSort == null)
            m_strSort = m_node.getAttrValue("sort");
        m_bStringKey = StringUtils.ParseBoolValue(m_node.getAttrValue("stringkey"), false);

        m_lstPropNames.clear();
        m_lstPropNodes.clear();
        CollectProps(m_node);
        return true;
    }

    /**
     * Props stand directly in the coll node; each one names its group and frame in its attributes.
     */
    private void CollectProps(IXmlNode parent) {
        List<IXmlNode> children = parent.getChildren();
        if (children == null)
            return;
        for (IXmlNode child : children) {
            String strNodeName = child.getName();
            if ("prop".equals(strNodeName)) {
                String strPropName = child.getAttrValue("name");
                if (StringUtils.IsEmptyString(strPropName) || m_lstPropNodes.containsKey(strPropName.toUpperCase(Locale.US)))
                    continue;
                String strKey = strPropName.toUpperCase(Locale.US);
                m_lstPropNames.add(strPropName);
                m_lstPropNodes.put(strKey, child);
            }
        }
    }

    public void setOwnerApp(XoneApplication app) {
        m_app = app;
        // A collection rebuilt from a parcel takes its mapping node back from the config file.
        if (m_node == null && app != null && app.getConfigFile() != null && m_strName != null) {
            IXmlNode nodes = app.getConfigFile().SelectSingleNode("collprops");
            if (nodes != null) {
                m_node = nodes.SelectSingleNode("coll", "name", m_strName);
                try {
                    Load();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public XoneApplication getOwnerApp() {
        return m_app;
    }

    @Override
    public String getName() {
        return m_strName;
    }

    @Override
    public String getObjectName() {
        return m_strObjectName;
    }

    public String getFixedObjectName() {
        XoneConnectionData conn = getConnection();
        return conn == null ? m_strObjectName : conn.FixObjectName(m_strObjectName);
    }

    @Override
    public String getFixedUpdateObjectName() {
        XoneConnectionData conn = getConnection();
        return conn == null ? m_strUpdateObjectName : conn.FixObjectName(m_strUpdateObjectName);
    }

    public String getIdFieldName() {
        return m_strIdFieldName;
    }

    /**
     * False for collections that only live in memory (no "sql" and no "objname").
     */
    public boolean HasDataSource() {
        return !StringUtils.IsEmptyString(m_strSql) || !StringUtils.IsEmptyString(m_strObjectName);
    }

    public boolean isStringKey() {
        return m_bStringKey;
    }

    /**
     * The connection named by the "connection" attribute, or the main one.
     */
    public XoneConnectionData getConnection() {
        if (m_app == null)
            return null;
        String strConn = m_node == null ? null : m_node.getAttrValue("connection");
        XoneConnectionData conn = m_app.GetConnection(strConn);
        if (conn == null)
            conn = m_app.GetConnection();
        return conn;
    }

    @Override
    public IXmlNode getProperties() {
        return m_node;
    }

    @Override
    public XoneDataObject getOwnerObject() {
        return m_ownerObject;
    }

    public void setOwnerObject(XoneDataObject owner) {
        m_ownerObject = owner;
    }

    public XoneDataCollection getParentCollection() {
        return m_parentCollection;
    }

    @Override
    public String CollPropertyValue(String strAttr) throws Exception {
        if (m_node == null || StringUtils.IsEmptyString(strAttr))
            return null;
        Hashtable<String, String> cache = m_app == null ? null : m_app.GetCollPropValueCache(m_strName);
        if (cache != null && cache.containsKey(strAttr))
            return cache.get(strAttr);
        String strValue = m_node.getAttrValue(strAttr);
        if (cache != null && strValue != null)
            cache.put(strAttr, strValue);
        return strValue;
    }

    public IXmlNode GetPropNode(String strProp) {
        if (strProp == null)
            return null;
        return m_lstPropNodes.get(strProp.toUpperCase(Locale.US));
    }

    /**
     * The attribute of the prop node.
     */
    @Override
    public String FieldPropertyValue(String strField, String strAttr) throws Exception {
        IXmlNode prop = GetPropNode(strField);
        if (prop == null || strAttr == null)
            return null;
        return prop.getAttrValue(strAttr);
    }

    @Override
    public String FieldPropertyValue(String strField, String strAttr, boolean bGetExpandedChanges) throws Exception {
        return FieldPropertyValue(strField, strAttr);
    }

    /**
     * The attribute of the first child node named strNodeName whose "name" is strKey.
     */
    @Override
    public String NodePropertyValue(String strNodeName, String strKey, String strAttr) throws Exception {
        IXmlNode node = GetNode(strNodeName, "name", strKey);
        if (node == null)
            return null;
        return node.getAttrValue(strAttr);
    }

    @Override
    public String NodePropertyValue(String strNodeName, String strKey, String strAttr, boolean bGetExpandedChanges) throws Exception {
        return NodePropertyValue(strNodeName, strKey, strAttr);
    }

    /**
     * Groups are found by their id, else by their name.
     */
    @Override
    public String GroupPropertyValue(String strGroup, String strAttr) throws Exception {
        IXmlNode group = GetNode("group", "id", strGroup);
        if (group == null)
            group = GetNode("group", "name", strGroup);
        return group == null ? null : group.getAttrValue(strAttr);
    }

    @Override
    public String PropertyTitle(String strProp) throws Exception {
        String strTitle = FieldPropertyValue(strProp, "title");
        return StringUtils.IsEmptyString(strTitle) ? strProp : strTitle;
    }

    @Override
    public String PropType(String strProp) throws Exception {
        String strType = FieldPropertyValue(strProp, "type");
        return StringUtils.IsEmptyString(strType) ? "T" : strType;
    }

    @Override
    public String PropVisibility(String strProp) throws Exception {
        String strVisible = FieldPropertyValue(strProp, "visible");
        return StringUtils.IsEmptyString(strVisible) ? "-1" : strVisible;
    }

    @Override
    public int getPropertyCount() {
        return m_lstPropNames.size();
    }

    @Override
    public String PropertyName(int nIndex) throws Exception {
        if (nIndex < 0 || nIndex >= m_lstPropNames.size())
            return null;
        return m_lstPropNames.get(nIndex);
    }

    @Override
    public boolean FieldExists(String strField) throws Exception {
        return GetPropNode(strField) != null;
    }

    /**
     * The database column of a property: its "fieldname" attribute, else its name.
     */
    public String GetFieldName(String strProp) {
        IXmlNode prop = GetPropNode(strProp);
        if (prop != null) {
            String strField = prop.getAttrValue("fieldname");
            if (!StringUtils.IsEmptyString(strField))
                return strField;
        }
        return strProp;
    }

    @Override
    public List<String> GetFields() {
        return new ArrayList<String>(m_lstPropNames);
    }

    @Override
    public IXmlNode GetNode(String strNodeName) {
        if (m_node == null || StringUtils.IsEmptyString(strNodeName))
            return null;
        return m_node.SelectSingleNode(strNodeName);
    }

    /**
     * A direct child first, else one at any depth (props and frames stand inside groups).
     */
    @Override
    public IXmlNode GetNode(String strNodeName, String strAttrName, String strAttrValue) {
        if (m_node == null || StringUtils.IsEmptyString(strNodeName))
            return null;
        IXmlNode node = m_node.SelectSingleNode(strNodeName, strAttrName, strAttrValue);
        if (node == null && !strNodeName.startsWith("/"))
            node = m_node.SelectSingleNode("//" + strNodeName, strAttrName, strAttrValue);
        return node;
    }

    @Override
    public IXmlNodeList GetNodeList(String strNodeName) {
        if (m_node == null)
            return null;
        return m_node.SelectNodes(strNodeName);
    }

    @Override
    public IXmlNodeList GetNodeList(String strNodeName, String strAttrName, String strAttrValue) {
        if (m_node == null)
            return null;
        if (StringUtils.IsEmptyString(strAttrName))
            return m_node.SelectNodes(strNodeName);
        return m_node.SelectNodes(strNodeName, strAttrName, strAttrValue);
    }

    @Override
    public boolean NodeExists(String strNodeName, String strKey) {
        if (StringUtils.IsEmptyString(strKey))
            return GetNode(strNodeName) != null;
        return GetNode(strNodeName, "name", strKey) != null;
    }

    public IXmlNode GetContentsNode(String strName) {
        return GetNode("contents", "name", strName);
    }

    public List<String> GetContentNames() {
        List<String> lst = new ArrayList<String>();
        IXmlNodeList nodes = GetNodeList("contents");
        if (nodes != null) {
            for (int i = 0; i < nodes.count(); i++) {
                String strName = nodes.get(i).getAttrValue("name");
                if (!StringUtils.IsEmptyString(strName))
                    lst.add(strName);
            }
        }
        return lst;
    }

    /**
     * The ResultSet column type code for an XML property type: 0 integer, 2 decimal, 1 text.
     */
    public int getTypeFromXml(String strType) {
        if (StringUtils.IsEmptyString(strType))
            return 1;
        String strUpper = strType.toUpperCase(Locale.US);
        if (strUpper.equals("N") || strUpper.equals("NC") || strUpper.equals("X") || strUpper.startsWith("B") || strUpper.equals("TN"))
            return 0;
        if (strUpper.matches("T?N[1-9]"))
            return 2;
        return 1;
    }

    /**
     * Gives a value the kind its property type asks: Long for integers, Double for decimals,
     * Date for dates, String for text. Values of unknown fields pass unchanged.
     */
    Object ConvertToFieldType(String strField, Object oValue) throws Exception {
        if (oValue == null)
            return null;
        IXmlNode prop = GetPropNode(strField);
        if (prop == null)
            return oValue;
        String strType = prop.getAttrValue("type");
        if (StringUtils.IsEmptyString(strType))
            return oValue;
        String strUpper = strType.toUpperCase(Locale.US);
        if (strUpper.equals("D") || strUpper.equals("DT") || strUpper.equals("TT")) {
            if (oValue instanceof Date)
                return oValue;
            if (oValue instanceof Calendar)
                return ((Calendar) oValue).getTime();
            String str = StringUtils.SafeToString(oValue);
            if (StringUtils.IsEmptyString(str))
                return null;
            Date dt = ParseDate(str);
            return dt == null ? str : dt;
        }
        if (oValue instanceof byte[])
            return oValue;
        switch (getTypeFromXml(strType)) {
            case 0:
                if (StringUtils.IsEmptyString(StringUtils.SafeToString(oValue)))
                    return null;
                if (oValue instanceof Boolean)
                    return ((Boolean) oValue) ? 1L : 0L;
                return NumberUtils.SafeToLong(oValue);
            case 2:
                if (StringUtils.IsEmptyString(StringUtils.SafeToString(oValue)))
                    return null;
                return NumberUtils.SafeToDouble(oValue);
            default:
                return oValue instanceof String ? oValue : StringUtils.SafeToString(oValue);
        }
    }

    private static Date ParseDate(String str) {
        String[] masks = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "HH:mm:ss", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy"};
        for (String strMask : masks) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(strMask, Locale.US);
                fmt.setLenient(false);
                return fmt.parse(str);
            } catch (Exception e) {
                // try next mask
            }
        }
        return null;
    }

    //endregion

    //region Filters, sort, macros

    @Override
    public String getFilter() {
        return m_strFilter;
    }

    @Override
    public void setFilter(String strFilter) {
        m_strFilter = strFilter;
    }

    @Override
    public String getLinkFilter() {
        return m_strLinkFilter;
    }

    @Override
    public void setLinkFilter(String strLinkFilter) {
        m_strLinkFilter = strLinkFilter;
    }

    public String getSort() {
        return m_strSort;
    }

    @Override
    public void setSort(String strSort) {
        m_strSort = strSort;
    }

    @Override
    public String getDevelopedFilter() throws Exception {
        if (StringUtils.IsEmptyString(m_strFilter))
            return m_strFilter;
        return EvaluateAllMacros(m_strFilter);
    }

    @Override
    public String getDevelopedLinkFilter() throws Exception {
        if (StringUtils.IsEmptyString(m_strLinkFilter))
            return m_strLinkFilter;
        return DevelopMacros(m_strLinkFilter, m_ownerObject);
    }

    @Override
    public String getMacro(String strName) {
        if (strName == null)
            return null;
        return m_lstMacros.get(strName.toUpperCase(Locale.US));
    }

    @Override
    public void setMacro(String strName, String strValue) {
        if (strName == null)
            return;
        if (strValue == null)
            m_lstMacros.remove(strName.toUpperCase(Locale.US));
        else
            m_lstMacros.put(strName.toUpperCase(Locale.US), strValue);
    }

    /**
     * Develops the collection macros (##NAME## set by setMacro), the owner object's fields
     * (##FLD_x## or ##x##) and the application macros.
     */
    public String EvaluateAllMacros(String strText) throws Exception {
        return DevelopMacros(strText, m_ownerObject);
    }

    /**
     * Replaces ##NAME## tokens: collection macros first, then fields of obj (##FLD_x## or a
     * plain field name) as SQL literals; what is left goes to the application and then to the
     * connection.
     */
    String DevelopMacros(String strText, XoneDataObject obj) throws Exception {
        if (strText == null || !strText.contains("##"))
            return strText;
        Matcher m = MACRO_PATTERN.matcher(strText);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String strToken = m.group(1);
            String strUpper = strToken.toUpperCase(Locale.US);
            String strValue = null;
            if (m_lstMacros.containsKey(strUpper)) {
                strValue = m_lstMacros.get(strUpper);
            } else if (obj != null) {
                String strField = strUpper.startsWith("FLD_") ? strToken.substring(4) : strToken;
                if (obj.FieldExists(strField))
                    strValue = obj.DevelopObjectValue(obj.get(strField));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(strValue != null ? strValue : m.group(0)));
        }
        m.appendTail(sb);
        String strResult = sb.toString();
        if (m_app != null && strResult.contains("##"))
            strResult = m_app.PrepareSqlString(strResult);
        // The connection develops the system macros (##PREF##, ##ENTIDCOLL##, ##USERID##...).
        XoneConnectionData conn = getConnection();
        if (conn != null && strResult.contains("##"))
            strResult = conn.PrepareSqlString(strResult);
        return strResult;
    }

    @Override
    public String variantToString(Calendar value, int nDataType) throws Exception {
        return m_app.VariantToString(value == null ? null : value.getTime(), nDataType);
    }

    @Override
    public Object getVariables(String strName) {
        if (strName == null)
            return null;
        return m_lstVariables.get(strName.toLowerCase(Locale.US));
    }

    @Override
    public void setVariables(String strName, Object oValue) {
        if (strName == null)
            return;
        if (oValue == null)
            m_lstVariables.remove(strName.toLowerCase(Locale.US));
        else
            m_lstVariables.put(strName.toLowerCase(Locale.US), oValue);
    }

    //endregion

    //region SQL

    /**
     * The SELECT the collection runs: its "sql" (taken whole) or all columns of its table, with
     * the developed filter and link filter and the sort.
     */
    public String BuildSelectSql(String strExtraWhere) throws Exception {
        StringBuilder sbWhere = new StringBuilder();
        AppendCondition(sbWhere, getDevelopedFilter());
        AppendCondition(sbWhere, getDevelopedLinkFilter());
        AppendCondition(sbWhere, strExtraWhere);
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.IsEmptyString(m_strSql)) {
            String strBase = DevelopMacros(m_strSql, m_ownerObject);
            if (sbWhere.length() == 0 && StringUtils.IsEmptyString(m_strSort))
                return strBase;
            sb.append("SELECT * FROM (").append(strBase).append(") XONE_T");
        } else {
            sb.append("SELECT * FROM ").append(getFixedObjectName());
        }
        if (sbWhere.length() > 0)
            sb.append(" WHERE ").append(sbWhere);
        if (!StringUtils.IsEmptyString(m_strSort))
            sb.append(" ORDER BY ").append(m_strSort);
        return sb.toString();
    }

    private static void AppendCondition(StringBuilder sb, String strCondition) {
        if (StringUtils.IsEmptyString(strCondition))
            return;
        if (sb.length() > 0)
            sb.append(" AND ");
        sb.append('(').append(strCondition).append(')');
    }

    private static String[] ToArgs(Object[] args) {
        String[] lst = new String[args.length];
        for (int i = 0; i < args.length; i++)
            lst[i] = args[i] == null ? null : (args[i] instanceof Date
                    ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format((Date) args[i])
                    : StringUtils.SafeToString(args[i]));
        return lst;
    }

    /**
     * Runs a query whose values come as ? parameters. SQLite binds them; other connections get
     * each ? replaced by the developed value.
     */
    ResultSet OpenRecordset(String strSql, Object... args) throws Exception {
        XoneConnectionData conn = getConnection();
        if (conn == null)
            throw new IllegalStateException("Collection " + m_strName + " has no connection");
        if (args == null || args.length == 0)
            return conn.CreateRecordset(strSql);
        Connection c = conn.GetNewConnection(false);
        if (c instanceof SqliteConnection) {
            SQLiteDatabase db = ((SqliteConnection) c).getDatabase();
            Cursor cursor = db.rawQuery(strSql, ToArgs(args));
            return new SqliteResultSet(cursor, null);
        }
        return conn.CreateRecordset(c, DevelopParameters(conn, strSql, args));
    }

    private static String DevelopParameters(XoneConnectionData conn, String strSql, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int nArg = 0;
        boolean bInQuote = false;
        for (int i = 0; i < strSql.length(); i++) {
            char c = strSql.charAt(i);
            if (c == '\'')
                bInQuote = !bInQuote;
            if (c == '?' && !bInQuote && nArg < args.length)
                sb.append(conn.DevelopObjectValue(args[nArg++]));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    private Map<String, Object> ReadRow(ResultSet rs) throws Exception {
        TreeMap<String, Object> row = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        int nColumns = rs.getColumnCount();
        int[] types = rs.getColumnTypes();
        // Columns named by a property's "fieldname" are stored under the property name.
        Hashtable<String, String> lstFieldToProp = new Hashtable<String, String>();
        for (String strProp : m_lstPropNames)
            lstFieldToProp.put(GetFieldName(strProp).toUpperCase(Locale.US), strProp);
        // Properties with no column are asked by their field name (the contacts connection gives
        // phone and email so); a name the result set can't give, other than a property's column,
        // is left out (the contacts provider's other columns).
        List<String> lstNames = new ArrayList<String>();
        HashSet<String> lstColumns = new HashSet<String>();
        for (int i = 0; i < nColumns; i++) {
            lstNames.add(rs.getColumnName(i));
            lstColumns.add(StringUtils.SafeToString(lstNames.get(i)).toUpperCase(Locale.US));
        }
        for (String strProp : m_lstPropNames)
            if (lstColumns.add(GetFieldName(strProp).toUpperCase(Locale.US)))
                lstNames.add(GetFieldName(strProp));
        for (int i = 0; i < lstNames.size(); i++) {
            String strColumn = lstNames.get(i);
            if (StringUtils.IsEmptyString(strColumn))
                continue;
            String strProp = lstFieldToProp.get(strColumn.toUpperCase(Locale.US));
            if (strProp == null)
                strProp = strColumn;
            int nType = types != null && i < types.length ? types[i] : 1;
            IXmlNode prop = GetPropNode(strProp);
            if (prop != null)
                nType = getTypeFromXml(prop.getAttrValue("type"));
            Object oValue;
            try {
                oValue = rs.getValue(strColumn, nType);
                if (oValue == null && nType != 1)
                    oValue = rs.getValue(strColumn, 1);
            } catch (Exception e) {
                if (i < nColumns && prop != null)
                    throw e;
                continue;
            }
            if (oValue != null)
                row.put(strProp, ConvertToFieldType(strProp, oValue));
        }
        return row;
    }

    /**
     * The object class the "progid" attribute names: companies are XoneCompany objects.
     */
    protected XoneDataObject NewObjectInstance() {
        String strProgId = m_node == null ? null : m_node.getAttrValue("progid");
        if (!StringUtils.IsEmptyString(strProgId) && m_app != null && "XoneCompany".equals(m_app.GetClassName(strProgId)))
            return new XoneCompany(this);
        return new XoneDataObject(this);
    }

    private List<XoneDataObject> ReadObjects(String strSql, Object... args) throws Exception {
        List<XoneDataObject> lst = new ArrayList<XoneDataObject>();
        if (!HasDataSource())
            return lst;
        ResultSet rs = OpenRecordset(strSql, args);
        if (rs == null)
            return lst;
        try {
            while (rs.next()) {
                XoneDataObject obj = NewObjectInstance();
                obj.LoadFromRow(ReadRow(rs));
                lst.add(obj);
            }
        } finally {
            rs.close();
        }
        return lst;
    }

    /**
     * Inserts a new object: every set field of the update table goes in as a ? parameter. Returns
     * the new key when the database made one.
     */
    Object InsertObject(XoneDataObject obj) throws Exception {
        if (StringUtils.IsEmptyString(m_strUpdateObjectName)) {
            AddItem(obj);
            return null;
        }
        // A table that keeps a row id for replication gets a new one.
        XoneConnectionData conn = getConnection();
        if (conn != null) {
            String strRowIdField = conn.getRowIdFieldName();
            if (FieldExists(strRowIdField) && StringUtils.IsEmptyString(StringUtils.SafeToString(obj.get(strRowIdField))))
                obj.put(strRowIdField, conn.GenerateRowId(getFixedUpdateObjectName()));
        }
        Map<String, Object> values = obj.GetChangedValues();
        List<String> lstColumns = new ArrayList<String>();
        List<Object> lstArgs = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!FieldExists(entry.getKey()) || entry.getValue() == null)
                continue;
            if (StringUtils.ParseBoolValue(FieldPropertyValue(entry.getKey(), "readonly-field"), false))
                continue;
            lstColumns.add(GetFieldName(entry.getKey()));
            lstArgs.add(entry.getValue());
        }
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(getFixedUpdateObjectName()).append(" (");
        StringBuilder sbValues = new StringBuilder();
        for (int i = 0; i < lstColumns.size(); i++) {
            if (i > 0) {
                sb.append(", ");
                sbValues.append(", ");
            }
            sb.append(lstColumns.get(i));
            sbValues.append('?');
        }
        if (lstColumns.isEmpty())
            sb.setLength(sb.length() - 2);
        sb.append(lstColumns.isEmpty() ? " DEFAULT VALUES" : ") VALUES (" + sbValues + ")");
        long nRowId = ExecuteWrite(sb.toString(), lstArgs.toArray());
        // A replicated insert also queues a row, so the new key is read back by the row's row id, or, in a table
        // without one, as its largest key (SQLite numbers a new row above every stored one).
        if (conn != null && conn.getIsReplicating() && !m_bStringKey && (nRowId <= 0 || FieldExists(conn.getRowIdFieldName()))) {
            ResultSet rs = !FieldExists(conn.getRowIdFieldName()) ? OpenRecordset("SELECT MAX(" + GetFieldName(m_strIdFieldName) + ") FROM " + getFixedUpdateObjectName())
                    : OpenRecordset("SELECT " + GetFieldName(m_strIdFieldName) + " FROM " + getFixedUpdateObjectName()
                    + " WHERE " + GetFieldName(conn.getRowIdFieldName()) + " = ?", obj.get(conn.getRowIdFieldName()));
            try {
                nRowId = rs.next() ? NumberUtils.SafeToLong(rs.getValue(1, 0)) : -1;
            } finally {
                rs.close();
            }
        }
        if (nRowId > 0 && !m_bStringKey)
            return nRowId;
        return null;
    }

    void UpdateObject(XoneDataObject obj) throws Exception {
        if (StringUtils.IsEmptyString(m_strUpdateObjectName))
            return;
        Map<String, Object> values = obj.GetChangedValues();
        StringBuilder sb = new StringBuilder("UPDATE ").append(getFixedUpdateObjectName()).append(" SET ");
        List<Object> lstArgs = new ArrayList<Object>();
        boolean bFirst = true;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!FieldExists(entry.getKey()) || entry.getKey().equalsIgnoreCase(m_strIdFieldName))
                continue;
            if (!bFirst)
                sb.append(", ");
            sb.append(GetFieldName(entry.getKey())).append(" = ?");
            lstArgs.add(entry.getValue());
            bFirst = false;
        }
        if (bFirst)
            return;
        String strKeyField = GetRowKeyField(obj);
        Object oKey = obj.getOldItem(strKeyField) != null ? obj.getOldItem(strKeyField) : obj.get(strKeyField);
        // The key is set too: a connection that calls a method (XML-RPC) sends only the set values.
        if (strKeyField.equalsIgnoreCase(m_strIdFieldName)) {
            sb.append(", ").append(GetFieldName(strKeyField)).append(" = ?");
            lstArgs.add(oKey);
        }
        sb.append(" WHERE ").append(GetFieldName(strKeyField)).append(" = ?");
        lstArgs.add(oKey);
        ExecuteWrite(sb.toString(), lstArgs.toArray());
    }

    /**
     * Rows are addressed by their replication row id when the table keeps one, else by the key.
     */
    private String GetRowKeyField(XoneDataObject obj) throws Exception {
        XoneConnectionData conn = getConnection();
        if (conn != null) {
            String strRowIdField = conn.getRowIdFieldName();
            if (FieldExists(strRowIdField) && !StringUtils.IsEmptyString(StringUtils.SafeToString(obj.getOldItem(strRowIdField))))
                return strRowIdField;
        }
        return m_strIdFieldName;
    }

    void DeleteObject(XoneDataObject obj) throws Exception {
        if (StringUtils.IsEmptyString(m_strUpdateObjectName)) {
            m_lstObjects.remove(obj);
            return;
        }
        String strKeyField = GetRowKeyField(obj);
        Object oId = obj.getOldItem(strKeyField);
        if (oId == null)
            oId = obj.get(strKeyField);
        ExecuteWrite("DELETE FROM " + getFixedUpdateObjectName() + " WHERE " + GetFieldName(strKeyField) + " = ?", new Object[]{oId});
        m_lstObjects.remove(obj);
    }

    /**
     * Runs an INSERT, UPDATE or DELETE with ? parameters and returns the new row id of an insert
     * (-1 when none). A replicating connection must log the sentence as text for the replica, so
     * it gets the values developed by the connection itself; otherwise SQLite binds them.
     */
    private long ExecuteWrite(String strSql, Object[] args) throws Exception {
        XoneConnectionData conn = getConnection();
        if (conn == null)
            throw new IllegalStateException("Collection " + m_strName + " has no connection");
        Connection c = conn.GetNewConnection(false);
        boolean bInsert = strSql.startsWith("INSERT");
        if (c instanceof SqliteConnection && !conn.getIsReplicating()) {
            SQLiteDatabase db = ((SqliteConnection) c).getDatabase();
            android.database.sqlite.SQLiteStatement stmt = db.compileStatement(strSql);
            try {
                for (int i = 0; i < args.length; i++)
                    BindArg(stmt, i + 1, args[i] instanceof Date ? ToArgs(new Object[]{args[i]})[0] : args[i]);
                if (bInsert)
                    return stmt.executeInsert();
                stmt.executeUpdateDelete();
                return -1;
            } finally {
                stmt.close();
            }
        }
        conn.ExecuteSqlString(c, DevelopParameters(conn, strSql, args), true);
        if (!bInsert || c instanceof SqliteConnection)
            return -1;
        return c == null ? -1 : c.LastInsertedRowId();
    }

    private static void BindArg(android.database.sqlite.SQLiteStatement stmt, int nIndex, Object oValue) {
        if (oValue == null)
            stmt.bindNull(nIndex);
        else if (oValue instanceof Long || oValue instanceof Integer || oValue instanceof Short || oValue instanceof Byte)
            stmt.bindLong(nIndex, ((Number) oValue).longValue());
        else if (oValue instanceof Number)
            stmt.bindDouble(nIndex, ((Number) oValue).doubleValue());
        else if (oValue instanceof byte[])
            stmt.bindBlob(nIndex, (byte[]) oValue);
        else if (oValue instanceof Boolean)
            stmt.bindLong(nIndex, ((Boolean) oValue) ? 1 : 0);
        else
            stmt.bindString(nIndex, oValue.toString());
    }

    //endregion

    //region Objects

    @Override
    public int getCount() {
        return m_lstObjects.size();
    }

    @Override
    public boolean getFull() {
        return m_bFull;
    }

    @Override
    public XoneDataObject get(int nIndex) {
        if (nIndex < 0 || nIndex >= m_lstObjects.size())
            return null;
        return m_lstObjects.get(nIndex);
    }

    @Override
    public XoneDataObject get(long nIndex) {
        return get((int) nIndex);
    }

    /**
     * The object whose key is strObjectId: from the loaded ones, else read from the database.
     */
    @Override
    public XoneDataObject get(String strObjectId) throws Exception {
        if (strObjectId == null)
            return null;
        for (XoneDataObject obj : m_lstObjects) {
            if (strObjectId.equals(obj.GetObjectIdString()))
                return obj;
        }
        Object oKey = m_bStringKey ? strObjectId : (Object) NumberUtils.SafeToLong(strObjectId);
        return get(m_strIdFieldName, oKey);
    }

    /**
     * The first object whose field equals oValue, looked up in the database with a ? parameter.
     */
    public XoneDataObject get(String strField, Object oValue) throws Exception {
        for (XoneDataObject obj : m_lstObjects) {
            Object o = obj.get(strField);
            if (o != null && oValue != null && StringUtils.SafeToString(o).equals(StringUtils.SafeToString(oValue)))
                return obj;
        }
        List<XoneDataObject> lst = ReadObjects(BuildSelectSql(GetFieldName(strField) + " = ?"), oValue);
        if (lst.isEmpty())
            return null;
        XoneDataObject obj = lst.get(0);
        m_lstObjects.add(obj);
        return obj;
    }

    @Override
    public XoneDataObject getCurrentItem() {
        if (m_nCurrentIndex < 0 || m_nCurrentIndex >= m_lstObjects.size())
            return null;
        return m_lstObjects.get(m_nCurrentIndex);
    }

    @Override
    public int ObjectIndex(IXoneObject dataObject) {
        return m_lstObjects.indexOf(dataObject);
    }

    /**
     * Reads every object the filters select. With the "records-limit" attribute only that many.
     */
    @Override
    public void LoadAll() throws Exception {
        if (m_nLocks.get() > 0)
            return;
        if (!HasDataSource()) {
            m_bFull = true;
            m_nCurrentIndex = -1;
            return;
        }
        List<XoneDataObject> lst = ReadObjects(BuildSelectSql(null));
        int nLimit = NumberUtils.SafeToInt(CollPropertyValue("records-limit"), 0);
        if (nLimit > 0 && lst.size() > nLimit)
            lst = lst.subList(0, nLimit);
        m_lstObjects.clear();
        m_lstObjects.addAll(lst);
        m_bFull = true;
        m_nCurrentIndex = -1;
    }

    @Override
    public void StartBrowse() throws Exception {
        LoadAll();
        m_nCurrentIndex = m_lstObjects.isEmpty() ? -1 : 0;
    }

    @Override
    public boolean MoveNext() throws Exception {
        if (m_nCurrentIndex < 0)
            return false;
        m_nCurrentIndex++;
        if (m_nCurrentIndex >= m_lstObjects.size()) {
            m_nCurrentIndex = -1;
            return false;
        }
        return true;
    }

    @Override
    public boolean MoveTo(int nIndex) throws Exception {
        if (nIndex < 0 || nIndex >= m_lstObjects.size())
            return false;
        m_nCurrentIndex = nIndex;
        return true;
    }

    @Override
    public void EndBrowse() throws Exception {
        m_nCurrentIndex = -1;
    }

    @Override
    public void Clear() {
        if (m_nLocks.get() > 0)
            return;
        m_lstObjects.clear();
        m_bFull = false;
        m_nCurrentIndex = -1;
    }

    public void Lock() {
        m_nLocks.incrementAndGet();
    }

    public void Unlock() {
        if (m_nLocks.decrementAndGet() < 0)
            m_nLocks.set(0);
    }

    /**
     * A new object, not yet in the collection. Its "new" node runs on it; the owner object's key
     * goes into the linked field named by the collection's "linkfield".
     */
    @Override
    public XoneDataObject CreateObject() throws Exception {
        XoneDataObject obj = NewObjectInstance();
        String strLinkField = CollPropertyValue("linkfield");
        if (m_ownerObject != null && !StringUtils.IsEmptyString(strLinkField))
            obj.put(strLinkField, m_ownerObject.get(m_ownerObject.getIdFieldName()));
        if (GetNode("new") != null)
            obj.ExecuteNode("new");
        return obj;
    }

    @Override
    public void AddItem(IXoneObject obj) {
        if (obj instanceof XoneDataObject && !m_lstObjects.contains(obj))
            m_lstObjects.add((XoneDataObject) obj);
    }

    @Override
    public boolean SaveAll() throws Exception {
        boolean bOk = true;
        for (XoneDataObject obj : m_lstObjects) {
            if (obj.IsNew() || obj.getDirty())
                bOk &= obj.Save();
        }
        return bOk;
    }

    @Override
    public boolean RemoveItem(int nIndex) throws Exception {
        if (nIndex < 0 || nIndex >= m_lstObjects.size())
            return false;
        m_lstObjects.remove(nIndex);
        return true;
    }

    public boolean RemoveItem(IXoneObject obj) {
        return m_lstObjects.remove(obj);
    }

    public boolean RemoveItem(String strObjectId) throws Exception {
        XoneDataObject obj = get(strObjectId);
        return obj != null && m_lstObjects.remove(obj);
    }

    public boolean removeItem(XoneDataObject obj) {
        return RemoveItem(obj);
    }

    public boolean removeItem(int nIndex) throws Exception {
        return RemoveItem(nIndex);
    }

    public boolean removeItem(String strObjectId) throws Exception {
        return RemoveItem(strObjectId);
    }

    @Override
    public boolean DeleteItem(String strObjectId) throws Exception {
        XoneDataObject obj = get(strObjectId);
        return DeleteItem(obj);
    }

    public boolean DeleteItem(IXoneObject obj) throws Exception {
        if (!(obj instanceof XoneDataObject))
            return false;
        XoneDataObject dataObj = (XoneDataObject) obj;
        if (!dataObj.Delete())
            return false;
        m_lstObjects.remove(dataObj);
        return true;
    }

    public boolean DeleteItem(int nIndex) throws Exception {
        return DeleteItem(get(nIndex));
    }

    public boolean deleteItem(XoneDataObject obj) throws Exception {
        return DeleteItem(obj);
    }

    public boolean deleteItem(int nIndex) throws Exception {
        return DeleteItem(nIndex);
    }

    public boolean deleteItem(String strObjectId) throws Exception {
        return DeleteItem(strObjectId);
    }

    /**
     * A new empty collection over the same mapping, filters and macros.
     */
    @Override
    public XoneDataCollection CreateClone() throws Exception {
        XoneDataCollection coll = new XoneDataCollection(m_app, m_node, m_nVersionMapping);
        coll.m_strFilter = m_strFilter;
        coll.m_strSort = m_strSort;
        coll.m_strLinkFilter = m_strLinkFilter;
        coll.m_ownerObject = m_ownerObject;
        coll.m_parentCollection = this;
        coll.m_lstMacros.putAll(m_lstMacros);
        coll.Load();
        return coll;
    }

    //endregion

    //region Scripts, actions and events

    /**
     * Runs the scripts of a node: "script" children, also those inside "action" children. Each
     * script's "language" attribute picks the engine (default: the application's).
     */
    @SuppressWarnings("unchecked")
    <T> T RunNodeScripts(IXmlNode node, XoneDataObject obj, Object[] args) throws Exception {
        T ret = null;
        if (node == null)
            return null;
        List<IXmlNode> lstScripts = new ArrayList<IXmlNode>();
        CollectScripts(node, lstScripts);
        for (IXmlNode script : lstScripts) {
            String strCode = script.getText();
            if (StringUtils.IsEmptyString(strCode))
                continue;
            ret = RunScriptText(m_strName + "::" + node.getName(), script.getAttrValue("language"), strCode, obj, args);
        }
        return ret;
    }

    private static void CollectScripts(IXmlNode node, List<IXmlNode> lstScripts) {
        IXmlNodeList scripts = node.SelectNodes("script");
        if (scripts != null)
            for (int i = 0; i < scripts.count(); i++)
                lstScripts.add(scripts.get(i));
        IXmlNodeList actions = node.SelectNodes("action");
        if (actions != null)
            for (int i = 0; i < actions.count(); i++)
                CollectScripts(actions.get(i), lstScripts);
    }

    /**
     * Runs script text with obj (or this collection) as host. A "javascript:" or "vbscript:"
     * prefix of the text overrides the language.
     */
    <T> T RunScriptText(String strModule, String strLanguage, String strCode, XoneDataObject obj, Object[] args) throws Exception {
        String strLang = strLanguage;
        String strText = strCode;
        String strTrimmed = strText.trim();
        if (strTrimmed.regionMatches(true, 0, "javascript:", 0, 11)) {
            strLang = "javascript";
            strText = strTrimmed.substring(11);
        } else if (strTrimmed.regionMatches(true, 0, "vbscript:", 0, 9)) {
            strLang = "vbscript";
            strText = "\r\n" + strTrimmed.substring(9) + "\r\n";
        }
        if (StringUtils.IsEmptyString(strLang))
            strLang = m_app.getDefaultScriptLanguage();
        ScriptContext ctx = obj != null ? new ScriptContext(obj) : new ScriptContext(this);
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof CXoneNameValuePair) {
                    CXoneNameValuePair pair = (CXoneNameValuePair) args[i];
                    ctx.AddParam(pair.Name, pair.Value);
                } else if (args[i] != null) {
                    ctx.AddParam("arg" + i, args[i]);
                }
            }
        }
        return m_app.RunScript(strModule, strLang, strText, ctx);
    }

    @Override
    public boolean ExecuteCollAction(String strNodeName) throws Exception {
        return ExecuteCollAction(strNodeName, null, null);
    }

    @Override
    public boolean ExecuteCollAction(String strNodeName, String strKey) throws Exception {
        return ExecuteCollAction(strNodeName, strKey, null);
    }

    /**
     * Runs the collection node strNodeName (with "name" strKey when given) with this collection
     * as host. False when there is no such node.
     */
    @Override
    public boolean ExecuteCollAction(String strNodeName, String strKey, Object[] args) throws Exception {
        IXmlNode node = StringUtils.IsEmptyString(strKey) ? GetNode(strNodeName) : GetNode(strNodeName, "name", strKey);
        if (node == null)
            return false;
        RunNodeScripts(node, null, args);
        return true;
    }

    @Override
    public boolean ExecuteAction(String strActionName) throws Exception {
        return ExecuteCollAction("action", strActionName, null);
    }

    /**
     * The attribute names of the collection node that hold events (their names start with "on").
     */
    @Override
    public Collection<String> getOwnAttrsEvents() {
        return GetEventAttributes(m_node);
    }

    /**
     * The event attributes of a child node: sObjectType is "group" or "prop", sObjectId its name.
     */
    @Override
    public Collection<String> getAttrsEvents(String sObjectType, String sObjectId) {
        IXmlNode node = "prop".equalsIgnoreCase(sObjectType) ? GetPropNode(sObjectId) : GetNode(sObjectType, "name", sObjectId);
        return GetEventAttributes(node);
    }

    private static Collection<String> GetEventAttributes(IXmlNode node) {
        HashSet<String> lst = new HashSet<String>();
        if (node == null)
            return lst;
        for (String strAttr : node.getAttributeNames()) {
            if (strAttr.toLowerCase(Locale.US).startsWith("on"))
                lst.add(strAttr);
        }
        return lst;
    }

    @Override
    public CopyOnWriteArraySet<String> getEvaluatedAttributes() {
        try {
            return m_app.getEvaluatedAttributes(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses a formula (e.g. a "disableedit" expression) once and keeps it by its trimmed text.
     */
    @Override
    public boolean AddFormula(String strExpression) throws Exception {
        if (StringUtils.IsEmptyString(strExpression))
            return false;
        String strKey = strExpression.trim();
        if (m_lstFormulas.containsKey(strKey))
            return true;
        FormulaParser parser = new FormulaParser(m_app.getMessageHolder());
        if (parser.ParseFormula(strKey) < 0)
            return false;
        m_lstFormulas.put(strKey, parser);
        return true;
    }

    @Override
    public Hashtable<String, IFormulaParser> getFormulas() {
        return m_lstFormulas;
    }

    /**
     * The layout of all the collection's visible properties, built on first use; each view clones
     * the visibility bits it shows (1 edit, 4 list and combo rows).
     */
    @Override
    public XoneViewLayoutV2 getViewLayout() {
        if (m_viewLayout == null) {
            try {
                XoneViewLayoutV2 layout = new XoneViewLayoutV2();
                layout.build(this, -1);
                m_viewLayout = layout;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return m_viewLayout;
    }

    //endregion

    //region IRuntimeObject

    /**
     * Script access by member name: item/get, count, createobject, loadall, startbrowse,
     * movenext, endbrowse, currentitem, filter, sort, clear, saveall, executeaction.
     */
    @Override
    public Object Invoke(String sName, int nInvokeType, Object[] oParams) throws Exception {
        String strName = sName == null ? "" : sName.toLowerCase(Locale.US);
        int nParams = oParams == null ? 0 : oParams.length;
        Object oFirst = nParams > 0 ? oParams[0] : null;
        switch (strName) {
            case "get":
            case "item":
                if (oFirst instanceof Number)
                    return get(((Number) oFirst).intValue());
                return get(StringUtils.SafeToString(oFirst));
            case "count":
                return getCount();
            case "createobject":
                return CreateObject();
            case "additem":
                if (oFirst instanceof XoneDataObject)
                    AddItem((XoneDataObject) oFirst);
                return null;
            case "loadall":
                LoadAll();
                return null;
            case "startbrowse":
                StartBrowse();
                return null;
            case "movenext":
                return MoveNext();
            case "endbrowse":
                EndBrowse();
                return null;
            case "currentitem":
                return getCurrentItem();
            case "filter":
                if (nInvokeType == 1 && nParams > 0) {
                    setFilter(StringUtils.SafeToString(oParams[nParams - 1], null));
                    return null;
                }
                return getFilter();
            case "sort":
                if (nInvokeType == 1 && nParams > 0) {
                    setSort(StringUtils.SafeToString(oParams[nParams - 1], null));
                    return null;
                }
                return getSort();
            case "clear":
                Clear();
                return null;
            case "saveall":
                return SaveAll();
            case "deleteitem":
                return oFirst instanceof Number ? DeleteItem(((Number) oFirst).intValue()) : DeleteItem(StringUtils.SafeToString(oFirst));
            case "executeaction":
                return ExecuteAction(StringUtils.SafeToString(oFirst));
            case "name":
                return getName();
            case "ownerobject":
                return getOwnerObject();
            case "variables":
                if (nParams == 2) {
                    setVariables(StringUtils.SafeToString(oFirst), oParams[1]);
                    return null;
                }
                return getVariables(StringUtils.SafeToString(oFirst));
            default:
                throw new IllegalArgumentException("Collection " + m_strName + " has no member " + sName);
        }
    }

    //endregion

    @Override
    public String toString() {
        return m_strName;
    }
}
