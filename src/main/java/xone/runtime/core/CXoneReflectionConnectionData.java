/*
 * Adapts a data connector class, named by a prog id and loaded by reflection, to the
 * XoneConnectionData contract. The connector is built lazily by createConnection and cached in
 * m_conn, and the query, transaction and capability methods either create it on demand or use it
 * only if it already exists. In the string-based execute paths, a Connection passed by the caller
 * replaces the cached one. Parsed SQL reaches the connector as a SqlParser when it accepts parsed
 * sentences, otherwise as regenerated SQL text. The dialect hooks for quoting, escaping, TOP,
 * LIMIT and outer joins are pass-throughs or report no support.
 */
package xone.runtime.core;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import xone.utils.ObjectDeveloper;

public class CXoneReflectionConnectionData extends XoneConnectionData {
    /**
     * Fully qualified class name of the connector, resolved by reflection in createConnection and
     * also searched for known connector names to pick its error message.
     */
    private final String sProgId;
    private final ObjectDeveloper m_developer;
    /**
     * Cached connector shared by every method here; null until first use and again after
     * Terminate.
     */
    private Connection m_conn;
    /**
     * Last id handed out by GenerateRowId, kept so the next id can be forced to differ from it.
     */
    private String m_strLastRowId;
    /**
     * Handed to the connector's constructor; it is not used anywhere else here.
     */
    private final Context context;

    public CXoneReflectionConnectionData(String strProgId, String strConnString, IXoneApp app, Context context){
        super(strConnString, app);
        sProgId = strProgId;
        this.context = context;
        m_developer = new ObjectDeveloper();
        m_strLastRowId = "";
    }

    /**
     * Appends each extended entry as ";key=value" to the base connection string. For example, base
     * "a=1" with one entry timeout=30 gives "a=1;timeout=30". With several entries the order
     * follows Hashtable iteration, which is not insertion order.
     */
    private String addConnStringExtended(){
        Hashtable<String, Object> lst = getExtendedList();
        String connString;
        if (lst.size() > 0){
            Set<Map.Entry<String, Object>> s = lst.entrySet();
            final StringBuilder sb = new StringBuilder (m_strConnString);
            for (Map.Entry<String, Object> e:s){
                sb.append(";");
                sb.append(e.getKey());
                sb.append("=");
                sb.append(e.getValue());
            }
            connString = sb.toString();
        }else
            connString = m_strConnString;

        return connString;
    }

    /**
     * The connector class must have a public constructor taking (String, Context, String, String).
     * It receives the extended connection string, the Context, the application name and the
     * application path, in that order.
     */
    private Connection createConnection() throws Exception {
        Class cls = WrapReflection.SafeGetClass(sProgId);

        // An unresolvable class is reported with a connector-specific message when the prog id
        // contains a known connector name, and a generic message otherwise.
        if (cls == null) {
            if (sProgId.contains("JSONConnection"))
                throw new XoneGenericException(0, "JSON data connector is not present on this framework build");
            else if (sProgId.contains("SOAConnection"))
                throw new XoneGenericException(0, "SOA data connector is not present on this framework build");
            else
                throw new XoneGenericException(0, "Data connector " + sProgId + " is not present on this framework build");
        }

        Constructor constr = WrapReflection.SafeGetConstructor(cls, String.class, Context.class,
                String.class, String.class);
        if (constr == null)
            throw new IllegalStateException("Cannot find an appropiate constructor for data connector " + sProgId);
        Object obj = constr.newInstance(addConnStringExtended(), context,
                m_owner.getApplicationName(), m_owner.getAppPath());

        // The class may exist and construct but still be rejected here if it does not implement
        // Connection.
        if (!(obj instanceof Connection))
            throw new ClassCastException("Object is not an instance of the Connection interface");

        Connection conn = (Connection) obj;
        // Crypto data from the owning app is pushed only to connectors that report support for it.
        if (conn.cryptoSupported())
            conn.setCryptoData(m_owner.getCryptoData());
        return conn;
    }

    /**
     * The boolean argument is ignored; every call after the first returns the same cached
     * connector.
     */
    @Override
    public Connection GetNewConnection(boolean b) throws Exception {
        if (m_conn == null)
            m_conn = createConnection();
        return m_conn;
    }

    @Override
    public Object ExecuteSqlString(Connection connection, String strSQL, boolean returnStatistics) throws Exception {
        // A caller-supplied connection becomes the new cache, so later calls that pass null keep
        // using it.
        if (connection != null)
            m_conn = connection;
        if (m_conn == null)
            m_conn = createConnection();
        return m_conn.execute(strSQL);
    }

    @Override
    public ResultSet CreateRecordset(Connection connection, String strSQL) throws Exception {
        if (connection != null)
            m_conn = connection;
        // Same caching rule as ExecuteSqlString: the argument wins, then the cache, then a newly
        // created connector.
        if (m_conn == null)
            m_conn = createConnection();
        return m_conn.createStatement().executeQuery(strSQL, 10);
    }

    @Override
    public ResultSet CreateRecordset(Connection connection, String strSQL, int rsExtendedType) throws Exception {
        return null;
    }

    @Override
    public String PrepareSqlString(String strSQL, boolean convertFrom, boolean convertTo) throws Exception {
        return super.PrepareSqlString(strSQL, convertFrom, convertTo);
    }

