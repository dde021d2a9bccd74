/*
 * Presents the device's current GPS position through the generic database Connection interface, so
 * callers can query it like a table. Any query, whatever its text, goes through a new
 * CGSGPSStatement, which calls downloadData here. downloadData starts a CGSGPSDownloadThread on
 * the application context and polls it until it finishes or the wait runs out. The returned bytes
 * then go to a CGSGPSResultSet for parsing. Transactions, updates, crypto and parsed sentences are
 * not served: those methods return fixed values or throw UnsupportedOperationException.
 */
package com.jaltemex.db.impl.gps;

import android.content.ContentValues;
import android.content.Context;

import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;

import java.util.HashMap;

import xone.utils.ByteArrayBuffer;
import xone.utils.NumberUtils;

public class CGSGPSConnection  implements Connection {
	
	private final Context context;
	private final int nTimeout;
	
	public CGSGPSConnection(Context context ,String connectionString){
		// Storing the application context means this connection does not keep a reference to a
		// shorter-lived caller context.
		this.context = context.getApplicationContext();
		HashMap<String,String> hmParams=ConnectionStringUtils.parseConnectionString(connectionString);
		// A missing or non-numeric timeout falls back to 30. The value is only exposed through
		// getTimeout and does not bound the wait in downloadData.
		this.nTimeout = NumberUtils.SafeToInt(hmParams.get("timeout"),30);
	}
	
	public int getTimeout(){
		return nTimeout;
	}
	
	@Override
	public boolean outerJoinsSupported() {
		return false;
	}

	@Override
	public int cancelProcesses(int lProcess) {
		// TODO: implementar cancelación.
		return 0;
	}

	@Override
	public void close() {
		cancelProcesses(0);
	}

	@Override
	public Object commit() {
		return null;
	}

	@Override
	public Object execute(CallParameter cpBatch,int nTimeout) {
		return null;
	}

	@Override
	public Object execute(SqlParser sqlBatch) {
		throw new java.lang.UnsupportedOperationException ("Not implemented");
	}

	@Override
	public Object execute(String sBatch) {
		return true;
	}

	@Override
	public ResultSet executeQuery(SqlParser sqlBatch) {
		throw new java.lang.UnsupportedOperationException ("Not implemented");
	}

	@Override
	public ResultSet executeQuery(String sSqlSentence) {
		// The SQL text is passed along, but the GPS statement ignores both it and the 1000
		// timeout, so every query returns the current position.
		return new CGSGPSStatement(this).executeQuery(sSqlSentence, 1000);
	}

	@Override
	public int executeUpdate(SqlParser sqlBatch) {
		throw new java.lang.UnsupportedOperationException ("Not implemented");
	}

	@Override
	public int executeUpdate(String sSqlSentence) {
		return 0;
	}


	@Override
	public boolean acceptsEmptyQueries() {
		return true;
	}

	@Override
	public long LastInsertedRowId() {
		return 0;
	}

	@Override
	public long LastRowsAffected() {
		return -1;
	}

	@Override
	public void rollback() {
		
	}

	@Override
	public void beginTrans() {
		
	}

	@Override
	public boolean acceptsParsedSentences() {
		return false;
	}

	@Override
	public Statement createStatement() {
		return new CGSGPSStatement(this);
	}

	@Override
	public HashMap<String, Object> getCryptoData() {
		return null;
	}

	@Override
	public void setCryptoData(HashMap<String, Object> hm) {
		
	}

	@Override
	public boolean cryptoSupported() {
		return false;
	}

	@Override
	public int executeOperation(int oper, String name, ContentValues values,
			String where) {
		return 0;
	}

	@Override
	public boolean isClosed() {
		return true;
	}

	@Override
	public String getDBMS() {
		return "Online";
	}
	
	@Override
	public String getTokenFromAuth(String sUser, String sPassword) {
		return null;
	}
	
	/**
	 * Blocks the caller until the GPS read finishes, checking the thread every 500 ms for at most
	 * 40 checks, about 20 seconds. Returns null on timeout, or when the thread produced no buffer,
	 * for example when there is no GPS service.
	 */
	public ByteArrayBuffer downloadData(){
		CGSGPSDownloadThread thread = new CGSGPSDownloadThread(context);
		thread.start();

		int nWaitCount=0;
		while(thread.isFinished()==false && nWaitCount<40){
			try
			{
				Thread.sleep(500);
				Thread.yield();
			}catch(Exception e){
				e.printStackTrace();
			}

			nWaitCount++;
		}
		// Both conditions are needed: a thread that finished during the 40th sleep still counts as
		// done, and its buffer is returned. An unfinished thread is interrupted and its result is
		// dropped.
		if(nWaitCount>=40 && thread.isFinished()==false){
			thread.interrupt();
			return null;
		}
		
		return thread.getBuffer();
		
		
		
	}
	
}
