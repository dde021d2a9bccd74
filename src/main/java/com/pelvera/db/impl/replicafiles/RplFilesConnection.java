/*
 * Implements Connection over the replica files store, passing writes straight to
 * DatabaseFilesHelper with the Android Context. Reads go through a fresh RplFilesStatement, which
 * limits master_replica_files queries to this connection's app name. The constructor keeps only
 * the context and app name. Transactions, crypto and closing do nothing here, and isClosed()
 * always reports false. The SqlParser overloads regenerate SQL text and delegate to the string
 * versions.
 */
package com.pelvera.db.impl.replicafiles;

import android.content.ContentValues;
import android.content.Context;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import java.util.HashMap;

public class RplFilesConnection implements Connection {

    private Context context     = null;
    private String sAppName     = "";

    public RplFilesConnection(String sDatabaseName, Context context,String sAppName,String sDatabasePassword) {

        this.context = context;
        this.sAppName = sAppName;
    }

    @Override
    public boolean acceptsEmptyQueries() {
        return false;
    }

    @Override
     public boolean acceptsParsedSentences() {
        return false;
    }

    @Override
    public void beginTrans() {
    }

    @Override
    public boolean cryptoSupported() {
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public Object commit() {
        return null;
    }

    @Override
    public int cancelProcesses(int nId) {
        return 0;
    }

    @Override
    public Statement createStatement() {

        Statement stmt = new RplFilesStatement(this);

        return(stmt);
    }

    @Override
    public Object execute(CallParameter cp, int component_type) {
        return null;
    }

    @Override
    public Object execute(String sql) {

        try {

            // Returns true once the helper returns. Helper exceptions propagate as they are,
            // unlike executeUpdate, which wraps them.
            DatabaseFilesHelper.execute(this.getContext(), sql);

            return true;
        }
        finally {

            this.close();
        }
    }

    @Override
    public ResultSet executeQuery(String sql) throws Exception {

        Statement stmt = new RplFilesStatement(this);

        // A new statement is created per query; it ignores the timeout value passed here.
        return stmt.executeQuery(sql,100);
    }

    @Override
    public int executeUpdate(String sql) throws Exception {
        try {

            DatabaseFilesHelper.execute(this.getContext(), sql);
            // Reports 1 whatever the number of rows the statement touched.
            return (1);
        }
        catch (Exception e) {

            throw SQLException.createException(e);
        }
    }

	@Override
	public int executeOperation(int nOperation,String sTableName,
			ContentValues _cv, String sWhereStatement) throws Exception {

		try  {

			// 1 = insert, 2 = delete, 3 = update
			switch (nOperation) {

			case 1: {

                long nRet = DatabaseFilesHelper.insert(getContext(),sTableName, _cv);

                // The helper's long row id is narrowed to int by the cast.
                return ((int) nRet);
	        }
	        case 2: {

                return DatabaseFilesHelper.delete(getContext(),sTableName, sWhereStatement);
	        }
	        case 3: {

                return DatabaseFilesHelper.update(getContext(),sTableName, _cv, sWhereStatement);
	        }
	       }
		}
		catch (Exception e) {

            throw SQLException.createException(e);
        }

		return (0);
	}

    @Override
    public Object execute(SqlParser sp) {

        // Turns the parsed statement back into SQL text and runs it through the string overload.
        String sql = sp.RegenerateSql();

        return execute(sql);
    }

    @Override
    public ResultSet executeQuery(SqlParser sp) throws Exception {

        String sql = sp.RegenerateSql();

        return executeQuery(sql);
    }

    @Override
    public int executeUpdate(SqlParser sp) throws Exception {

        String sql = sp.RegenerateSql();

        return executeUpdate(sql);
    }

    @Override
    public String getDBMS() {

        return null;
    }

    @Override
    public HashMap<String,Object> getCryptoData() {
        return null;
    }

    @Override
    public void setCryptoData(HashMap<String,Object> data) {
    }

    @Override
    public boolean isClosed() {
        return false;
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
    public boolean outerJoinsSupported() {
        return false;
    }

    @Override
    public void rollback() {
    }

    @Override
    public String getTokenFromAuth(String sServer,String sAuthData) {

        return null;
    }

	public Context getContext() {
		return context;
	}

	public String getAppName() {
		return sAppName;
	}

}
