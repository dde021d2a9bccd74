/*
 * Adapts an XML-RPC endpoint to the framework's Connection interface. The constructor parses the
 * connection string once into the URL, timeout, method name, certificate setting, level options
 * and a bit mask of FLAG_DATA_* options, all read back through getters. Each query or execute gets
 * a fresh XMLRPCStatement, except while a transaction is open: beginTrans, execute, commit and
 * rollback then share one cached statement, with a nesting counter so only the outermost begin and
 * commit reach it. Most remaining Connection methods return fixed values such as -1, 0, false or
 * null.
 */
package com.pelvera.db.impl.xmlrpc;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneObject;

import java.util.HashMap;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@SuppressWarnings("unused")
public class XMLRPCConnection implements Connection {
	/**
	 * Distinct powers of two so they can be OR-ed into nFlags and tested with bitwise AND; "data
	 * arrange=true" plus "data rowarray=true" gives 1 | 16 = 17.
	 */
	public static final int FLAG_DATA_ARRANGE = 1;
	public static final int FLAG_DATA_COLUMN = 2;
	public static final int FLAG_DATA_ALWAYS_CONTENT = 4;
	public static final int FLAG_DATA_ONELEVEL = 8;
	public static final int FLAG_DATA_ROWARRAY = 16;

	private final String sMethodName;
	private String sUrlAddress;
	private final int nTimeout;

	private final int nDataInLevel;
	private final int nDataRowInLevel;
	/**
	 * Starts at 0 and only gains bits in the constructor.
	 */
	private int nFlags;
	private final String[] sLevelList;
	private final Context context;

	private final boolean bAllowUnsafeCertificates;
	private XMLRPCStatement rpcStatement;

	/**
	 * Depth of beginTrans calls not yet matched by commit; rollback resets it to 0.
	 */
	private int nTransCounter;
	private boolean bStartTrans;

	public XMLRPCConnection(String sCxString, Context context, String sPasswd, String sUser) {
		super();

		this.context = context;

		HashMap<String, String> oCxParams = ConnectionStringUtils.parseConnectionString(sCxString);

		sUrlAddress = StringUtils.SafeToString(oCxParams.get("data source"), "");

		// Eliminamos finales innecesarios
		if (!TextUtils.isEmpty(sUrlAddress)) {
			sUrlAddress = sUrlAddress.trim();
			// Trim runs first, so a value such as "abc? " ends as "abc".
			if (sUrlAddress.endsWith("?")) {
				sUrlAddress = sUrlAddress.substring(0, sUrlAddress.length() - 1);
			}
		}

		// Defaults to 60 when the timeout key is absent.
		nTimeout = NumberUtils.SafeToInt(oCxParams.get("timeout"), 60);
		// Boolean.parseBoolean is true only for "true" in any case, so an absent key or any other
		// text leaves the bit clear.
		nFlags |= (Boolean.parseBoolean(oCxParams.get("data arrange")) ? FLAG_DATA_ARRANGE : 0x0);
		nFlags |= (Boolean.parseBoolean(oCxParams.get("data column")) ? FLAG_DATA_COLUMN : 0x0);
		nFlags |= (Boolean.parseBoolean(oCxParams.get("data contents")) ? FLAG_DATA_ALWAYS_CONTENT : 0x0);

		nDataInLevel = NumberUtils.SafeToInt(oCxParams.get("data level"), 0);

		nFlags |= (Boolean.parseBoolean(oCxParams.get("data rowarray")) ? FLAG_DATA_ROWARRAY : 0x0);
		// Defaults to -1 when no row level is given, unlike the data level, which defaults to 0.
		nDataRowInLevel = NumberUtils.SafeToInt(oCxParams.get("data rowlevel"), -1);

		nFlags |= (Boolean.parseBoolean(oCxParams.get("data onelevel")) ? FLAG_DATA_ONELEVEL : 0x0);
		final String sLevelString = StringUtils.SafeToString(oCxParams.get("data level list"), "");
		if (!TextUtils.isEmpty(sLevelString)) {
			// Split without trimming, so "a, b" gives "a" and " b".
			sLevelList = sLevelString.split(",");
		} else {
			sLevelList = null;
		}

		// HashMap.get returns null when the key is missing, so the method name may be null.
		sMethodName = oCxParams.get("methodname");

		bAllowUnsafeCertificates = Boolean.parseBoolean(oCxParams.get("allowunsafecertificates"));
	}

