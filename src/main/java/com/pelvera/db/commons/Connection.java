package com.pelvera.db.commons;

import android.content.ContentValues;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.interfaces.CallParameter;

import java.util.HashMap;

/**
 * One open link to a data source (local SQLite, HTTP proxy, JSON, SOAP, XML-RPC...). Every
 * implementation is reached through this interface from the connection data classes.
 */
public interface Connection {
	public String getDBMS();
	public void close() throws Exception;
	public boolean isClosed();
	public Statement createStatement() throws Exception;

	public Object execute(String sql) throws Exception;
	public Object execute(SqlParser sql) throws Exception;
	public Object execute(CallParameter parameter, int nValue) throws Exception;
	public ResultSet executeQuery(String sql) throws Exception;
	public ResultSet executeQuery(SqlParser sql) throws Exception;
	public int executeUpdate(String sql) throws Exception;

	/**
	 * Connections that keep no parsed form run the regenerated SQL text.
	 */
	public default int executeUpdate(SqlParser sql) throws Exception {
		return executeUpdate(sql.RegenerateSql());
	}

	/**
	 * Operation codes: 1 insert, 2 delete, 3 update.
	 */
	public int executeOperation(int nOperation, String sTable, ContentValues values, String sWhere) throws Exception;

	public void beginTrans() throws Exception;
	public Object commit() throws Exception;
	public void rollback() throws Exception;

	public long LastInsertedRowId();
	public long LastRowsAffected();

	public void setCryptoData(HashMap<String, Object> cryptoData) throws Exception;
	public HashMap<String, Object> getCryptoData();
	public boolean cryptoSupported();

	public int cancelProcesses(int nProcess);
	public boolean acceptsParsedSentences();
	public boolean acceptsEmptyQueries();
	public boolean outerJoinsSupported();
	public String getTokenFromAuth(String sUser, String sPassword) throws Exception;
}
