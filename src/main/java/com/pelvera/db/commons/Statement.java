/*
 * Declares the operations a database statement offers: running raw or pre-parsed SQL, timed
 * queries, inserts and updates, and cancelling a process by id.
 */
package com.pelvera.db.commons;

import com.pelvera.android.sqlparser.SqlParser;

import java.io.Closeable;

public interface Statement extends Closeable {
	public Object execute(String strSql) throws Exception;
	public Object execute(SqlParser sqlString) throws Exception;
	public ResultSet executeQuery(String strSql, int timeout) throws Exception;
	public Object executeInsert(String strSql) throws Exception;
	public int executeUpdate(String strSql) throws Exception;
	public int cancelProcess(int id);
}
