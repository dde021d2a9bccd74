package xone.runtime.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaltemex.db.DriverManager;
import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import xone.utils.StringUtils;

/**
 * Connection data of the app's local SQLite database. The file comes from the "connstring" of the
 * connection node, or else the application database path, relative to the application path
 * ("bd/gestion.db"). Connections come from DriverManager, which keeps one per file.
 * While the application replicates, every INSERT, UPDATE and DELETE written with bWriteOnCACHE is
 * also queued in master_replica_queue for the replicator.
 */
public class XoneDbConnectionData extends XoneConnectionData {
	private static final String REPLICA_QUEUE_TABLE = "master_replica_queue";

	private final Context m_context;
	private SqliteConnection m_conn;

	public XoneDbConnectionData(Context context, String name, IXoneApp owner) {
		super(name, owner);
		m_context = context == null ? null : context.getApplicationContext();
	}

	public Context getContext() {
		return m_context;
	}

	/**
	 * "sqlite:" in front of the path is accepted, and a relative path is taken from the
	 * application path.
	 */
	public File getDatabaseFile() {
		String strPath = m_strConnString;
		if (StringUtils.IsEmptyString(strPath)) {
			strPath = m_owner.getDataBasePath();
		}
		if (StringUtils.IsEmptyString(strPath)) {
			strPath = "bd/gestion.db";
		}
		if (strPath.startsWith("sqlite:")) {
			strPath = strPath.substring(7);
		}
		strPath = strPath.replace('\\', '/');
		File fDatabase = new File(strPath);
		if (!fDatabase.isAbsolute()) {
			fDatabase = new File(m_owner.getAppPath(), strPath);
		}
		return fDatabase;
	}

	/**
	 * The shared connection that this object's own calls use. It is opened once and again after
	 * it has been closed.
	 */
	private synchronized SqliteConnection getSharedConnection() throws Exception {
		if (m_conn == null || m_conn.isClosed()) {
			m_conn = DriverManager.getConnection(getDatabaseFile());
			if (m_conn == null) {
				throw new Exception("Cannot open database " + getDatabaseFile().getAbsolutePath());
			}
		}
		return m_conn;
	}

	/**
	 * An exclusive connection is counted in DriverManager and must be closed by the caller; a
	 * non exclusive one is the shared connection, closed by Terminate.
	 */
	@Override
	public Connection GetNewConnection(boolean bExclusive) throws Exception {
		if (!bExclusive) {
			return getSharedConnection();
		}
		return DriverManager.getConnection(getDatabaseFile());
	}

	private Connection useConnection(Connection connection) throws Exception {
		return connection != null ? connection : getSharedConnection();
	}

	@Override
	public synchronized void Terminate() {
		if (m_conn == null) {
			return;
		}
		try {
			m_conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_conn = null;
	}

	@Override
	public ResultSet CreateRecordset(Connection connection, String strSql) throws Exception {
		return CreateRecordset(connection, strSql, 100);
	}

	@Override
	public ResultSet CreateRecordset(Connection connection, SqlParser sqlParser) throws Exception {
		return CreateRecordset(connection, sqlParser, 100);
	}

	@Override
	public ResultSet CreateRecordset(Connection connection, String strSql, int nTimeout) throws Exception {
		return useConnection(connection).createStatement().executeQuery(strSql, nTimeout);
	}

	@Override
	public ResultSet CreateRecordset(Connection connection, SqlParser sqlParser, int nTimeout) throws Exception {
		return CreateRecordset(connection, sqlParser.RegenerateSql(), nTimeout);
	}

	/**
	 * A local database has no callable procedures.
	 */
	@Override
	public ResultSet CreateRecordset(Connection connection, CallParameter parameter, int nTimeout) throws Exception {
		throw new UnsupportedOperationException("Local databases do not accept call parameters");
	}

	@Override
	public Object ExecuteSqlString(Connection connection, String sqlString, boolean bWriteOnCACHE) throws Exception {
		Connection conn = useConnection(connection);
		Object result = conn.execute(sqlString);
		if (bWriteOnCACHE) {
			queueReplicaOperation(conn, sqlString);
		}
		return result;
	}

	@Override
	public Object ExecuteParsedSql(Connection connection, SqlParser sqlParser, boolean bWriteOnCACHE) throws Exception {
		Connection conn = useConnection(connection);
		Object result = conn.createStatement().execute(sqlParser);
		if (bWriteOnCACHE) {
			queueReplicaOperation(conn, sqlParser.RegenerateSql());
		}
		return result;
	}

	/**
	 * Queues a written sentence for replication: row id, operation id, time stamp, operation
	 * (1 insert, 2 delete, 3 update), MID, SQL and table. Nothing is queued while the application
	 * does not replicate, or for sentences that are not INSERT, UPDATE or DELETE.
	 */
	private void queueReplicaOperation(Connection conn, String sqlString) throws Exception {
		if (!m_bIsReplicating || !(conn instanceof SqliteConnection)) {
			return;
		}
		SqlParser parser = new SqlParser(m_strRowIdFieldName);
		int nType = parser.ParseSqlString(sqlString);
		if (nType < 1 || nType > 3) {
			return;
		}
		String strTable = parser.GetTableName();
		if (strTable != null && strTable.equalsIgnoreCase(REPLICA_QUEUE_TABLE)) {
			return;
		}
		SQLiteDatabase database = ((SqliteConnection) conn).getDatabase();
		if (database == null) {
			throw new Exception("queueReplicaOperation(): Database is not open");
		}
		String strRowId = parser.GetRowId();
		ContentValues values = new ContentValues();
		values.put("ROWID", strRowId);
		values.put("OPERID", generateOperId(strRowId == null ? "" : strRowId));
		values.put("TIMESTAMP", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
		values.put("OPER", nType);
		values.put("MID", m_nMid);
		values.put("SQL", sqlString);
		values.put("TBL", strTable);
		if (database.insert(REPLICA_QUEUE_TABLE, null, values) == -1) {
			throw new Exception("queueReplicaOperation(): Error inserting replica row for table " + strTable);
		}
	}

	private String generateOperId(String strRowId) {
		StringBuilder sb = new StringBuilder(strRowId);
		sb.append('-');
		while (sb.length() < m_nOperIdLength) {
			sb.append(UUID.randomUUID().toString().replace("-", ""));
		}
		if (sb.length() > m_nOperIdLength) {
			sb.setLength(m_nOperIdLength);
		}
		return sb.toString();
	}

	/**
	 * "<DBID>-<MID>-1-" followed by random hex digits, upper case, as long as the row id length
	 * (35 by default).
	 */
	@Override
	public String GenerateRowId(String strTableName) {
		String strPrefix = String.format(Locale.US, "%d-%d-1-", m_nDbId, m_nMid);
		StringBuilder sb = new StringBuilder(strPrefix);
		while (sb.length() < m_nRowIdLength) {
			sb.append(UUID.randomUUID().toString().replace("-", ""));
		}
		sb.setLength(m_nRowIdLength);
		return sb.toString().toUpperCase(Locale.US);
	}

	@Override
	public boolean isUniqueRowID(String strId, String strTableName) throws Exception {
		SQLiteDatabase database = getSharedConnection().getDatabase();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT COUNT(*) FROM " + FixObjectName(strTableName) + " WHERE "
					+ QuoteFieldName(m_strRowIdFieldName) + "=?", new String[]{strId});
			return !cursor.moveToFirst() || cursor.getLong(0) == 0;
		} finally {
			Utils.closeCursorSafely(cursor);
		}
	}

