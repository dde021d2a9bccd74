/*
 * Routes SQL through a CGSProxyConnection built from the connection string and the owner app's
 * path, cached in m_conn. GetNewConnection creates it lazily and reuses it. The string-based
 * execute paths build a fresh proxy whenever the caller passes no connection, and that proxy
 * replaces the cache. Parsed SQL is sent either as a SqlParser or as regenerated text, depending
 * on what the connection reports. Row-id generation returns null, autonumeric keys report no
 * support, and RetrieveNumericKey always throws.
 */
package xone.runtime.core;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;

public class CXoneRemoteConnectionData extends XoneConnectionData {
    /**
     * Cached proxy; set by GetNewConnection and by the string-based execute paths, and cleared by
     * Terminate.
     */
    private com.jaltemex.db.impl.http.CGSProxyConnection m_conn;

    public CXoneRemoteConnectionData(String strConnString, IXoneApp appOwner){
        super(strConnString, appOwner);
    }

    @Override
    public Connection GetNewConnection(boolean b) {
        if (m_conn == null)
            m_conn = new com.jaltemex.db.impl.http.CGSProxyConnection(m_strConnString,
                    getOwnerApp().getAppPath());
        return m_conn;
    }

    @Override
    public Object ExecuteSqlString(Connection connection, String strSQL, boolean returnStatistics) throws Exception {
        // Unlike GetNewConnection, a null argument always creates a new proxy and overwrites the
        // cache. A non-null argument is used as given and is not stored.
        if (connection == null)
            connection = m_conn = new com.jaltemex.db.impl.http.CGSProxyConnection(m_strConnString,
                    getOwnerApp().getAppPath());
        return connection.execute(strSQL);
    }

    @Override
    public ResultSet CreateRecordset(Connection connection, String strSQL) throws Exception {
        if (connection == null) {
            connection = m_conn = new com.jaltemex.db.impl.http.CGSProxyConnection(
                    m_strConnString, getOwnerApp().getAppPath());
        }
        // Creates the statement on whichever connection was chosen above, so a caller's connection
        // is never stored in m_conn.
        return connection.createStatement().executeQuery(strSQL, 10);
    }

    @Override
    public ResultSet CreateRecordset(Connection connection, String strSQL, int rsExtendedType) throws Exception {
        return null;
    }

    @Override
    public String PrepareSqlString(String strSQL, boolean convertFrom, boolean convertTo){
        return strSQL;
    }

    @Override
    public String GenerateRowId(String tableName) {
        return null;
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
    public String FixObjectName(String strObjectName) {
        return strObjectName;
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
        return false;
    }

    @Override
    public long RetrieveNumericKey(String lastSql, String tableName, String colName, String strValue) throws Exception{
        // Always throws, consistent with retrievesAutonumericKeys answering false.
        throw new Exception ("Unsupported feature.");
    }

    @Override
    public void Terminate() {
        if (m_conn != null)
            try{ m_conn.close(); }
            catch (Exception ex){ex.printStackTrace();};
        // The reference is cleared even if close failed.
        m_conn = null;
    }

    @Override
    public String getDbmsTag() {
        return "http";
    }

    @Override
    public ResultSet CreateRecordset(Connection connection, SqlParser sqlParser, int rsExtendedType) throws Exception {
        final Connection conn = (connection != null) ? connection : GetNewConnection(false);
        // The decision reads the cached proxy, or creates one, rather than asking the connection
        // actually used for the query.
        if (acceptsParsedSentences())
            return conn.executeQuery(sqlParser);
        else
            return conn.executeQuery(sqlParser.RegenerateSql());
    }

    @Override
    public ResultSet CreateRecordset(Connection connection, SqlParser sqlParser) throws Exception {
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
        com.jaltemex.db.impl.http.CGSProxyConnection conn = m_conn;
        if (conn != null) return conn.acceptsParsedSentences();

        Connection newConn = null;
        try{
            // When no proxy is cached, GetNewConnection creates and caches one just to read the
            // capability; a null result gives false.
            newConn = GetNewConnection(true);
        }
        catch (Exception ex){ex.printStackTrace();}
        if (newConn != null)
            return newConn.acceptsParsedSentences();

        return false;
    }

    @Override
    public boolean acceptsEmptyQueries() {
        com.jaltemex.db.impl.http.CGSProxyConnection conn = m_conn;
        if (conn != null) return conn.acceptsEmptyQueries();

        Connection newConn = null;
        try{
            // Same lazy creation as acceptsParsedSentences, falling back to false.
            newConn = GetNewConnection(true);
        }
        catch (Exception ex){ex.printStackTrace();}
        if (newConn != null)
            return newConn.acceptsEmptyQueries();

        return false;
    }

    @Override
    public ResultSet CreateRecordset(Connection connection, CallParameter param, int rsExtendedType) throws Exception {
        final Connection conn = (connection != null) ? connection : GetNewConnection(false);
        return (ResultSet)conn.execute(param, rsExtendedType);
    }
}
