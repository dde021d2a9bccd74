package com.pelvera.db.impl.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;

import java.util.HashMap;

/**
 * Read-only connection to the device contacts. SELECT sentences written with the fields email,
 * id, name and phone are turned into Contacts provider queries by ContactsStatement; writes are
 * accepted and ignored. Built by reflection from a "progid" connection string, so it has the
 * (connection string, context, application name, application path) constructor.
 */
public class ContactsConnection implements Connection {
	private final Context context;
	private boolean bClosed;

	public ContactsConnection(String sConnectionString, Context context, String sAppName, String sAppPath) {
		this.context = context.getApplicationContext();
	}

	public ContactsConnection(Context context) {
		this(null, context, null, null);
	}

	public ContentResolver getContentResolver() {
		return context.getContentResolver();
	}

	public Context getContext() {
		return context;
	}

	@Override
	public String getDBMS() {
		return "Contacts";
	}

	@Override
	public void close() {
		bClosed = true;
	}

	@Override
	public boolean isClosed() {
		return bClosed;
	}

	@Override
	public Statement createStatement() {
		bClosed = false;
		return new ContactsStatement(this);
	}

	@Override
	public Object execute(String sql) {
		return true;
	}

	@Override
	public Object execute(SqlParser sql) {
		return true;
	}

	@Override
	public Object execute(CallParameter parameter, int nValue) {
		return null;
	}

	@Override
	public ResultSet executeQuery(String sql) throws Exception {
		return createStatement().executeQuery(sql, 0);
	}

	@Override
	public ResultSet executeQuery(SqlParser sql) throws Exception {
		return executeQuery(sql.RegenerateSql());
	}

	@Override
	public int executeUpdate(String sql) {
		return 0;
	}

	@Override
	public int executeUpdate(SqlParser sql) {
		return 0;
	}

	@Override
	public int executeOperation(int nOperation, String sTable, ContentValues values, String sWhere) {
		return 0;
	}

	@Override
	public void beginTrans() {
	}

	@Override
	public Object commit() {
		return null;
	}

	@Override
	public void rollback() {
	}

	@Override
	public long LastInsertedRowId() {
		return -1;
	}

	@Override
	public long LastRowsAffected() {
		return -1;
	}

	@Override
	public void setCryptoData(HashMap<String, Object> cryptoData) {
	}

	@Override
	public HashMap<String, Object> getCryptoData() {
		return null;
	}

	@Override
	public boolean cryptoSupported() {
		return false;
	}

	@Override
	public int cancelProcesses(int nProcess) {
		return 0;
	}

	@Override
	public boolean acceptsParsedSentences() {
		return false;
	}

	@Override
	public boolean acceptsEmptyQueries() {
		return false;
	}

	@Override
	public boolean outerJoinsSupported() {
		return false;
	}

	@Override
	public String getTokenFromAuth(String sUser, String sPassword) {
		return null;
	}
}
