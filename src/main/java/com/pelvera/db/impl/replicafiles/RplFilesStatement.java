/*
 * Runs queries against the replica files store by parsing the SQL, adding an app-name filter for
 * master_replica_files, and executing the regenerated SQL through DatabaseFilesHelper. The result
 * arrives as an in-memory cursor wrapped in an RplFilesResultSet, which owns this statement and
 * closes it when the result set is closed. Non-query execution is delegated to the connection.
 */
package com.pelvera.db.impl.replicafiles;

import android.database.MatrixCursor;
import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

public class RplFilesStatement implements Statement {

    private RplFilesConnection rplFilesConnection = null;

    public RplFilesStatement(RplFilesConnection rplFilesConnection) {
        this.rplFilesConnection = rplFilesConnection;
    }

    @Override
    public void close() {
        // Closing the statement also closes the connection and drops the reference, so a closed
        // statement has no connection to run against.
        if (this.rplFilesConnection != null) {
            this.rplFilesConnection.close();
            this.rplFilesConnection = null;
        }
     }

    @Override
    public Object execute(String sql) throws SQLException {
        try {
            return rplFilesConnection.execute(sql);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public ResultSet executeQuery(String sSql, int nTimeout) throws SQLException {

        try {

            SqlParser p         = new SqlParser("ROWID");

            p.Clear();
            p.ParseSqlString(sSql);

            String sWhere       = p.GetWhereSentence();
            // The table check below is an exact, case-sensitive match on the name after FROM.
            String sTableName   = p.getTableFrom().getTableName();
            final StringBuilder sbWhere = new StringBuilder();

            // Only master_replica_files is scoped to the current app. The filter goes first and
            // the caller's clause is appended in parentheses after AND, e.g. "X=1" becomes
            // "APPNAME = 'app' AND (X=1)". An app name a'b is written as 'a''b'.
            if (sTableName.compareTo("master_replica_files")==0) {

                String sAppName = rplFilesConnection.getAppName();

                // Escape quotes so the app name stays inside the SQL literal
                if (sAppName != null) {
                    sAppName = sAppName.replace("'", "''");
                }

                sbWhere.append("APPNAME = '");
                sbWhere.append(sAppName);
                sbWhere.append('\'');

                if (!TextUtils.isEmpty(sWhere)) {

                    sWhere = "(" + sWhere + ")";
                    sbWhere.append(" AND ");
                }
            }

            if (!TextUtils.isEmpty(sWhere))	{
                sbWhere.append(sWhere);
            }

            // For other tables the caller's clause is passed through unchanged; an empty builder
            // means no WHERE clause was given.
            p.SetWhereSentence(sbWhere);

            try {

                sSql    = p.RegenerateSql();

                MatrixCursor cursor = DatabaseFilesHelper.executeSqlWithMemoryCursor(rplFilesConnection.getContext(), sSql);
                return new RplFilesResultSet(cursor, this);
            }
            catch (Exception e) {

                // On failure the connection is closed before the error is rethrown.
                if (rplFilesConnection != null) {

                    if (!rplFilesConnection.isClosed()) {
                        rplFilesConnection.close();
                    }
                }

                throw SQLException.createException(e);
            }

        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public Object executeInsert(String sql) throws SQLException {
        return execute(sql);
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        return 1;
    }

    @Override
	public Object execute(SqlParser sp) throws SQLException {
        // A null parser returns null without touching the connection.
        if (sp == null) {

            return null;
        }

        String sql = sp.RegenerateSql();

        return execute(sql);
	}

    @Override
    public int cancelProcess(int nId) {
        return 0;
    }
}