	/**
	 * The largest value of the field plus one, or the initial value when the table has no rows.
	 */
	@Override
	public long RetrieveNumericKey(String strTableName, String strFieldName, String initValue, String filter) throws Exception {
		SQLiteDatabase database = getSharedConnection().getDatabase();
		StringBuilder sb = new StringBuilder("SELECT MAX(").append(QuoteFieldName(strFieldName)).append(") FROM ").append(strTableName);
		if (!StringUtils.IsEmptyString(filter)) {
			sb.append(" WHERE ").append(filter);
		}
		long nInit = 1;
		if (!StringUtils.IsEmptyString(initValue)) {
			try {
				nInit = Long.parseLong(initValue.trim());
			} catch (NumberFormatException e) {
				nInit = 1;
			}
		}
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sb.toString(), null);
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return Math.max(cursor.getLong(0) + 1, nInit);
			}
			return nInit;
		} finally {
			Utils.closeCursorSafely(cursor);
		}
	}

	@Override
	public String ReplaceCustomOper(IFieldProperties oFP, String sqlString, String fieldName) {
		return sqlString;
	}

	@Override
	public String QuoteFieldName(String objectName) {
		if (StringUtils.IsEmptyString(m_strFieldQuoteOpen)) {
			return objectName;
		}
		return m_strFieldQuoteOpen + objectName + m_strFieldQuoteClose;
	}

	@Override
	public boolean IsOuterJoinSupported() {
		return true;
	}

	@Override
	public String EscapeString(String val) {
		return val == null ? null : val.replace("'", "''");
	}

	@Override
	public String getDbmsTag() {
		return "sqlite";
	}

	/**
	 * SQLite has no TOP; the row count goes into a LIMIT clause instead.
	 */
	@Override
	public String InsertTop(String sqlString, int nRow) {
		if (nRow <= 0 || sqlString == null) {
			return sqlString;
		}
		return sqlString + " LIMIT " + nRow;
	}

	@Override
	public boolean acceptsEmptyQueries() {
		return false;
	}

	@Override
	public boolean TopAllowed() {
		return false;
	}

	@Override
	public boolean LimitAllowed() {
		return true;
	}

	@Override
	public boolean acceptsParsedSentences() {
		return true;
	}

	@Override
	public boolean retrievesAutonumericKeys() {
		return false;
	}

	@Override
	public boolean HasEscapeChars() {
		return true;
	}

	@Override
	public void beginTrans() throws Exception {
		getSharedConnection().beginTrans();
	}

	@Override
	public Object commit() throws Exception {
		return getSharedConnection().commit();
	}

	@Override
	public void rollBack() throws Exception {
		getSharedConnection().rollback();
	}

	@Override
	public long LastAffectedRecords(String strId) {
		SqliteConnection conn = m_conn;
		return conn == null ? -1 : conn.LastRowsAffected();
	}
}
