/*
 * Represents an HTTP endpoint as a read-only database Connection. The constructor reads the URL,
 * HTTP method, timeout, cache flags and certificate options from the connection string. Queries go
 * through a new CGSProxyStatement. downloadData runs one request on a CGSProxyDownloadThread while
 * the calling thread polls it once a second. Transactions, updates, crypto and parsed sentences
 * are not supported: those methods return fixed values or throw.
 */
package com.jaltemex.db.impl.http;

import android.content.ContentValues;
import android.database.SQLException;
import android.text.TextUtils;

import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;

import java.io.File;
import java.util.HashMap;

import xone.utils.ByteArrayBuffer;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class CGSProxyConnection  implements Connection {
	private String sUrlAddress;
	private String sMethod;
	private final int nTimeout;
	private final boolean bOfflineCache;
	private final boolean bAlwaysUseOfflineCache;
	private final boolean bIsCertificatePinningEnabled;
	private final boolean bIsUseLocalCertificate;
	private final File fLocalCertPath;

	public boolean isOfflineCacheEnabled() {
		return bOfflineCache;
	}

	public boolean isAlwaysUseOfflineCache() {
		return bAlwaysUseOfflineCache;
	}

	public CGSProxyConnection(String connectionString,String sBasePath){
		HashMap<String,String> hmParams=ConnectionStringUtils.parseConnectionString(connectionString);
		
		// The data source key holds the target URL and is required. A missing or empty value fails
		// construction before any other option is read.
		sUrlAddress = hmParams.get("data source");
		
		if (TextUtils.isEmpty(sUrlAddress))
		{
			throw new IllegalArgumentException("Empty data source argument");
		}
		sUrlAddress = sUrlAddress.trim();
		// Seconds the caller of downloadData will wait; 30 when the value is absent or not
		// numeric.
		this.nTimeout =  NumberUtils.SafeToInt(hmParams.get("timeout"),30);
		// Defaults to GET. The download thread upper-cases this value and, for GET, appends the
		// request body to the URL.
		this.sMethod = StringUtils.SafeToString(hmParams.get("method"),"GET");
		// Boolean.parseBoolean is true only for "true" in any letter case, so an absent or any
		// other value turns each flag off.
		this.bOfflineCache = Boolean.parseBoolean(hmParams.get("cache"));
		this.bAlwaysUseOfflineCache = Boolean.parseBoolean(hmParams.get("alwaysusecache"));
		this.bIsCertificatePinningEnabled = Boolean.parseBoolean(hmParams.get("enablecertificatepinning"));
		this.bIsUseLocalCertificate = Boolean.parseBoolean(hmParams.get("uselocalcertificate"));
		// Null unless localcertificatepath names an existing file under the base path's
		// certificates folder.
		this.fLocalCertPath = getCertificatePath(hmParams, sBasePath);
	}


	public boolean outerJoinsSupported() {
		return false;
	}

	@Override
	public int cancelProcesses(int lProcess) {
		// no implementa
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
	public Object execute(CallParameter cpBatch,int nTimeout) throws Exception {
		return null;
	}

	@Override
	public Object execute(SqlParser sqlBatch) throws Exception{
		throw new Exception("Unsupported feature.");
	}

	@Override
	public Object execute(String sSqlToExecute) throws Exception {
		return true;
	}


	@Override
	public ResultSet executeQuery(SqlParser sqlBatch) throws Exception{
		throw new Exception("Unsupported feature.");
	}

	@Override
	public ResultSet executeQuery(String sSqlSentence) throws Exception {
		return new CGSProxyStatement(this).executeQuery(sSqlSentence, 1000);
	}

	@Override
	public int executeUpdate(SqlParser sqlBatch) throws Exception{
		
		throw new Exception("Unsupported feature.");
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
		return -1;
	}

	@Override
	public long LastRowsAffected() {
		return -1;
	}

	@Override
	public void rollback() {
		//no implementa el transaccional.	
	}

	@Override
	public void beginTrans() {
		//no implementa el transaccional.	
	}

	@Override
	public boolean acceptsParsedSentences() {
		return false;
	}

	@Override
	public Statement createStatement() {
		return new CGSProxyStatement(this);
	}

	@Override
	public HashMap<String, Object> getCryptoData() {
		return null;
	}

	@Override
	public void setCryptoData(HashMap<String, Object> hm) {
		//no hace nada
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
	 * Blocks until the request thread finishes or roughly nTimeout seconds pass. Returns the
	 * response body, or null when the thread produced none, such as after a non-200 reply or a
	 * request error.
	 */
	public ByteArrayBuffer downloadData(String sUrl,String sSqlBatch){
		CGSProxyDownloadThread thread = new CGSProxyDownloadThread(sUrl,
				sMethod,
				sSqlBatch,
				bIsCertificatePinningEnabled,
				bIsUseLocalCertificate,
				fLocalCertPath);
		thread.start();

		int nWaitCount=0;
		while(thread.isFinish()==false){
			// The count rises before each one-second sleep, so with nTimeout 30 the loop breaks
			// after the 31st check, about 31 seconds.
			nWaitCount++;
			try
			{
				Thread.sleep(1000);
				Thread.yield();
			}catch(Exception e){
				e.printStackTrace();
				continue;
			}

			if(nWaitCount>this.nTimeout){
				break;
			}
		}
		//timeout
		if(nWaitCount>this.nTimeout){
			throw new SQLException("Connection timeout.");
		}
		
		return thread.getBuffer();
	}
	
	/**
	 * Changes the method for later downloadData calls only; a thread already started keeps the
	 * method it was given.
	 */
	public void setMethod(String sMethod){
		this.sMethod = sMethod;
	}
	
	public String getMethod(){
		return this.sMethod;
	}
	
	public String getUrlAddress(){
		return this.sUrlAddress;
	}

	/**
	 * Resolves sBasePath/certificates/<name>; for example, the name pin.cer gives
	 * certificates/pin.cer under the base path. A missing name, or a path that is not an existing
	 * regular file, gives null.
	 */
	private static File getCertificatePath(HashMap<String, String> hmParams, String sBasePath) {
		if (hmParams == null) {
			return null;
		}

		String sCertName = StringUtils.SafeToString(hmParams.get("localcertificatepath"));
		if (TextUtils.isEmpty(sCertName)) {
			return null;
		}

		File fCertFile = new File(sBasePath, "certificates/" + sCertName);
		return fCertFile.exists() && fCertFile.isFile() ? fCertFile : null;
	}
}
