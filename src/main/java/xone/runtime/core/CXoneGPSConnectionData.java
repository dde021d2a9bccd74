/*
 * Adapts a GPS-backed connection to the application's database layer under the dbms tag gps. One
 * connection object is created lazily from the connection string and kept in m_conn, and queries
 * and executed statements run on it. A connection passed into CreateRecordset replaces the stored
 * one. Escape, quote, name and SQL-preparation hooks return their input unchanged. Terminate
 * closes and clears the stored connection, so the next call creates a fresh one.
 */
package xone.runtime.core;

import android.content.Context;

import com.jaltemex.db.impl.gps.CGSGPSConnection;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;

public class CXoneGPSConnectionData extends XoneConnectionData {

	/**
	 * Shared connection; null until first use and again after Terminate.
	 */
	private Connection m_conn;
	private final Context context;

	public CXoneGPSConnectionData(Context context, String strConnection,
			IXoneApp app) {
		super(strConnection, app);
		this.context = context.getApplicationContext();
	}

	@Override
	public boolean acceptsParsedSentences() {
		// Capability checks create the connection on demand so they can ask it directly; if
		// creation fails, they return false.
		if (m_conn == null) {
			try {
				m_conn = GetNewConnection(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return m_conn != null && m_conn.acceptsParsedSentences();
	}

	@Override
	public boolean acceptsEmptyQueries() {
		if (m_conn == null) {
			try {
				m_conn = GetNewConnection(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return m_conn != null && m_conn.acceptsEmptyQueries();
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, CallParameter parameter,
			int nType) {
		return null;
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, String strSql, int nType)
			throws Exception {
		return null;
	}

	@Override
	public String DevelopObjectValue(Object value, boolean bValidDbFormat) {
		return null;
	}

	@Override
	public String EscapeString(String strValue) {
		return strValue;
	}

	@Override
	public String FixObjectName(String strName) {
		return strName;
	}

	@Override
	public String GenerateRowId(String strPrefix) {
		return null;
	}

	@Override
	public boolean HasEscapeChars() {
		return false;
	}

	@Override
	public String InsertTop(String strSql, int nTop) {
		return strSql;
	}

	@Override
	public boolean IsOuterJoinSupported() {
		return false;
	}

	@Override
	public boolean LimitAllowed() {
		return false;
	}

	@Override
	public String PrepareSqlString(String strSql, boolean bFieldsQuoted,
			boolean bTablesQuoted) {
		return strSql;
	}

	@Override
	public String QuoteFieldName(String strFieldName) {
		return strFieldName;
	}

	@Override
	public String ReplaceCustomOper(IFieldProperties properties, String strValue,
			String strOper) {
		return strValue;
	}

	@Override
	public boolean TopAllowed() {
		return false;
	}

	@Override
	public String getDbmsTag() {
		return "gps";
	}

	@Override
	public boolean isUniqueRowID(String tableName, String strFiedlName) {
		return true;
	}

	@Override
	public boolean retrievesAutonumericKeys() {
		return false;
	}

	@Override
	public Connection GetNewConnection(boolean bFlag) {
		// The flag is ignored, and the same instance is returned on every call until Terminate
		// clears it.
		if (m_conn == null) {
			m_conn = new CGSGPSConnection(context, m_strConnString);
		}
		return m_conn;
	}

	@Override
	public Object ExecuteSqlString(Connection conn, String strSql, boolean bFlag)
			throws Exception {
		// A null connection falls back to the shared one.
		if (conn == null) {
			conn = GetNewConnection(true);
		}
		return conn.execute(strSql);
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, String strSql)
			throws Exception {
		// A caller-supplied connection becomes the stored one for later calls.
		if (conn != null) {
			m_conn = conn;
		}
		if (m_conn == null) {
			m_conn = new CGSGPSConnection(context, m_strConnString);
		}
		return m_conn.createStatement().executeQuery(strSql, 10);
	}

	@Override
	public void Terminate() {

		if (m_conn != null) {
			try {
				m_conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cleared even if close throws, so the next call builds a new connection.
		m_conn = null;
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, SqlParser parser, int nType)
			throws Exception {
		if (conn != null) {
			m_conn = conn;
		}
		if (m_conn == null) {
			m_conn = new CGSGPSConnection(context, m_strConnString);
		}
		// Connections that take parsed statements get the parser itself; others get SQL text
		// regenerated from it.
		if (acceptsParsedSentences()) {
			return m_conn.executeQuery(parser);
		}
		return m_conn.executeQuery(parser.RegenerateSql());
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, SqlParser parser)
			throws Exception {
		return CreateRecordset(conn, parser, 1);
	}

	@Override
	public Object ExecuteParsedSql(Connection conn, SqlParser parser, boolean bFlag)
			throws Exception {
		if (conn == null) {
			conn = GetNewConnection(true);
		}
		if (acceptsParsedSentences()) {
			return conn.execute(parser);
		}
		return conn.execute(parser.RegenerateSql());
	}

	@Override
	public long RetrieveNumericKey(String strTable, String strField,
			String strWhere, String strSql) {
		// Numeric key retrieval is unsupported, and this method always throws.
		throw new UnsupportedOperationException("Not implemented");
	}
}