    /**
     * Builds "dbId-mid-1-" followed by UUID hex, cut to m_nRowIdLength and upper-cased. With dbId
     * 3, mid 7 and length 20, the 6-char prefix plus 32 hex chars is cut to the prefix and 14 hex
     * chars. Synchronized so the comparison with the previous id and its update happen as one
     * step.
     */
    @Override
    public synchronized String GenerateRowId(String tableName) {
        String temp;

        do {
            final StringBuilder sb = new StringBuilder();
            sb.append(this.m_nDbId);
            sb.append("-");
            sb.append(this.m_nMid);
            sb.append("-");
            sb.append("1");
            sb.append("-");
            sb.append(UUID.randomUUID().toString().replaceAll("-", ""));
            // Appends more UUID hex while the id is still too short. For length 50, the first 38
            // chars get another 32, giving 70, which are then cut to 50.
            while (sb.length() < this.m_nRowIdLength)
                sb.append(UUID.randomUUID().toString().replace("-", ""));

            temp = sb.substring(0, this.m_nRowIdLength).toUpperCase();
        } while (temp.equals(m_strLastRowId));

        // The loop only guards against repeating the immediately previous id, not against earlier
        // ones.
        m_strLastRowId = temp;

        return m_strLastRowId;
    }

    @Override
    public boolean isUniqueRowID(String tableName, String RowID) {
        return true;
    }

    @Override
    public boolean HasEscapeChars() {
        return false;
    }

    @Override
    public String EscapeString(String strStringValue) {
        return strStringValue;
    }

    @Override
    public String DevelopObjectValue(Object objValue, boolean bUseQuotes) {
        // An empty or null mask falls back to "dmy" before formatting.
        String dateMask = getDatemask();
        if (TextUtils.isEmpty(dateMask))
            dateMask = "dmy";
        return m_developer.DevelopObjectValue(objValue, dateMask, bUseQuotes);
    }

    @Override
    public String QuoteFieldName(String strFieldName) {
        return strFieldName;
    }

    @Override
    public boolean TopAllowed() {
        return false;
    }

    @Override
    public String InsertTop(String strSQL, int nTopRecords) {
        return strSQL;
    }

    @Override
    public boolean LimitAllowed() {
        return false;
    }

    @Override
    public boolean IsOuterJoinSupported() {
        return false;
    }

    @Override
    public String ReplaceCustomOper(IFieldProperties property, String oper, String value) {
        return oper;
    }

    @Override
    public boolean retrievesAutonumericKeys() {
        return true;
    }

    @Override
    public long RetrieveNumericKey(String lastSql, String tableName, String colName, String strValue) {
        return 0;
    }

    @Override
    public void Terminate() {
        if (m_conn == null) return;
        try {
            m_conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when close threw, so the next call builds a fresh connector instead of
        // reusing a failed one.
        m_conn = null;
    }

    @Override
    public String getDbmsTag() {
        return "generic";
    }

    @Override
    public ResultSet CreateRecordset(Connection connection, SqlParser sqlParser, int rsExtendedType) throws Exception {
        // The choice between the parser and its regenerated SQL comes from acceptsParsedSentences,
        // which consults the cached connector and may create it.
        final Connection conn = (connection != null) ? connection : GetNewConnection(false);
        if (acceptsParsedSentences())
            return conn.executeQuery(sqlParser);
        else
            return conn.executeQuery(sqlParser.RegenerateSql());
    }

    @Override
    public ResultSet CreateRecordset(Connection connection, SqlParser sqlParser) throws Exception {
        // Delegates with an extended type of 1.
        return CreateRecordset(connection, sqlParser, 1);
    }

    @Override
    public Object ExecuteParsedSql(Connection connection, SqlParser sqlParser, boolean returnStatistics) throws Exception {
        final Connection conn = (connection != null) ? connection : GetNewConnection(false);
        if (acceptsParsedSentences())
            return conn.execute(sqlParser);
        else
            return conn.execute(sqlParser.RegenerateSql());
    }

    @Override
    public boolean acceptsParsedSentences() {
        Connection conn = m_conn;
        if (conn != null)
            return conn.acceptsParsedSentences();

        conn = null;
        try {
            // If no connector is cached, one is created here so its capability can be read. A
            // creation failure is printed and the method answers false.
            conn = GetNewConnection(true);
        }
        catch (Exception ex){ex.printStackTrace();}

        return (conn != null) && conn.acceptsParsedSentences();
    }

    @Override
    public boolean acceptsEmptyQueries() {
        Connection conn = m_conn;
        if (conn != null)
            return conn.acceptsEmptyQueries();

        conn = null;
        try{
            // Same pattern as acceptsParsedSentences: it creates the connector if needed and
            // returns false when creation fails.
            conn = GetNewConnection(true);
        }
        catch (Exception ex){ex.printStackTrace();}

        return (conn != null) && conn.acceptsEmptyQueries();
    }

    @Override
    public Object commit() throws Exception {
        final Connection conn = m_conn;
        // No connector is created just to commit; with nothing open the result is null.
        if (conn == null)
            return null;
        return conn.commit();
    }

    @Override
    public void beginTrans() throws Exception {
        // Starting a transaction creates the connector if needed, so the following calls share it.
        if (m_conn == null)
            m_conn = createConnection();
        m_conn.beginTrans();
    }

    @Override
    public void rollBack() throws Exception {
        m_conn.rollback();
    }

    @Override
    public ResultSet CreateRecordset(Connection connection, CallParameter param, int rsExtendedType) throws Exception {

        final Connection conn = (connection != null) ? connection : GetNewConnection(false);
        return (ResultSet) conn.execute(param, rsExtendedType);
    }

    @Override
    public synchronized int cancelProcesses(int processIndex) {
        Connection conn = m_conn;
        if (conn != null)
            conn.cancelProcesses(processIndex);
        // The connector's own result is not returned; this method returns 0 regardless.
        return 0;
    }

    @Override
    public String getTokenFromAuth(String authType, String user) throws Exception {
        Connection conn = m_conn;
        if (conn != null)
            return conn.getTokenFromAuth(authType, user);
        // Without an open connector no connector is created; the answer is an empty string.
        return "";
    }
}
