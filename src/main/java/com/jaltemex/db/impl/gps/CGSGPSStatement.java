/*
 * Statement for the GPS connection. Each query ignores its text and timeout, downloads the current
 * position through the shared CGSGPSConnection, and returns it parsed into a CGSGPSResultSet.
 */
package com.jaltemex.db.impl.gps;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;

public class CGSGPSStatement implements Statement {

	private final CGSGPSConnection gpsConnection;
	
	public CGSGPSStatement(CGSGPSConnection gpsConnection) {
		this.gpsConnection = gpsConnection;
	}
	
	/**
	 * Closing a statement closes the connection it was created from.
	 */
	public void close() {
		this.gpsConnection.close();
	}


	public Boolean execute(String sSqlBatch) {
		return true;
	}

	
	public ResultSet executeQuery(String sQuery, int nTimeout) {
		CGSGPSResultSet gpsResultSet = new CGSGPSResultSet();
		// A null download, as on timeout, gives an empty result set rather than an error.
		gpsResultSet.setData(this.gpsConnection.downloadData());
		return gpsResultSet;
	}

	
	public Object executeInsert(String sSql) {
		return true;
	}
	
	@Override
	public Object execute(SqlParser sqlBatch) {
		return true;
	}
	
	@Override
	public int cancelProcess(int lProcess) {
		// nothing to process
		return 0;
	}
	
	@Override
	public int executeUpdate(String sSql) {
		return 0;
	}
}