	public Statement createStatement() {
		return new XMLRPCStatement(this);
	}

	public ResultSet executeQuery(String sSql) throws Exception {
		return new XMLRPCStatement(this).executeQuery(sSql, 1000);
	}

	@Override
	public Object execute(String sSql) throws Exception {
		// Parses the text and delegates to the SqlParser overload, so string SQL follows the same
		// transaction routing.
		SqlParser oParser = new SqlParser("ROWID");
		oParser.ParseSqlString(sSql);

		return execute(oParser);
	}

	@Override
	public Object execute(SqlParser hSql) throws Exception {
		// Outside a transaction each call gets its own statement; inside one, the cached statement
		// is reused so the work joins the transaction begun on it.
		if (!bStartTrans) {
			return new XMLRPCStatement(this).execute(hSql);
		} else {

			if (rpcStatement == null) {
				rpcStatement = new XMLRPCStatement(this);
			}
			return rpcStatement.execute(hSql);
		}
	}

	@Override
	public ResultSet executeQuery(SqlParser hSql) throws Exception {
		return new XMLRPCStatement(this).executeQuery(hSql);
	}

	public long LastInsertedRowId() {
		return -1L;
	}

	public long LastRowsAffected() {
		return -1L;
	}

	public int cancelProcesses(int nProcID) {
		return 0;
	}

	public boolean cryptoSupported() {
		return false;
	}

	public HashMap<String, Object> getCryptoData() {
		return null;
	}

	public void setCryptoData(HashMap<String, Object> oCryptoData) {
	}

	public boolean isClosed() {
		return true;
	}

	public void close() {
	}

	public void beginTrans() {

		bStartTrans = true;
		if (rpcStatement == null) {
			rpcStatement = new XMLRPCStatement(this);
		}

		// Only the outermost begin reaches the statement: two nested calls invoke
		// rpcStatement.beginTrans once and leave the counter at 2.
		if (nTransCounter == 0) {
			rpcStatement.beginTrans();
		}
		nTransCounter++;
	}

	/**
	 * Drops every nesting level at once, whatever the depth, and leaves transaction mode.
	 */
	public void rollback() {
		if (rpcStatement != null) {
			rpcStatement.rollback();
		}
		nTransCounter = 0;
		bStartTrans = false;
	}

	public Object commit() throws Exception {

		// Inner commits only decrement: with the counter at 2 the first commit returns null at 1,
		// and the second reaches rpcStatement.commit at 0.
		nTransCounter--;
		if (nTransCounter > 0)
			return null;

		if (rpcStatement != null) {
			return rpcStatement.commit();
		}
		return null;

	}

	@Override
	public Object execute(CallParameter oQuery, int nCommand) throws Exception {
		Object oQueryParam;

		oQueryParam = oQuery.getParameter();
		// Only an IXoneObject parameter is run, as a query; nCommand is not read, and any other
		// parameter returns null.
		if (oQueryParam instanceof IXoneObject) {
			return new XMLRPCStatement(this).executeQuery((IXoneObject) oQueryParam);
		}
		return null;
	}

	public int executeUpdate(SqlParser hSql) {
		return 0;
	}

	public int executeUpdate(String sSql) {
		return 0;
	}

	public int executeOperation(int nOperation, String hOperationString, ContentValues aValues, String sTableName) {
		return 0;
	}

	public String getDBMS() {
		return "Online";
	}

	public boolean outerJoinsSupported() {
		return false;
	}

	public boolean acceptsEmptyQueries() {
		return false;
	}

	public boolean acceptsParsedSentences() {
		return true;
	}

	public String getTokenFromAuth(String sUser, String sPassword) {

		return null;
	}

	public Context getContext() {
		return context;
	}

	public boolean isAllowingUnsafeCertificates() {
		return bAllowUnsafeCertificates;
	}

	public int getTimeout() {
		return nTimeout;
	}

	public String getUrlAddress() {
		return sUrlAddress;
	}

	public int getFlags() {
		return nFlags;
	}

	public String getMethodName() {
		return sMethodName;
	}

	/**
	 * Returns the split array itself, or null when no level list was given.
	 */
	public String[] getLevelList() {
		return sLevelList;
	}

	public int getDataRowInLevel() {
		return nDataRowInLevel;
	}

	public int getDataInLevel() {
		return nDataInLevel;
	}
}
