/*
 * Holds the settings of one named database connection and the SQL helpers built on them, leaving
 * connecting, querying and executing to subclasses through abstract methods. Settings come from
 * constructor defaults, from an XML node read by setNodeData (platform-specific attributes first),
 * or from setters, and many setters raise a bit in m_nFlags to record that a value was set
 * explicitly. PrepareSqlString expands ##TOKEN## placeholders from the owning app's company, user
 * and id lists, the replication id and the current date, while FixObjectName applies the prefix
 * and table quotes to object names. As a Rhino BaseFunction, the object exposes its ScriptAllowed
 * methods as JavaScript properties.
 */
package com.pelvera.db.commons;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.ObjUtils;
import xone.utils.ObjectDeveloper;
import xone.utils.StringUtils;

@ScriptAllowed
public abstract class XoneConnectionData extends BaseFunction {
	/**
	 * Collected once when the class loads, from this class's own annotated methods, and reused by
	 * every instance in addJavascriptFunctions.
	 */
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XoneConnectionData.class, ScriptAllowed.class);
	/**
	 * Name given to a connection constructed with an empty name.
	 */
	public static String MAIN_CONNECTION = "##MAIN_CONNECTION##";
	
	protected String m_strName, m_strPrefix = "", m_strConnString, m_strDatemask;
	protected String m_strTableQuoteOpen = "", m_strTableQuoteClose = "";
	protected String m_strFieldQuoteOpen = "", m_strFieldQuoteClose = "";
	protected String m_strRowIdFieldName, m_strSqlFieldName, m_strPlatform;
	
	protected IXmlNode m_xmlNodeData, m_platform;
	protected boolean m_bSupportsTransactions, m_bIsReplicating, m_bSubqueries;
	protected boolean m_bHasTblField;
	/**
	 * m_nFlags is a bitmask of XoneConnDataFlags values, OR-ed in by setters; bits are never
	 * cleared here.
	 */
	protected int m_nMid, m_nDbId, m_nFlags;
	protected int m_nOperIdLength, m_nRowIdLength;
	
	/**
	 * Hashtable rejects null names and values with a NullPointerException, so script callers must
	 * pass both.
	 */
	protected final Hashtable<String, Object> m_extendedProperties = new Hashtable<String, Object>();
	protected Vector<String> m_lstInitStrings;
	protected ObjectDeveloper m_developer;
	protected IXoneApp m_owner;
	protected IMessageHolder m_messages;

	/**
	 * owner must be non-null because its message holder is read here. Scripting properties are
	 * added last, after the fields they may touch are initialised.
	 */
	public XoneConnectionData(String name, IXoneApp owner) {
		if (StringUtils.IsEmptyString(name)) {
			m_strName = MAIN_CONNECTION;
		} else {
			m_strName = name;
		}
		m_owner = owner;
		m_developer = new ObjectDeveloper();
		m_strRowIdFieldName = "ROWID";
		m_strSqlFieldName = "SQL";
		m_nOperIdLength = 100;
		m_nRowIdLength = 35;
		m_lstInitStrings = new Vector<String>();
		m_messages = m_owner.getMessageHolder();

		addJavascriptFunctions();
	}

	/**
	 * Returns the platform node's attribute when it is non-empty, otherwise the general node's;
	 * with no general node set, returns null even if a platform node exists.
	 */
	protected String GetNodeValue(String attr) {
		if (m_xmlNodeData == null)
			return null;
		
		// el nodo de la plataforma tiene prioridad sobre el nodo general
		if (m_platform != null) {
			String val = m_platform.getAttrValue(attr);
			if (!StringUtils.IsEmptyString(val)) {
				return val;
			}
		}

		return m_xmlNodeData.getAttrValue(attr);
	}
	
	// start property management methods
	@ScriptAllowed
	public int addExtendedProperty(String name, Object obj) {
		m_extendedProperties.put(name, obj);
		return 0;
	}

	@ScriptAllowed
	public int removeExtendedProperty(String name) {
		m_extendedProperties.remove(name);
		return 0;
	}

	@ScriptAllowed
	public Object getExtendedProperty(String name) {
		// The containsKey check is redundant for non-null names, since get returns null when the
		// key is absent.
		if (m_extendedProperties.containsKey(name))
			return m_extendedProperties.get(name);
		else
			return null;
	}

	/**
	 * Returns the live table itself, so changes made through it are seen by the extended-property
	 * accessors.
	 */
	public Hashtable<String, Object> getExtendedList() {
		return m_extendedProperties;
	}
	// end property management methods

	public String getName() {
		return m_strName;
	}

	public String getPrefix() {
		return m_strPrefix;
	}

	/**
	 * Raises PREFIX_MODIFIED even when the new prefix is empty.
	 */
	public void setPrefix(String prefix) {
		m_strPrefix = prefix;
		m_nFlags |= XoneConnDataFlags.PREFIX_MODIFIED;
	}

	public IXmlNode getNodeData() {
		return m_xmlNodeData;
	}

	public boolean supportsTransactions() {
		return m_bSupportsTransactions;
	}

	/**
	 * SetPlatform must run before this for the platform-specific child node to be used. Each
	 * attribute is read with platform precedence, and only non-empty values overwrite current
	 * settings, except transactions, which falls back to false when absent.
	 */
	public void setNodeData(IXmlNode object) {
		m_xmlNodeData = object;
		
		if ((object == null))
			return;
		
		// prepara el nodo especifico
		if (!StringUtils.IsEmptyString(m_strPlatform)) {
			m_platform = m_xmlNodeData.SelectSingleNode("platform", "name", m_strPlatform);
		}

		String str = GetNodeValue("prefix");
		
		if (!StringUtils.IsEmptyString(str)) {
			setPrefix(str);
		}

		// One character quotes both sides; longer values use the first character to open and the
		// rest to close, so "[]" gives "[" and "]".
		str = GetNodeValue("tablequote");
		if (!StringUtils.IsEmptyString(str)) {
			
			if (str.length() == 1) {
				setTableQuoteOpen(str);
				setTableQuoteClose(str);
			} else {
				setTableQuoteOpen(str.substring(0, 1));
				setTableQuoteClose(str.substring(1));
			}
		}

		str = GetNodeValue("fieldquote");
		if (!StringUtils.IsEmptyString(str)) {
			if (str.length() == 1) {
				setFieldQuoteOpen(str);
				setFieldQuoteClose(str);
			} else {
				setFieldQuoteOpen(str.substring(0, 1));
				setFieldQuoteClose(str.substring(1));
			}
		}
		
		m_bSupportsTransactions = StringUtils.ParseBoolValue(
				GetNodeValue("transactions"), false
		);

		// Assigned directly, so unlike setConnString this does not raise CONNSTRING_MODIFIED.
		str = GetNodeValue("connstring");
		if (!StringUtils.IsEmptyString(str)) {
			m_strConnString = str;
		}

		str = GetNodeValue("datemask");
		if (!StringUtils.IsEmptyString(str)) {
			setDatemask(str);
		}
	}

	@ScriptAllowed
	public String getConnString() {
		return m_strConnString;
	}

	@ScriptAllowed
	public void setConnString(String val) {
		m_strConnString = val;
		m_nFlags |= XoneConnDataFlags.CONNSTRING_MODIFIED;
	}

	public boolean getIsReplicating() {
		return m_bIsReplicating;
	}

	public void setIsReplicating(boolean val) {
		m_bIsReplicating = val;
	}

	public int getMID() {
		return m_nMid;
	}
	
	public void setMID(int val) {
		m_nMid = val;
	}

	public int getDBID() {
		return m_nDbId;
	}

	public void setDBID(int val) {
		m_nDbId = val;
	}
	
	public String getRowIdFieldName() {
		return m_strRowIdFieldName;
	}

	/**
	 * An empty name restores the default "ROWID" and leaves the flag unchanged.
	 */
	public void setRowIdFieldName(String val) {
		m_strRowIdFieldName = val;
		
		if (StringUtils.IsEmptyString(m_strRowIdFieldName)) {
			m_strRowIdFieldName = "ROWID";
		} else {
			m_nFlags |= XoneConnDataFlags.ROWIDFIELD_MODIFIED;
		}
	}

	public String getSqlFieldName() {
		return m_strSqlFieldName;
	}

	public void setSqlFieldName(String val) {
		m_strSqlFieldName = val;
		m_nFlags |= XoneConnDataFlags.SQLFIELD_MODIFIED;
	}

	public int getRowIdLength() {
		return m_nRowIdLength;
	}

	/**
	 * Lengths below 35 are raised to 35 without setting the flag: 20 becomes 35 unflagged, while
	 * 40 is kept and flagged.
	 */
	public void setRowIdLength(int len) {
		m_nRowIdLength = len;
		
		if (m_nRowIdLength < 35) {
			m_nRowIdLength = 35;
		} else {
			m_nFlags |= XoneConnDataFlags.ROWIDLEN_MODIFIED;
		}
	}

	public int getOperIdLength() {
		return m_nOperIdLength;
	}

	/**
	 * Same pattern with a floor of 50: 30 becomes 50 unflagged, 120 is kept and flagged.
	 */
	public void setOperIdLength(int len) {
		m_nOperIdLength = len;
		if (m_nOperIdLength < 50) {
			m_nOperIdLength = 50;
		} else {
			m_nFlags |= XoneConnDataFlags.OPERIDLEN_MODIFIED;
		}
	}

	public Vector<String> getInitStrings() {
		return m_lstInitStrings;
	}
	
	public String getDatemask() {
		return m_strDatemask;
	}
	
	/**
	 * Setting an empty mask clears it but raises no flag.
	 */
	public void setDatemask(String val) {
		m_strDatemask = val;
		if (!StringUtils.IsEmptyString(m_strDatemask)) {
			m_nFlags |= XoneConnDataFlags.DATEMASK_MODIFIED;
		}
	}

	public int getFlags() {
		return m_nFlags;
	}
	
	public String getTableQuoteOpen() {
		return m_strTableQuoteOpen;
	}
	
	public void setTableQuoteOpen(String val) {
		m_strTableQuoteOpen = val;
		if (!StringUtils.IsEmptyString(m_strTableQuoteOpen)) {
			m_nFlags |= XoneConnDataFlags.TABLEQUOTE_MODIFIED;
		}
	}
	
	public String getTableQuoteClose() {
		return m_strTableQuoteClose;
	}
	
	public void setTableQuoteClose(String val) {
		m_strTableQuoteClose = val;
		if (!StringUtils.IsEmptyString(m_strTableQuoteClose)) {
			m_nFlags |= XoneConnDataFlags.TABLEQUOTE_MODIFIED;
		}
	}
	
	public String getFieldQuoteOpen() {
		return m_strFieldQuoteOpen;
	}

	public void setFieldQuoteOpen(String val) {
		m_strFieldQuoteOpen = val;
		if (!StringUtils.IsEmptyString(m_strFieldQuoteOpen)) {
			m_nFlags |= XoneConnDataFlags.FIELDQUOTE_MODIFIED;
		}
	}
	
	public String getFieldQuoteClose() {
		return m_strFieldQuoteClose;
	}
	
	public void setFieldQuoteClose(String val) {
		m_strFieldQuoteClose = val;
		if (!StringUtils.IsEmptyString(m_strFieldQuoteClose)) {
			m_nFlags |= XoneConnDataFlags.FIELDQUOTE_MODIFIED;
		}
	}
	
	public boolean getSubqueries() {
		return m_bSubqueries;
	}
	
	public void setSubqueries(boolean val) {
		m_bSubqueries = val;
		m_nFlags |= XoneConnDataFlags.SUBQUERIES_MODIFIED;
	}

	public abstract Connection GetNewConnection(boolean bExclusive) throws Exception;

	/**
	 * Makes up to tries attempts, sleeping 200 ms after each failure, including the last. With
	 * tries 3 and every attempt null, it waits about 600 ms and returns null; tries of 0 or less
	 * returns null at once.
	 */
	public Connection GetNewConnection(int tries, boolean exclusive) throws Exception {
		Connection c = null;
		
		for (int i = 0; i < tries; i++) {
			if ((c = GetNewConnection(exclusive)) != null)
				return c;

			// espera antes de reintentar
			Thread.sleep(200);
		}
		
		return c;
	}

	public abstract void Terminate();

	/**
	 * Both single-argument overloads pass a null connection to the subclass overloads.
	 */
	public ResultSet CreateRecordset(String strSql) throws Exception {
		return CreateRecordset(null, strSql);
	}

	public ResultSet CreateRecordset(SqlParser sqlString) throws Exception {
		return CreateRecordset(null, sqlString);
	}

	public abstract ResultSet CreateRecordset(Connection c, String strSql)
			throws Exception;

	public abstract ResultSet CreateRecordset(Connection c,
			SqlParser sqlString) throws Exception;

	public abstract ResultSet CreateRecordset(Connection c, String strSql, int timeout) throws Exception;
	public abstract ResultSet CreateRecordset(Connection c, SqlParser sqlParser, int timeOut) throws Exception;
	public abstract ResultSet CreateRecordset(Connection c, CallParameter parameter, int timeout) throws Exception;
	
	public String DevelopObjectValue(Object value) {
		return DevelopObjectValue(value, true);
	}

	/**
	 * Uses the connection's datemask, which may be null if none was configured.
	 */
	public String DevelopObjectValue(Object value, boolean addQuotes) {
		return m_developer.DevelopObjectValue(value, m_strDatemask, addQuotes);
	}

	public String DevelopObjectValue(Object value, String datemask, boolean addQuotes) {
		return m_developer.DevelopObjectValue(value, datemask, addQuotes);
	}

	/**
	 * Gives "" for an empty prefix, otherwise appends an underscore, so "ABC" becomes "ABC_".
	 */
	public String getDevelopedPrefix() {
		if (StringUtils.IsEmptyString(m_strPrefix)) {
			return "";
		} else {
			return m_strPrefix + "_";
		}
	}

	public String PrepareSqlString(String sqlString) throws Exception {
		return PrepareSqlString(sqlString, false, false);
	}

	/**
	 * sqlString must be non-null. The outer "##" test skips all token work for plain SQL.
	 * Collection tokens are matched together with their leading "=", so "x=##ENTIDCOLL##" becomes
	 * "x IN (1,2)" for list "1,2", "x=5" for "5" and "x=NULL" for an empty list; a collection
	 * token without "=" is left as it is.
	 */
	public String PrepareSqlString(String sqlString, boolean removeNulls, boolean addQuoteNulls) throws Exception {
		String retValue = sqlString;
		IXoneApp app = m_owner;

		if (retValue.contains("##")) {
			IXoneObject company = app.getCompany();

			if (retValue.contains("##ENTID##")) {
				if (company != null) {
					retValue = StringUtils.Replace(retValue, "##ENTID##", company.GetObjectIdString());
				} else {
					retValue = StringUtils.Replace(retValue, "##ENTID##", "NULL");
				}
			}

			// When the connection is not replicating, ##MID## is left in the string.
			if (retValue.contains("##MID##")) {
				if (m_bIsReplicating) {
					retValue = StringUtils.Replace(retValue, "##MID##", "'"
							+ m_nMid + "'");
				}
			}

			if (retValue.contains("##ENTIDCOLL##")) {
				String entList = app.getEntIdColl();
				
				if (StringUtils.IsEmptyString(entList)) {
					entList = "NULL";
				}

				// A space also counts as a separator here, unlike the user list below, which only
				// checks for commas.
				if (entList.contains(",") || entList.contains(" ")) {
					retValue = StringUtils.Replace(retValue, "=##ENTIDCOLL##",
							" IN (" + entList + ")");
				} else {
					retValue = StringUtils.Replace(retValue, "=##ENTIDCOLL##",
							"=" + entList);
				}
			}
			
			if (retValue.contains("##ENTIDLEVEL##")) {
				String entList = app.getEntIdLevel();
				
				if (StringUtils.IsEmptyString(entList)) {
					entList = "NULL";
				}

				if (entList.contains(",") || entList.contains(" ")) {
					retValue = StringUtils.Replace(retValue, "=##ENTIDLEVEL##",
							" IN (" + entList + ")");
				} else {
					retValue = StringUtils.Replace(retValue, "=##ENTIDLEVEL##",
							"=" + entList);
				}
			}
			
			if (retValue.contains("##ENTIDOWNER##")) {
				String entId = app.getEntIdOwner();
				
				retValue = StringUtils.Replace(retValue, "=##ENTIDOWNER##",
						"=" + (StringUtils.IsEmptyString(entId) ? "NULL" : entId));
			}

			if (retValue.contains("##CURRID##")) {
				IXoneObject xoneCurrency = (IXoneObject) app.getCurrency();
		
				if (xoneCurrency != null) {
					retValue = StringUtils.Replace(retValue, "##CURRID##",
							xoneCurrency.GetObjectIdString());
				} else {
					retValue = StringUtils.Replace(retValue, "##CURRID##", "NULL");
				}
			}

			if (retValue.contains("##USERID##")) {
				IXoneObject user = app.getUser();
				
				if (user != null) {
					retValue = StringUtils.Replace(retValue, "##USERID##", user.GetObjectIdString());
				} else {
					retValue = StringUtils.Replace(retValue, "##USERID##", "NULL");
				}
			}

			if (retValue.contains("##USERIDCOLL##")) {
				String userList = app.getUserIdColl();
				
				// With no user list, the filter becomes "IS NOT NULL", which places no restriction
				// on the user column.
				if (StringUtils.IsEmptyString(userList)) {
					retValue = StringUtils.Replace(retValue, "=##USERIDCOLL##", " IS NOT NULL");
				} else {
					if (userList.contains(",")) {
						retValue = StringUtils.Replace(retValue, "=##USERIDCOLL##", " IN (" + userList + ")");
					} else {
						retValue = StringUtils.Replace(retValue, "=##USERIDCOLL##", "=" + userList);
					}
				}
				
			}
		}

		// GenerateRowId runs once, and String.replace writes that same id into every occurrence.
		if (retValue.contains("##ROWID##")) {
			retValue = retValue.replace("##ROWID##", GenerateRowId(""));
		}

		if (retValue.contains("##PREF##")) {
			retValue = StringUtils.Replace(retValue, "##PREF##",
					getDevelopedPrefix());
		}

		if (retValue.contains("##QUOTES##")) {
			retValue = StringUtils.Replace(retValue, "##QUOTES##", "\"");
		}

		// Checked again because the first block may have removed every token. One Calendar
		// instance is shared, so all date tokens describe the same moment.
		if (retValue.contains("##")) {
			Calendar c = Calendar.getInstance();
			
			if (retValue.contains("##NOW_TIME##")) {
				retValue = StringUtils.Replace(retValue, "##NOW_TIME##",
						DevelopObjectValue(c));
			}

			if (retValue.contains("##DAY##")) {
				retValue = StringUtils.Replace(retValue, "##DAY##",
						String.format("%d", c.get(Calendar.DAY_OF_MONTH)));
			}

			if (retValue.contains("##MONTH##")) {
				// Calendar.MONTH is zero-based, so one is added and January is written as 1.
				retValue = StringUtils.Replace(retValue, "##MONTH##",
						String.format("%d", c.get(Calendar.MONTH) + 1));
			}

			if (retValue.contains("##YEAR##")) {
				retValue = StringUtils.Replace(retValue, "##YEAR##",
						String.format("%d", c.get(Calendar.YEAR)));
			}

			// Runs after the time, day, month and year tokens because zeroing the calendar's time
			// would alter ##NOW_TIME##; the "00:00:00" text is then removed from the developed
			// value.
			if (retValue.contains("##NOW##")) {
				ObjUtils.ZeroCalendarTime(c);
				retValue = StringUtils.Replace(retValue, "##NOW##",
						DevelopObjectValue(c).replace("00:00:00", ""));
			}

			if (retValue.contains("##NBSP##")) {
				retValue = StringUtils.Replace(retValue, "##NBSP##", " ");
			}

		}

		return retValue;
	}

	/**
	 * The plain variants pass true for bWriteOnCACHE and the Local variants pass false; all four
	 * pass a null connection.
	 */
	public Object ExecuteSqlString(String sqlString) throws Exception {
		return ExecuteSqlString(null, sqlString, true);
	}

	public Object ExecuteParsedSql(SqlParser sqlString) throws Exception {
		return ExecuteParsedSql(null, sqlString, true);
	}

	public Object ExecuteLocalSqlString(String sqlString) throws Exception {
		return ExecuteSqlString(null, sqlString, false);
	}

	public Object ExecuteLocalParsedSql(SqlParser sqlString) throws Exception {
		return ExecuteParsedSql(null, sqlString, false);
	}

	public abstract Object ExecuteParsedSql(Connection connection, SqlParser sqlString, boolean bWriteOnCACHE) throws Exception;

	public abstract Object ExecuteSqlString(Connection connection, String sqlString, boolean bWriteOnCACHE) throws Exception;

	public abstract String ReplaceCustomOper(IFieldProperties oFP,
			String sqlString, String fieldName) throws Exception;

	public abstract String QuoteFieldName(String objectName);

	public abstract boolean IsOuterJoinSupported();

	public abstract String EscapeString(String val);
	public abstract String getDbmsTag();
	public abstract boolean isUniqueRowID(String id, String tblName)
			throws Exception;
	public abstract long RetrieveNumericKey(String strTableName,
			String strFieldName, String initValue, String filter) throws Exception;
	public abstract String InsertTop(String sqlString, int nRow);
	public abstract boolean acceptsEmptyQueries();
	public abstract boolean TopAllowed();
	public abstract boolean LimitAllowed();
	public abstract boolean acceptsParsedSentences();

	public String FixObjectName(String objectName) {
		return FixObjectName(objectName, null);
	}

	/**
	 * A null or empty prefixValue falls back to the connection prefix, and "##NONE##" suppresses
	 * prefixing. Names starting with '.' keep the dot and get no prefix. With prefix "ABC" and
	 * quotes "[" and "]", "CUST" gives "[ABC_CUST]" and ".X" gives "[.X]". The close quote is
	 * added only when the open quote is non-empty.
	 */
	public String FixObjectName(String objectName, String prefixValue) {
		String retValue;
		String prefix;

		if (StringUtils.IsEmptyString(objectName))
			return objectName;

		retValue = objectName;
		prefix = m_strPrefix;

		if (StringUtils.IsEmptyString(prefixValue)) {
			prefixValue = prefix;
		}

		if (!StringUtils.IsEmptyString(objectName)
				&& !StringUtils.IsEmptyString(prefixValue)
				&& !prefixValue.equals("##NONE##") && 
				(objectName.charAt(0) != '.')) {

			retValue = prefixValue + "_" + objectName;
		}

		if (!StringUtils.IsEmptyString(m_strTableQuoteOpen)) {
			return String.format("%s%s%s", m_strTableQuoteOpen, retValue,
					m_strTableQuoteClose);
		} else {
			return retValue;
		}
	}

	public abstract boolean retrievesAutonumericKeys();
	public abstract boolean HasEscapeChars();
	public abstract String GenerateRowId(String val);

	/**
	 * Default implementations: cancelling reports 0, transaction calls do nothing, commit returns
	 * null and the token is an empty string.
	 */
	public int cancelProcesses(int threadId) {
		return 0;
	}
	
	public void beginTrans() throws Exception {}
	public Object commit() throws Exception {return null;}
	public void rollBack() throws Exception {}
	
	public String getTokenFromAuth(String strUserName, String strPassword) throws Exception {
		return "";
	}

	public void SetPlatform(String platform) {
		m_strPlatform = platform;
	}
	
	/**
	 * Returns -1 by default, for any id.
	 */
	public long LastAffectedRecords(String strId) {
		return -1;
	}
	
	// JavaScript support through BaseFunction
	@Override
	@ScriptAllowed
	public String toString() {
		return "Connection: " + m_strName;
	}
	
	/**
	 * Runs inside the constructor, before subclass constructors. Each method is wrapped and stored
	 * under its Java name, so overloads sharing a name keep only the last one stored.
	 */
	private void addJavascriptFunctions() {
		ArrayList<Method> lstIXoneJSFunctions = lstScriptAllowedMethods;
		
		if (lstIXoneJSFunctions.size() <= 0) 
			return;
		
		for (Method objMethod : lstIXoneJSFunctions) {
			BaseFunctionJavaMethodWrapper objJSMethods = new BaseFunctionJavaMethodWrapper(this, objMethod);
			ScriptableObject.putProperty(this, objMethod.getName(), objJSMethods);
		}
	}
	
	public IXoneApp getOwnerApp() {
		return m_owner;
	}
}
