/*
 * Connects the data layer to a SOAP service. It parses a connection string into the endpoint,
 * timeout, format flags, credentials, certificate and broker settings. SQL and object queries go
 * to SOAStatement. Raw SOAP calls go through downloadData, which starts a KsoaThread or
 * BrokerThread and polls it in waitForResponse until it finishes or the timeout passes.
 * getSecurityHeader builds the WS-Security UsernameToken that KsoaThread attaches to each
 * envelope. Transactions share one SOAStatement with a nesting counter. Many Connection methods
 * return fixed values.
 */
package com.pelvera.db.soa;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.db.commons.XoneStatementHolder;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.ksoap2.serialization.SoapObject;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class SOAConnection implements Connection 
{

    /**
     * Random per instance, with dashes turned into underscores; it is fixed for the connection's
     * lifetime.
     */
    private final String sSessionId = UUID.randomUUID().toString().replace("-", "_");
    private String sUrlAddress = "";
    /**
     * Seconds; waitForResponse turns it into 100 ms polls, so 60 gives 600 polls.
     */
    private int nTimeout = 60;    
    /**
     * Bitmask of the FLAG_ values below, set by parseConnectionString.
     */
    private int nFlags = SOAConnection.FLAG_XONEJSONSQL;
    private String sUsername;
    private String sPassword;    
    private String sBasicHttpUsername;
    private String sBasicHttpPassword;
    private String sHttpMethod;
    private String sSoaAction;
    private String sSoaNamespace;
    private boolean bIsCertificatePinningEnabled;
    private File fLocalCertPath;
    private boolean bUseRemoteBroker;
    private String sRemoteMapped;
    private String sRemoteDest;
    private final String sExecutionPath;

    //Transaction
    private boolean bStartTrans;
    /**
     * Single statement shared by every call inside a transaction, created lazily.
     */
    private SOAStatement statementTrans;
    /**
     * Nesting depth: only the outermost beginTrans and the matching last commit reach
     * statementTrans.
     */
    private int nTransCounter = 0;
    private final XoneStatementHolder statementHolder = new XoneStatementHolder();

    public static final int FLAG_XONEJSONSQL = 1;
    public static final int FLAG_XONEJSONODATA = 2;
    public static final int FLAG_XONEJSONCUSTOM = 4;

    public SOAConnection(String sConnectionString, Context ctx, String sDbName, String sExecutionPath)
    {
        this.sExecutionPath = sExecutionPath;

        // Runs after sExecutionPath is set because certificate path resolution needs it.
        parseConnectionString(sConnectionString);
    }
    
    @Override
    public Statement createStatement(){ return new SOAStatement(this); }

	@Override
	public ResultSet executeQuery(String sSql) throws Exception {
		return new SOAStatement(this).executeQuery(sSql, 1000);
	}

	@Override
	public Object execute(String sSql) {
		SqlParser jsqlparser = new SqlParser("ROWID");
		jsqlparser.ParseSqlString(sSql);
		return execute(jsqlparser);
	}

	@Override
	public Object execute(SqlParser jsqlparser) {
        // Outside a transaction each call gets a fresh statement; inside one, all calls share
        // statementTrans.
        if (!bStartTrans)
            return new SOAStatement(this).execute(jsqlparser);

        if (statementTrans == null)
            statementTrans = new SOAStatement(this);

        return statementTrans.execute(jsqlparser);
	}

	@Override
	public ResultSet executeQuery(SqlParser jSqlParser) throws Exception {
		return new SOAStatement(this).executeQuery(jSqlParser);
	}

	@Override
	public void beginTrans() {
        bStartTrans = true;

        if (statementTrans == null)
            statementTrans = new SOAStatement(this);

        // Example: two nested beginTrans calls leave the counter at 2 but start the statement's
        // transaction once.
        if (nTransCounter == 0)
            statementTrans.beginTrans();

        nTransCounter++;
	}

	@Override
	public void rollback() {

        // Drops every nesting level at once, unlike commit, which unwinds one level per call.
        if (statementTrans != null)
            statementTrans.rollback();

        nTransCounter = 0;
        bStartTrans = false;
	}

	@Override
	public Object commit() {

        // Example: with the counter at 2, the first commit only lowers it to 1 and returns null;
        // the second reaches 0 and commits.
        if (--nTransCounter <= 0 && statementTrans != null)
            return statementTrans.commit();

		return null;
	}

	@Override
	public void close() { }

	@Override
	public long LastRowsAffected() {
		return -1;
	}

	@Override
	public long LastInsertedRowId() {
		return -1;
	}

	@Override
	public boolean isClosed() {
		return true;
	}

    @Override
    public Object execute(CallParameter oParameter, int nUser) throws Exception {
        Object parameter = oParameter.getParameter();
        // Only IXoneObject parameters run a query; any other parameter returns null.
        if (parameter instanceof IXoneObject){

            IXoneObject db = (IXoneObject) parameter;

            return new SOAStatement(this).executeQuery(db);
        }

        return null;
    }
	@Override
	public int cancelProcesses(int nUser) {

        // Cancels that user's statements through the holder; the return value is 0 whatever was
        // cancelled.
        statementHolder.cancelAll(nUser);
		return 0;
	}

    @Override
    public int executeUpdate(String sSql) {
		return 0;
    }

    @Override
    public int executeUpdate(SqlParser jsqlparser) {
		return 0;
    }

    @Override
    public void setCryptoData(HashMap<String, Object> data) { }

    @Override
    public HashMap<String, Object> getCryptoData() {
        return null;
    }

    @Override
    public boolean acceptsEmptyQueries() {
        return false;
    }

    @Override
    public boolean cryptoSupported() {
        return false;
    }

    @Override
    public int executeOperation(int nOperation, String sTable, ContentValues values, String sWhere) {
        return 0;
    }

    @Override
    public String getDBMS() { return "JSON"; }

	@Override
	public String getTokenFromAuth(String sUsername, String sPassword) {
		return null;
	}
    @Override
    public boolean acceptsParsedSentences(){ return true; }
    
    @Override
    public boolean outerJoinsSupported(){ return false; }
    
    public int getTimeout(){ return nTimeout; }

    private void parseConnectionString(String sConnectionString){

        HashMap<String, String> hshValues = ConnectionStringUtils.parseConnectionString(sConnectionString);

        // Worked values: both keys false gives 1 (SQL); "odataformat" true gives 2;
        // "customformat" true gives 4, or 6 when both are true.
        nFlags = Boolean.parseBoolean(hshValues.get("odataformat")) ? SOAConnection.FLAG_XONEJSONODATA : SOAConnection.FLAG_XONEJSONSQL;
        nFlags = Boolean.parseBoolean(hshValues.get("customformat")) ? (nFlags & ~SOAConnection.FLAG_XONEJSONSQL) | SOAConnection.FLAG_XONEJSONCUSTOM : nFlags;

        // 60 is passed as the fallback when the key is absent.
        nTimeout = NumberUtils.SafeToInt(hshValues.get("timeout"), 60);
        sUrlAddress = hshValues.get("data source");

        if (sUrlAddress != null){

            sUrlAddress = sUrlAddress.trim();

            // A trailing "?" is stripped, so "svc?" becomes "svc".
            if (sUrlAddress.endsWith("?"))
                sUrlAddress = sUrlAddress.substring(0, sUrlAddress.length() -1);
        }

        sHttpMethod = hshValues.get("method");
        // Defaults to POST; only the BrokerThread paths pass it on.
        if (sHttpMethod == null)
            sHttpMethod = "POST";

        sUsername = hshValues.get("username");
        sPassword = hshValues.get("password");
        // Separate from username/password: those feed the WS-Security header, while these go to
        // the HTTP transport in downloadData(SoapObject).
        sBasicHttpUsername = hshValues.get("basichttpusername");
        sBasicHttpPassword = hshValues.get("basichttppassword");
        
        sSoaNamespace = hshValues.get("namespace");
        // An empty namespace or action, not null, lets KsoaThread fall back to the request's
        // namespace for the action.
        if (sSoaNamespace == null)
        	sSoaNamespace = "";
        
        sSoaAction = hshValues.get("soapaction");
        if (sSoaAction == null)
        	sSoaAction = "";
        
        bIsCertificatePinningEnabled = Boolean.parseBoolean(hshValues.get("enablecertificatepinning"));
    	fLocalCertPath = getCertificatePath(hshValues, sExecutionPath);
    	bUseRemoteBroker = StringUtils.ParseBoolValue(hshValues.get("remote broker"), false);
    	sRemoteMapped = StringUtils.SafeToString(hshValues.get("remote mapped"));
    	sRemoteDest = StringUtils.SafeToString(hshValues.get("remote destination"));
        
    }    
    
    public Element[] getSecurityHeader() throws NoSuchAlgorithmException, UnsupportedEncodingException{
    	
    	// No header is built unless both credentials are non-empty, so envelope.headerOut becomes
    	// null.
    	if (TextUtils.isEmpty(sUsername) || TextUtils.isEmpty(sPassword))
    		return null;
    	
		String sNonce = getNewNonce(); 
		String sCreationDate = getCreationDate();
		// The digest uses the same nonce and timestamp that go into the header, so the server can
		// recompute it from those fields.
		String sPasswordDigest = getPasswordDigest(sPassword, sNonce, sCreationDate);				
    	
    	String sUri = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
		String sUri2 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
		String sUri3 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
		
		String PasswordDigest = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
		
		Element[] h = new Element[1];
		
		h[0] = new Element().createElement(null, "wsse:Security");
		h[0].setAttribute(null, "soap:mustUnderstand", "1");
		h[0].setAttribute(null, "xmlns:wsse", sUri);
		h[0].setAttribute(null, "xmlns:wsu", sUri3);

		Element eElement = new Element().createElement(null, "wsse:UsernameToken");
		eElement.setAttribute(null, "wsu:Id", "UsernameToken-1");
		
		Element eUsername = new Element().createElement(null, "wsse:Username");
		eUsername.addChild(Node.TEXT, sUsername);
		eElement.addChild(Node.ELEMENT, eUsername);

        Element ePassword = new Element().createElement(null, "wsse:Password");
		ePassword.setAttribute(null, "Type", PasswordDigest);
		ePassword.addChild(Node.TEXT, sPasswordDigest);
		eElement.addChild(Node.ELEMENT, ePassword);

        Element eNonce = new Element().createElement(null, "wsse:Nonce");
		eNonce.setAttribute(null, "EncodingType", sUri2);
        
		// Below API 8 the Nonce element is added with no text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			eNonce.addChild(Node.TEXT, Base64.encodeToString(getBytes(sNonce), Base64.NO_WRAP));
		
		eElement.addChild(Node.ELEMENT, eNonce);

		Element eCreated = new Element().createElement(null, "wsu:Created");
		eCreated.addChild(Node.TEXT, sCreationDate);
		eElement.addChild(Node.ELEMENT, eCreated);

		h[0].addChild(Node.ELEMENT, eElement);

		return h;    	
    	
    }
    
	private static String getNewNonce() throws NoSuchAlgorithmException {

		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		// nextInt(90000000) yields 0..89999999, so the nonce is always an eight-digit number from
		// 10000000 to 99999999.
		return String.valueOf(10000000 + random.nextInt(90000000));
	}

	private static String getCreationDate() {

		// UTC time to the second, with a literal Z suffix; a new formatter is made per call.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(new Date());
	}

	/**
	 * Computes Base64(SHA-1(nonce + created + password)) over UTF-8 bytes, the form named by the
	 * PasswordDigest type set on the Password element.
	 */
	private static String getPasswordDigest(String sPassword, String sNonce, String sCreationDate) throws NoSuchAlgorithmException, UnsupportedEncodingException {

		byte[] bytes1 = getBytes(sNonce);
		byte[] bytes2 = getBytes(sCreationDate);
		byte[] bytes3 = getBytes(sPassword);

		MessageDigest digest = MessageDigest.getInstance("SHA-1");

		digest.update(bytes1, 0, bytes1.length);
		digest.update(bytes2, 0, bytes2.length);
		digest.update(bytes3, 0, bytes3.length);

		return org.kobjects.base64.Base64.encode(digest.digest());
	}

	private static byte[] getBytes(String sDataString) throws UnsupportedEncodingException {

		byte[] bytesOut = null;

		// Both branches give UTF-8 bytes; the check only picks the charset constant when it
		// exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			bytesOut = sDataString.getBytes(StandardCharsets.UTF_8);
		else 
			bytesOut = sDataString.getBytes("UTF-8");

		return bytesOut;
	}    
    
	public Object downloadData(String sSoapMethod, List <Pair<String, Object>> lstRequestBody) throws Exception{
		
		// Direct calls go to the endpoint with no proxy; broker calls post to the endpoint plus
		// "/SendMessage/" using the configured HTTP method.
		if (!bUseRemoteBroker)
			return waitForResponse(new KsoaThread(this, null, 
					sUrlAddress, sSoaNamespace, sSoaAction, sSoapMethod, lstRequestBody, bIsCertificatePinningEnabled, fLocalCertPath));
		else
			return waitForResponse(new BrokerThread(this, this.sUrlAddress + "/SendMessage/", sSoaNamespace, sSoaAction, sSoapMethod, lstRequestBody, bIsCertificatePinningEnabled, this.sHttpMethod, null, fLocalCertPath));
	}
	
	private Object waitForResponse(BaseThread thread) throws Exception{
		
		thread.start();
		
		// Example: a 60 s timeout allows 600 polls of about 100 ms each.
		int nTimeout = this.getTimeout() * 10;
        int nCounter = 0;
		
		while (!thread.isFinish() && nCounter < nTimeout) {

            nCounter++;

			// An interrupt of the waiting thread is printed and polling continues.
			try {
				Thread.sleep(100);
				Thread.yield();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// On timeout the worker is interrupted and its later result is discarded.
		if (nCounter >= nTimeout)
		{
			thread.interrupt();
			throw new TimeoutException("Connection timed out");
		}
		
		Exception error;
		
		// A stored worker error is rethrown as is; with no error, the buffer is returned, which
		// may be null.
		if ((error = thread.clearLastException()) != null)
			throw error;
		
		return thread.getBuffer();		
	}

	public Object downloadData(SoapObject message) throws Exception{
		// Unlike the list overload, this one passes the basic HTTP credentials to KsoaThread.
		if (!bUseRemoteBroker)
			return waitForResponse(new KsoaThread(this, null, sUrlAddress, sSoaAction, message, bIsCertificatePinningEnabled, fLocalCertPath, sBasicHttpUsername, sBasicHttpPassword));
		else
			return waitForResponse(new BrokerThread(this, sUrlAddress, sSoaAction, message, "", bIsCertificatePinningEnabled, sHttpMethod, null, fLocalCertPath));				
	}

    public String getSessionId() {
        return sSessionId;
    }

    public String getRemoteMapped() {
        return sRemoteMapped;
    }

    public String getRemoteDest() {
        return sRemoteDest;
    }

    public int getFlags() {
        return nFlags;
    }
    
    public String getSoaNamespace(){
    	return sSoaNamespace;
    }
    
    /**
     * Example: "server.cer" resolves to certificates/server.cer under the execution path; null
     * when the key is empty or the path is not an existing file.
     */
    private static File getCertificatePath(HashMap<String, String> hshValues, String sExecutionPath){
    	
    	if (hshValues == null)
    		return null;
    	
    	String sPath = StringUtils.SafeToString(hshValues.get("localcertificatepath"));
        
        if (TextUtils.isEmpty(sPath))
        	return null;
        
        File filePath = new File(sExecutionPath, "certificates/" + sPath);
        
        return filePath.exists() && filePath.isFile() ? filePath : null;
    }
}
