/*
 * Implements the Connection contract over a JSON service reached by URL. The constructor parses a
 * connection string into address, method, timeout, credentials, format flags, certificate and
 * broker settings. Queries, calls and parsed SQL are handed to a JSONStatement built on this
 * connection, which reads those settings back through the getters. Nested beginTrans/commit calls
 * are counted and share one transactionStatement. When the auth key is set, setCryptoData fetches
 * a token and the client and server key buffers through JSONStatement.getTokenFromAuth.
 */
package com.pelvera.db.json;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.db.commons.XoneStatementHolder;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

import xone.utils.Base64;
import xone.utils.JsonUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class JSONConnection implements Connection
{
    /**
     * Used when the connection string has no content-type key.
     */
    private static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded";
    /**
     * Bit values ORed into nFlags and exposed through getFlags.
     */
    private static final int FLAG_XONEJSONSQL = 0x01; //Defecto
    public static final int FLAG_XONEJSONODATA = 0x02; //JSON compatible con oData
    private static final int FLAG_XONEJSONCUSTOM = 0x04; //JSON customizado
    private static final String DEFAULT_ACTION_NAME = "Action";
    private static final String DEFAULT_AUTHACTION_NAME = "Auth";
    /**
     * Random per connection, e.g. a UUID "aaaa-bbbb" becomes "aaaa_bbbb".
     */
    private final String sSessionId;
    private final Context context;
    private final String sAppName;
    private final String sExecutionPath;
    /**
     * Exposed through getHolder; cancelProcesses cancels its entries by process id.
     */
    private final XoneStatementHolder statementHolder;
    private String sUrlAddress = "";
    private String sMethod;
    /**
     * Replaced by the timeout key during parsing, which also falls back to 60.
     */
    private int nTimeout = 60;
    private String sUsername;
    private String sPassword;
    private String sEndpoint;
    private String sAction;
    private String sAuthAction;
    /**
     * Parsing only ORs bits into this, so FLAG_XONEJSONSQL stays set.
     */
    private int nFlags = FLAG_XONEJSONSQL;
    private int nSecurityLevel;

    private String sToken;
    private String sContentType;
    private boolean bIsSqlQuery;

    private boolean bStartTransaction;

    private boolean bIsLoginCall;
    private boolean bIsJWTCall;
    private String sRemoteMapped;
    private String sRemoteDest;
    private boolean bUseRemoteBroker;
    private boolean bAuthenticate;
    private String sAuthenticationToken;
    /**
     * Filled by getTokenFromAuth from the base64 "ck" and "sk" fields of the auth reply.
     */
    private byte[] clientKeyBuffer;
    private byte[] serverKeyBuffer;
    private HashMap<String, Object> cryptoData;
    /**
     * Depth of nested beginTrans calls; the shared statement commits only when this drops to zero
     * or below.
     */
    private int nTransactionCounter = 0;
    private JSONStatement transactionStatement = null;

    private String sAuthenticationUsername;
    private String sAuthenticationPassword;
    private boolean bIsCertificatePinningEnabled = false;
    private boolean bAllowUnsafeCertificates;
    private File fLocalCertPath = null;
    private boolean bPostUrlEncode = false;

    public JSONConnection(String sConnectionString, Context context, String sAppName, String sExecutionPath)
    {
        sSessionId = UUID.randomUUID().toString().replace("-", "_");
        statementHolder = new XoneStatementHolder();
        sMethod = "POST";
        sContentType = DEFAULT_CONTENT_TYPE;
        bIsSqlQuery = true;
        bAllowUnsafeCertificates = false;

        this.context = context;
        this.sAppName = sAppName;
        this.sExecutionPath = sExecutionPath;
        bIsLoginCall = false;

        // Runs last so parsed values replace the defaults above; it also needs sExecutionPath
        // already set to resolve the local certificate file.
        parseConnectionString(sConnectionString);
    }

    public JSONConnection(String sConnectionString, Context context, String sAppName, String sExecutionPath, HashMap<String, Object> cryptoData)
    {
        sSessionId = UUID.randomUUID().toString().replace("-", "_");
        statementHolder = new XoneStatementHolder();
        sMethod = "POST";
        sContentType = DEFAULT_CONTENT_TYPE;
        bIsSqlQuery = true;
        bAllowUnsafeCertificates = false;

        this.context = context;
        this.sAppName = sAppName;
        this.sExecutionPath = sExecutionPath;
        bIsLoginCall = false;

        this.cryptoData = cryptoData;
        parseConnectionString(sConnectionString);
    }

    @Override
    public void setCryptoData(HashMap<String, Object> cryptoData) throws Exception
    {
        this.cryptoData = cryptoData;
        // Credentials come from parseConnectionString and are read only when the auth key was
        // true. Without it no token is requested and getAuthToken stays null.
        if (bAuthenticate)
        {
            sAuthenticationToken = getTokenFromAuth(sAuthenticationUsername, sAuthenticationPassword);
        }
    }

    @Override
    public HashMap<String, Object> getCryptoData()
    {
        return cryptoData;
    }

    @Override
    public String getTokenFromAuth(String sUserName, String sUserPassword) throws Exception
    {
        // A throwaway statement performs the auth request. A reply without "hasError" counts as
        // success.
        JSONObject authManager = new JSONStatement(this).getTokenFromAuth(sUserName, sUserPassword);
        if (JsonUtils.SafeGetBoolean(authManager, "hasError", false))
        {
            throw new SecurityException("An error has happened while obtaining security token");
        }

        // The keys are decoded before the token is checked, so they are replaced even when an
        // empty token then raises SecurityException. Missing "ck", "sk" or "token" fields make
        // getString throw JSONException.
        clientKeyBuffer = Base64.decode(authManager.getString("ck"));
        serverKeyBuffer = Base64.decode(authManager.getString("sk"));

        String sRawToken = authManager.getString("token");
        if (TextUtils.isEmpty(sRawToken))
        {
            throw new SecurityException("An error has happened while obtaining security token, empty token received");
        }
        return sRawToken;
    }

    @Override
    public Statement createStatement()
    {
        return new JSONStatement(this);
    }

    @Override
    public void close()
    {

    }

    @Override
    public boolean acceptsParsedSentences()
    {
        return true;
    }

    @Override
    public boolean acceptsEmptyQueries()
    {
        return false;
    }

    @Override
    public Object execute(String sql) throws Exception
    {
        // SQL text is parsed with ROWID as the row id column, then takes the same path as a parsed
        // query.
        SqlParser sqlParser = new SqlParser("ROWID");
        sqlParser.ParseSqlString(sql);
        return execute(sqlParser);
    }

    @Override
    public int executeUpdate(String sql)
    {
        return 0;
    }

    @Override
    public ResultSet executeQuery(String sql) throws Exception
    {
        JSONStatement statement = new JSONStatement(this);
        // Results are capped at 1000 rows for this statement.
        return statement.executeQuery(sql, 1000);
    }

    @Override
    public Object execute(SqlParser sqlQuery) throws Exception
    {
        // Outside a transaction each call gets its own fresh statement.
        if (!bStartTransaction) return new JSONStatement(this).execute(sqlQuery);

        // Created lazily if execute runs with the flag set but no statement yet.
        if (transactionStatement == null) transactionStatement = new JSONStatement(this);

        return transactionStatement.execute(sqlQuery);
    }

    @Override
    public int executeUpdate(SqlParser sql)
    {
        return 0;
    }

    @Override
    public int executeOperation(int nAction, String sTableName, ContentValues record, String sWhereClause)
    {
        return 0;
    }

    @Override
    public ResultSet executeQuery(SqlParser sql)
            throws Exception
    {
        JSONStatement statement = new JSONStatement(this);
        return statement.executeQuery(sql, 1000);
    }

    @Override
    public long LastRowsAffected()
    {
        return -1L;
    }

    @Override
    public long LastInsertedRowId()
    {
        return -1L;
    }

    @Override
    public boolean outerJoinsSupported()
    {
        return false;
    }

    @Override
    public String getDBMS()
    {
        return "JSON";
    }

    @Override
    public void beginTrans()
    {
        //Para indicar que se realiza una transacción
        bStartTransaction = true;
        // Example: two beginTrans calls leave the counter at 2, but
        // transactionStatement.beginTrans runs only on the first.
        if (transactionStatement == null) transactionStatement = new JSONStatement(this);
        if (nTransactionCounter == 0) transactionStatement.beginTrans();
        nTransactionCounter++;
    }

    @Override
    public void rollback()
    {
        // Drops every nesting level at once. The statement object is kept and reused by the next
        // beginTrans.
        if (transactionStatement != null) transactionStatement.rollback();
        nTransactionCounter = 0;
        bStartTransaction = false;
    }

    @Override
    public Object commit() throws Exception
    {
        // Example: with the counter at 2, the first commit returns null and the second commits.
        // bStartTransaction is not cleared here, so later execute calls keep using
        // transactionStatement.
        nTransactionCounter--;
        if (nTransactionCounter <= 0 && transactionStatement != null) return transactionStatement.commit();

        return null;
    }

    @Override
    public boolean isClosed()
    {
        return true;
    }

    @Override
    public boolean cryptoSupported()
    {
        return true;
    }

    public int getTimeout()
    {
        return nTimeout;
    }

    private void parseConnectionString(String sConnection)
    {
        // Keys are looked up below exactly as written, including ones with spaces such as "data
        // source" and "user id".
        HashMap<String, String> parsedConnection = ConnectionStringUtils.parseConnectionString(sConnection);

        // A missing key gives null, which Boolean.parseBoolean reads as false.
        bIsLoginCall = Boolean.parseBoolean(parsedConnection.get("logincall"));
        bIsJWTCall = Boolean.parseBoolean(parsedConnection.get("jwtcall"));
        sToken = StringUtils.SafeToString(parsedConnection.get("token"), "");

        // Example: odataformat=true and customformat=false give 0x01 | (0x02 | 0x01) = 0x03.
        nFlags |= (Boolean.parseBoolean(parsedConnection.get("odataformat")) ? FLAG_XONEJSONODATA : FLAG_XONEJSONSQL)
                | (Boolean.parseBoolean(parsedConnection.get("customformat")) ? FLAG_XONEJSONCUSTOM : FLAG_XONEJSONSQL);

        nTimeout = NumberUtils.SafeToInt(parsedConnection.get("timeout"), 60);
        nSecurityLevel = NumberUtils.SafeToInt(parsedConnection.get("security level"), 0);

        sUrlAddress = parsedConnection.get("data source");
        if (sUrlAddress != null)
        {
            sUrlAddress = sUrlAddress.trim();
            // A single trailing "?" is removed, so "base?" becomes "base".
            if (sUrlAddress.endsWith("?"))
                sUrlAddress = sUrlAddress.substring(0, sUrlAddress.length() - 1);
        }
        else
        {
            sUrlAddress = "";
        }
        sMethod = parsedConnection.get("method");
        if (sMethod == null)
            sMethod = "POST";

        sUsername = parsedConnection.get("xoneuser");
        if (sUsername == null)
            sUsername = "";

        sPassword = parsedConnection.get("xonepass");
        if (sPassword == null)
            sPassword = "";

        sEndpoint = parsedConnection.get("endpoint");
        if (sEndpoint == null)
            sEndpoint = "";

        sAction = StringUtils.SafeToString(parsedConnection.get("action"), DEFAULT_ACTION_NAME);
        sAuthAction = StringUtils.SafeToString(parsedConnection.get("authaction"), DEFAULT_AUTHACTION_NAME);
        sContentType = StringUtils.SafeToString(parsedConnection.get("content-type"), DEFAULT_CONTENT_TYPE);
        // Defaults to true; isSqlQueryDisabled reports the inverse.
        bIsSqlQuery = StringUtils.ParseBoolValue(parsedConnection.get("sqlquery"), true);
        bPostUrlEncode = StringUtils.ParseBoolValue(parsedConnection.get("postencode"), false);

        bIsCertificatePinningEnabled = Boolean.parseBoolean(parsedConnection.get("enablecertificatepinning"));
        // Resolved against sExecutionPath; null when the key is absent or the file does not exist.
        fLocalCertPath = getCertificatePath(parsedConnection, sExecutionPath);

        bAuthenticate = StringUtils.ParseBoolValue(parsedConnection.get("auth"), false);
        // Without auth these two credential fields stay null.
        if (bAuthenticate)
        {
            sAuthenticationUsername = parsedConnection.get("user id");
            sAuthenticationPassword = parsedConnection.get("password");
        }

        bUseRemoteBroker = StringUtils.ParseBoolValue(parsedConnection.get("remote broker"), false);
        sRemoteMapped = StringUtils.SafeToString(parsedConnection.get("remote mapped"));
        sRemoteDest = StringUtils.SafeToString(parsedConnection.get("remote destination"));

        bAllowUnsafeCertificates = StringUtils.ParseBoolValue(parsedConnection.get("allowunsafecertificates"), false);
    }

    @Override
    public Object execute(CallParameter parameter, int nRows) throws Exception
    {
        // Only IXoneObject parameters are executed; any other parameter yields null.
        Object oParameter = parameter.getParameter();
        if (oParameter instanceof IXoneObject)
        {
            JSONStatement statement = new JSONStatement(this);
            return statement.executeQuery((IXoneObject) oParameter, nRows);
        }
        return null;
    }

    @Override
    public int cancelProcesses(int nIdProcess)
    {
        // Returns 0 whatever the holder cancels.
        statementHolder.cancelAll(nIdProcess);
        return 0;
    }

    public XoneStatementHolder getHolder()
    {
        return statementHolder;
    }

    public int getSecurityLevel()
    {
        return nSecurityLevel;
    }

    public boolean isLoginCall()
    {
        return bIsLoginCall;
    }

    public boolean isJWTCall()
    {
        return bIsJWTCall;
    }

    public boolean isCertificatePinningEnabled()
    {
        return bIsCertificatePinningEnabled;
    }

    public boolean isSqlQueryDisabled()
    {
        return !bIsSqlQuery;
    }

    public boolean isPostUrlEncode()
    {
        return bPostUrlEncode;
    }

    public Context getContext()
    {
        return context;
    }

    public String getAppName()
    {
        return sAppName;
    }

    public String getExecutionPath()
    {
        return sExecutionPath;
    }

    public String getUserName()
    {
        return sUsername;
    }

    public String getUserPass()
    {
        return sPassword;
    }

    public String getEndPoint()
    {
        return sEndpoint;
    }

    public String getMethod()
    {
        return sMethod;
    }

    public String getSessionId()
    {
        return sSessionId;
    }

    public boolean useRemoteBroker()
    {
        return bUseRemoteBroker;
    }

    public String getRemoteMapped()
    {
        return sRemoteMapped;
    }

    public String getRemoteDest()
    {
        return sRemoteDest;
    }

    public String getAuthToken()
    {
        return sAuthenticationToken;
    }

    public String getToken()
    {
        return sToken;
    }

    public byte[] getClientKey()
    {
        return clientKeyBuffer;
    }

    public byte[] getServerKey()
    {
        return serverKeyBuffer;
    }

    public String getUrlAddress()
    {
        return sUrlAddress;
    }

    public String getAction()
    {
        return sAction;
    }

    public String getAuthAction()
    {
        return sAuthAction;
    }

    public int getFlags()
    {
        return nFlags;
    }

    public boolean isAllowingUnsafeCertificates()
    {
        return bAllowUnsafeCertificates;
    }

    public String getContentType()
    {
        return sContentType;
    }

    public File getLocalCertPath()
    {
        return fLocalCertPath;
    }

    /**
     * Builds sExecutionPath/certificates/<localcertificatepath>. Example: "server.cer" resolves to
     * "certificates/server.cer" under the execution path. Returns null if the map is null, the key
     * is empty, or the path is missing or is a directory.
     */
    private static File getCertificatePath(HashMap<String, String> parsedConnection, String sExecutionPath)
    {
        if (parsedConnection == null) return null;
        String sCertificatePath = StringUtils.SafeToString(parsedConnection.get("localcertificatepath"));
        if (TextUtils.isEmpty(sCertificatePath)) return null;

        File localCertFile = new File(sExecutionPath, "certificates/" + sCertificatePath);
        if (!localCertFile.exists() || !localCertFile.isFile()) return null;

        return localCertFile;
    }
}
