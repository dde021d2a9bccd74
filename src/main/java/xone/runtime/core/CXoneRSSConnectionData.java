package xone.runtime.core;

import android.content.Context;

import com.jaltemex.db.impl.rss.CGSRSSConnection;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;

/**
 * Connection data of an RSS feed ("cgsrss.cproxy" progid). Only queries are served; the feed
 * address and the cache settings come from the connection string.
 */
public class CXoneRSSConnectionData extends XoneConnectionData {
	private final Context m_context;
	private CGSRSSConnection m_conn;

	public CXoneRSSConnectionData(String name, IXoneApp owner, Context context) {
		super(name, owner);
		m_context = context == null ? null : context.getApplicationContext();
	}

	@Override
	public synchronized Connection GetNewConnection(boolean bExclusive) {
		if (m_conn == null) {
			m_conn = new CGSRSSConnection(m_strConnString, m_context, m_owner.getApplicationName(), m_owner.getAppPath());
		}
		return m_conn;
	}

	@Override
	public synchronized void Terminate() {
		if (m_conn != null) {
			m_conn.close();
		}
		m_conn = null;
	}

	@Override
	public ResultSet CreateRecordset(Connection connection, String strSql) throws Exception {
		return CreateRecordset(connection, strSql, 10);
	}

	@Override
	public ResultSet CreateRecordset(Connection connection, SqlParser sqlParser) throws Exception {
		return CreateRecordset(connection, sqlParser.RegenerateSql(), 10);
	}

	@Override
	public ResultSet CreateRecordset(Connection connection, String strSql, int nTimeout) throws Exception {
		Connection conn = connection != null ? connection : GetNewConnection(false);
		return conn.createStatement().executeQuery(strSql, nTimeout);
	}

	@Override
	public ResultSet CreateRecordset(Connection connection, SqlParser sqlParser, int nTimeout) throws Exception {
		return CreateRecordset(connection, sqlParser.RegenerateSql(), nTimeout);
	}

	@Override
	public ResultSet CreateRecordset(Connection connection, CallParameter parameter, int nTimeout) {
		return null;
	}

	@Override
	public Object ExecuteParsedSql(Connection connection, SqlParser sqlParser, boolean bWriteOnCACHE) throws Exception {
		Connection conn = connection != null ? connection : GetNewConnection(false);
		return conn.execute(sqlParser);
	}

	@Override
	public Object ExecuteSqlString(Connection connection, String sqlString, boolean bWriteOnCACHE) throws Exception {
		Connection conn = connection != null ? connection : GetNewConnection(false);
		return conn.execute(sqlString);
	}

	@Override
	public String ReplaceCustomOper(IFieldProperties oFP, String sqlString, String fieldName) {
		return sqlString;
	}

	@Override
	public String QuoteFieldName(String objectName) {
		return objectName;
	}

	@Override
	public String FixObjectName(String objectName) {
		return objectName;
	}

	@Override
	public boolean IsOuterJoinSupported() {
		return false;
	}

	@Override
	public String EscapeString(String val) {
		return val;
	}

	@Override
	public String getDbmsTag() {
		return "rss";
	}

	@Override
	public boolean isUniqueRowID(String id, String tblName) {
		return true;
	}

	@Override
	public long RetrieveNumericKey(String strTableName, String strFieldName, String initValue, String filter) throws Exception {
		throw new Exception("Unsupported feature.");
	}

	@Override
	public String InsertTop(String sqlString, int nRow) {
		return sqlString;
	}

	@Override
	public boolean acceptsEmptyQueries() {
		return true;
	}

	@Override
	public boolean TopAllowed() {
		return false;
	}

	@Override
	public boolean LimitAllowed() {
		return false;
	}

	@Override
	public boolean acceptsParsedSentences() {
		return false;
	}

	@Override
	public boolean retrievesAutonumericKeys() {
		return false;
	}

	@Override
	public boolean HasEscapeChars() {
		return false;
	}

	@Override
	public String GenerateRowId(String val) {
		return null;
	}
}
