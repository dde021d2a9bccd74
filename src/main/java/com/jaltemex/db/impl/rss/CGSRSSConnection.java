/*
 * Exposes an online feed through the Connection interface so the feed can be queried like a table.
 * The constructor parses the connection string once and keeps the feed address, the cache flag and
 * the cache timeout. Statements created here read those values back through the getters to build
 * and fill a CGSRSSResultSet. Updates, transactions and crypto calls return fixed values or do
 * nothing. The SqlParser overloads throw UnsupportedOperationException.
 */
package com.jaltemex.db.impl.rss;

import android.content.ContentValues;
import android.content.Context;

import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;

import java.util.HashMap;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class CGSRSSConnection implements Connection {

    private final String sAppName;
    private final String sExecutionPath;
    private final String sUrlAddress;
    private final boolean bCache;
    private final int nCacheTimeout;

    public CGSRSSConnection(String sConnectionString, Context ctx, String sUpdateAppName, String sUpdateExecutionPath) {
        sAppName = sUpdateAppName;
        sExecutionPath = sUpdateExecutionPath;
        // The map comes from the raw connection string. The "cache" and "cache-timeout" entries
        // are read with false and 30 passed as their fallbacks. The result set treats the timeout
        // as minutes.
        final HashMap<String, String> mapCS = ConnectionStringUtils.parseConnectionString(sConnectionString);
        sUrlAddress = getUrlAddress(mapCS);
        bCache = StringUtils.ParseBoolValue(mapCS.get("cache"), false);
        nCacheTimeout = NumberUtils.SafeToInt(mapCS.get("cache-timeout"), 30);
    }

    public void close() {
        cancelProcesses(0);
    }

    public Statement createStatement() {
        return new CGSRSSStatement(this);
    }

    public Object execute(String sql) {
        return true;
    }

    @SuppressWarnings("unused")
    public Object execute(CallParameter c, int nTimeout) {
        return null;
    }

    public Object execute(SqlParser parser) {
        throw new UnsupportedOperationException();
    }

    /**
     * Each call builds a new statement, so each query yields a new, independently filled result
     * set.
     */
    public ResultSet executeQuery(String sql) throws Exception {
        CGSRSSStatement statement = (CGSRSSStatement) createStatement();
        return statement.executeQuery(sql, 1000);
    }

    public ResultSet executeQuery(SqlParser parser) {
        throw new UnsupportedOperationException();
    }

    public int executeUpdate(String sql) {
        return 0;
    }

    public int executeUpdate(SqlParser parser) {
        throw new UnsupportedOperationException();
    }

    public long LastInsertedRowId() {
        return -1;
    }

    public long LastRowsAffected() {
        return -1;
    }

    public boolean acceptsEmptyQueries() {
        return false;
    }

    public boolean acceptsParsedSentences() {
        return false;
    }

    public void beginTrans() {
    }

    public int cancelProcesses(int iTimeOut) {
        return 0;
    }

    public Object commit() {
        return null;
    }

    public boolean cryptoSupported() {
        return false;
    }

    public HashMap<String, Object> getCryptoData() {
        return null;
    }

    public String getDBMS() {
        return "Online";
    }

    public String getTokenFromAuth(String sUrl, String sUser) {
        return null;
    }

    public boolean isClosed() {
        return true;
    }

    public boolean outerJoinsSupported() {
        return false;
    }

    public int executeOperation(int nOperation, String sTable, ContentValues values, String sWhere) {
        return 0;
    }

    public void rollback() {
    }

    public void setCryptoData(HashMap<String, Object> mapData) {
    }

    public String getAppName() {
        return sAppName;
    }

    public String getExecutionPath() {
        return sExecutionPath;
    }

    public String getUrlAddress() {
        return sUrlAddress;
    }

    public int getCacheTimeout() {
        return nCacheTimeout;
    }

    public boolean getUseCache() {
        return bCache;
    }

    /**
     * Derives the base feed address from the "data source" entry. A null map or a missing entry
     * yields an empty string. One trailing "?" is dropped because the result set appends its own
     * "?" before the query string, so "host/feed?" becomes "host/feed".
     */
    private static String getUrlAddress(HashMap<String, String> mapCS) {
        if (mapCS == null) {
            return "";
        }
        String sDS = mapCS.get("data source");
        if (sDS == null) {
            return "";
        }
        if (sDS.endsWith("?")) {
            sDS = sDS.substring(0, sDS.length() - 1);
        }
        return sDS.trim();
    }
}
