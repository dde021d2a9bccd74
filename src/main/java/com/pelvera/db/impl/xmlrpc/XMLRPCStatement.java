/*
 * Turns SQL-style requests into XML-RPC calls. A statement names the remote method after its
 * table, and its positional arguments come either from "##n" field macros or from the values in a
 * WHERE clause. The call itself runs on a worker thread that getRpcData polls, and the reply is
 * stored in rpcResult and wrapped in an XMLRPCResultSet. Between beginTrans and commit or
 * rollback, execute only buffers rows per table. commit then sends all buffered rows in one call
 * and clears the buffers.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

import xone.utils.Base64;

public class XMLRPCStatement implements Statement {

    /**
     * Rows buffered during a transaction, keyed by table name; each row is the argument array
     * built by createObjectLevel.
     */
    private Hashtable<String, Vector<Object[]>> tableData;
    /**
     * Table names in the order they were first buffered; commit uses this order, and entry 0 gives
     * the method name and the leading arguments.
     */
    private ArrayList<String> tableIndex;
    /**
     * When true, execute(SqlParser) buffers rows instead of calling the server; set by beginTrans,
     * cleared by rollback and commit.
     */
    private boolean bStartTransaction;
    final XMLRPCConnection xmlRpcConnection;
    /**
     * Reply of the last successful call, read when each result set is built; it is reset to null
     * on failure and by cleanAllData.
     */
    Object rpcResult;
    /**
     * Error text and completion flag of the last getRpcData call; both are reset at the start of
     * each call.
     */
    String sLastErrorMessage;
    boolean bEndRequest;

    public XMLRPCStatement(XMLRPCConnection xmlrpcConn) {
        xmlRpcConnection = xmlrpcConn;
    }

    @Override
    public int executeUpdate(String sql) {
        return 0;
    }

    @Override
    public Object execute(String sql) throws Exception {
        SqlParser sqlParser = new SqlParser("ROWID");
        sqlParser.ParseSqlString(sql);
        return execute(sqlParser);
    }

    @Override
    public int cancelProcess(int pid) {
        return 0;
    }

    /**
     * Closes the underlying connection itself, not just this statement.
     */
    @Override
    public void close() {
        xmlRpcConnection.close();
    }

    /**
     * Sends one call built from the parser's fields whose names are "##n" index macros; the value
     * of field n becomes argument n. Returns null when there is no parser or no such field, and
     * true when the row was only buffered for a transaction.
     */
    @Override
    public Object execute(SqlParser sqlParser) throws Exception {
        if (sqlParser == null)
            return null;

        if (bStartTransaction) {
            createObjectLevel(sqlParser);
            return true;
        }

        // nCount counts only the macro fields, so it can be smaller than the highest index plus
        // one; the vector is grown below when that happens.
        int nCount = getIndexFieldsCount(sqlParser);

        if (nCount == 0)
            return null;

        Vector<Object> vec = new Vector<>();

        vec.setSize(nCount);

        // Slots that no field fills stay as empty strings.
        for (int i = 0; i < nCount; i++) {
            vec.set(i, "");
        }

        String tableName = sqlParser.GetTableName();

        Enumeration<?> e = sqlParser.GetFields().keys();

        while (e.hasMoreElements()) {
            String mField = (String) e.nextElement();

            int nIndex = getIndexFromMacro(mField);

            if (nIndex >= 0) {
                String strFieldValue = sqlParser.GetFields().get(mField);

                // A literal NULL is sent as an empty string, and surrounding single quotes are
                // stripped, so 'abc' is sent as abc.
                if (TextUtils.equals("NULL", strFieldValue))
                    strFieldValue = "";

                if (strFieldValue == null) {
                    throw new IllegalArgumentException("strFieldValue == null");
                }

                if (strFieldValue.startsWith("'")) {
                    strFieldValue = strFieldValue.substring(1);
                }

                if (strFieldValue.endsWith("'")) {
                    strFieldValue = strFieldValue.substring(0, strFieldValue.length() - 1);
                }

                // Example: fields ##0 and ##3 give nCount 2; index 3 grows the vector to 4, and
                // slot 2, created by setSize, stays null rather than "".
                if (nIndex >= nCount) {
                    nCount = nIndex + 1;

                    vec.setSize(nCount);
                }

                int nFieldType = sqlParser.GetFieldType(mField);

                // Type 1 values arrive Base64 encoded
                if (nFieldType == 1) {
                    // Unlike createObjectLevel, a decode failure here propagates to the caller.
                    vec.set(nIndex, Base64.decode(strFieldValue));
                } else {
                    vec.set(nIndex, strFieldValue);
                }
            }
        }

        Object[] arr = new Object[nCount];

        vec.copyInto(arr);

        // The table name is used as the remote method name.
        getRpcData(xmlRpcConnection.getUrlAddress(), tableName, arr);

        return new XMLRPCResultSet(this, rpcResult, 0, 0);
    }

    /**
     * Sends the WHERE values of a SELECT as positional arguments to a method named after the FROM
     * table. The result set takes its flags from the connection, not from the flags argument.
     */
    @Override
    public ResultSet executeQuery(String sql, int flags) throws Exception {
        StringBuilder sQueryStringBuilder = new StringBuilder().append("");

        SqlParser sqlParser = new SqlParser("ROWID");

        sqlParser.ParseSqlString(sql);

        String sTableName = sqlParser.getTableFrom().getTableName();

        String sWhere = sqlParser.GetWhereSentence();

        StringBuffer strBuff = new StringBuffer();

        String sFieldName = "";
        String sFieldValue = "";

        boolean bIsStringType = false;

        Vector<String> vec = null;
        vec = new Vector<>();

        // The WHERE text is scanned one character at a time. '=' closes a field name; a space or a
        // parenthesis closes a value; quotes toggle a string mode in which spaces, '=' and
        // parentheses are kept. Example: ID=5 AND NAME='x y' yields the arguments "5" and "x y".
        if (!TextUtils.isEmpty(sWhere)) {
            char[] chArr = sWhere.toCharArray();

            for (char anArrChar : chArr) {
                switch (anArrChar) {
                    // A space-ended token is recorded as a value only when a field name is
                    // pending, so with spaces around '=' (ID = 5) no value is captured.
                    case ' ':
                        if (!bIsStringType) {
                            sFieldValue = strBuff.toString();

                            strBuff = new StringBuffer();
                            // Connectives reset the pending field name, so the next token must be
                            // a field name again.
                            if ("AND".equalsIgnoreCase(sFieldValue) || "OR".equalsIgnoreCase(sFieldValue))
                                sFieldName = "";
                            else if (!"".equals(sFieldName)) {


                                if (sFieldName.indexOf('.') != -1)
                                    sFieldName = sFieldName.substring(sFieldName.indexOf('.') + 1);

                                sFieldName = sFieldName.replace('>', ' ').replace('<', ' ').trim();

                                if (sQueryStringBuilder.length() > 0)
                                    sQueryStringBuilder.append("&");

                                sQueryStringBuilder.append(URLEncoder.encode(sFieldName)).append("=").append(URLEncoder.encode(sFieldValue));
                                vec.add(sFieldValue);

                                sFieldName = "";
                                sFieldValue = "";
                            }
                        } else {
                            strBuff.append(anArrChar);
                        }
                        break;
                    case '=':
                        if (!bIsStringType) {
                            sFieldName = strBuff.toString();
                            strBuff = new StringBuffer();
                        } else {
                            strBuff.append(anArrChar);
                        }
                        break;
                    // The quote characters themselves are dropped from the value.
                    case '\'':
                        bIsStringType = !bIsStringType;
                        break;
                    case '(':
                    case ')':
                        if (!bIsStringType) {
                            if (!"".equals(sFieldName)) {
                                sFieldValue = strBuff.toString();
                                strBuff = new StringBuffer();

                                if (sFieldName.indexOf('.') != -1)
                                    sFieldName = sFieldName.substring(sFieldName.indexOf('.') + 1);

                                sFieldName = sFieldName.replace('>', ' ').replace('<', ' ').trim();

                                if (sQueryStringBuilder.length() > 0)
                                    sQueryStringBuilder.append("&");

                                sQueryStringBuilder.append(URLEncoder.encode(sFieldName)).append("=").append(URLEncoder.encode(sFieldValue));
                                vec.add(sFieldValue);

                                sFieldName = "";
                                sFieldValue = "";
                            }
                        } else
                            strBuff.append(anArrChar);
                        break;
                    default:
                        strBuff.append(anArrChar);
                }
            }

            // A value still pending at the end of the text (no trailing space or parenthesis) is
            // added here.
            if (!"".equals(sFieldName))
                vec.add(strBuff.toString());
        }
        Object[] arr = new Object[vec.size()];
        vec.copyInto(arr);

        getRpcData(getConnection().getUrlAddress(), sTableName, arr);

        return new XMLRPCResultSet(this, rpcResult, xmlRpcConnection.getFlags(), 0);
    }

    @Override
    public Object executeInsert(String sql) throws Exception {
        return execute(sql);
    }

    XMLRPCConnection getConnection() {
        return xmlRpcConnection;
    }


    /**
     * Reads the number between the first two characters and the next "##" (or the end of the
     * string); for example "##12##" gives 12 and "##7" gives 7. Returns -1 when that text is not
     * an integer or the name is shorter than two characters. The first two characters are skipped
     * without checking what they are.
     */
    private int getIndexFromMacro(String str) {
        String strDummy = str;

        int nPos = strDummy.indexOf("##", 2);

        int nLen = nPos < 0 ? strDummy.length() : nPos;

        int nRet = -1;

        try {
            nRet = Integer.parseInt(strDummy.substring(2, nLen));

        } catch (Exception e) {
            // Not an index macro
        }

        return nRet;
    }

    /**
     * Counts field names that yield a non-negative index; execute and createObjectLevel use this
     * as the initial argument count.
     */
    private int getIndexFieldsCount(SqlParser sqlParser) {
        int nCount = 0;

        Enumeration<?> e = sqlParser.GetFields().keys();

        while (e.hasMoreElements()) {
            String mField = (String) e.nextElement();

            if (getIndexFromMacro(mField) >= 0)
                nCount++;
        }

        return nCount;
    }

    /**
     * Builds the same argument array as execute(SqlParser) and appends it to the table's buffered
     * rows instead of calling the server. It does nothing when no macro field is present.
     */
    private void createObjectLevel(SqlParser sqlParser) {
        String tableName = sqlParser.GetTableName();

        int nCount = getIndexFieldsCount(sqlParser);

        if (nCount == 0) return;

        Vector<Object> vec = new Vector<>();

        vec.setSize(nCount);

        for (int i = 0; i < nCount; i++) {
            vec.set(i, "");
        }

        Enumeration<?> e = sqlParser.GetFields().keys();

        while (e.hasMoreElements()) {
            String mField = (String) e.nextElement();

            int nIndex = getIndexFromMacro(mField);

            if (nIndex >= 0) {
                String strFieldValue = sqlParser.GetFields().get(mField);

                if (TextUtils.equals("NULL", strFieldValue))
                    strFieldValue = "";

                if (strFieldValue == null) {
                    throw new IllegalArgumentException("strFieldValue == null");
                }

                if (strFieldValue.startsWith("'")) {
                    strFieldValue = strFieldValue.substring(1);
                }

                if (strFieldValue.endsWith("'")) {
                    strFieldValue = strFieldValue.substring(0, strFieldValue.length() - 1);
                }

                if (nIndex >= nCount) {
                    nCount = nIndex + 1;

                    vec.setSize(nCount);
                }

                int nFieldType = sqlParser.GetFieldType(mField);

                // Type 1 values arrive Base64 encoded
                if (nFieldType == 1) {
                    // A decode failure is only printed, and the slot keeps its earlier value
                    // (normally "").
                    try {
                        vec.set(nIndex, Base64.decode(strFieldValue));
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    vec.set(nIndex, strFieldValue);
                }
            }
        }

        Object[] arr = new Object[nCount];

        vec.copyInto(arr);

        // The buffers are created lazily, so a first buffered row after cleanAllData starts fresh
        // collections.
        if (tableIndex == null)
            tableIndex = new ArrayList<>();

        if (tableData == null)
            tableData = new Hashtable<>();

        if (!tableData.containsKey(tableName))
            tableData.put(tableName, new Vector<Object[]>());

        if (!tableIndex.contains(tableName))
            tableIndex.add(tableName);

        Vector<Object[]> vectorValues = tableData.get(tableName);

        if (vectorValues == null) {
            throw new IllegalArgumentException("vectorValues == null");
        }

        // Rows of the same table accumulate in arrival order.
        vectorValues.add(arr);
    }

    /**
     * Runs client.callEx on a new thread and polls every 100 ms until it ends, reports an error,
     * or the poll limit is reached. Failures surface as XMLRPCException with the worker's error
     * text or a wrapped TimeoutException. On success the reply is stored in rpcResult for the
     * caller to wrap.
     */
    private void getRpcData(String sUrl, String sMethodName, Object[] arr) throws Exception {
        // Each unit of getTimeout() allows ten polls of 100 ms, so a value of 30 waits about 30
        // seconds.
        int nConnTimeout = xmlRpcConnection.getTimeout() * 10; //call with Thread & countdown

        sLastErrorMessage = null;
        bEndRequest = false;

        // Atomic holders carry the result, error and completion flag from the worker thread back
        // to this polling thread.
        final AtomicReference<Object> callResult = new AtomicReference<>();
        final AtomicReference<String> callError = new AtomicReference<>();
        final AtomicBoolean callEnded = new AtomicBoolean(false);

        try {

            Thread runner = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URI uri = URI.create(sUrl);
                        XMLRPCClient client = new XMLRPCClient(uri, xmlRpcConnection.isAllowingUnsafeCertificates());

                        callResult.set(client.callEx(sMethodName, arr));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        callError.set(Utils.getThrowableMessage(e1));
                    } finally {
                        // Completion is flagged in finally, after any error text is set, so the
                        // error is visible once the loop sees the end.
                        callEnded.set(true);
                    }
                }
            });

            runner.start();

            int nCounter = 0;
            // The loop also stops early as soon as an error message appears.
            while (!callEnded.get() && nCounter < nConnTimeout & TextUtils.isEmpty(callError.get())) {
                Thread.sleep(100);
                Thread.yield();
                nCounter++;
            }

            bEndRequest = callEnded.get();
            sLastErrorMessage = callError.get();

            // A reported error takes precedence over a timeout.
            if (!TextUtils.isEmpty(sLastErrorMessage)) {
                throw new XMLRPCException(sLastErrorMessage);
            }

            // On timeout the worker thread is not stopped; its later result only reaches the local
            // holders and is never read.
            if (!bEndRequest) {
                throw new XMLRPCException(new TimeoutException());
            }

            rpcResult = callResult.get();


        } catch (Exception ex) {
            // Clears any reply from an earlier call before rethrowing, so a failed call leaves no
            // result behind.
            rpcResult = null;
            throw ex;
        }
    }

    /**
     * Same WHERE-value scan as executeQuery(String), but the method name comes from the already
     * parsed statement's GetTableName.
     */
    public ResultSet executeQuery(SqlParser p_SqlParser) throws Exception {
        StringBuilder sQueryStringBuilder = new StringBuilder().append("");

        String sWhere = p_SqlParser.GetWhereSentence();

        StringBuffer strBuff = new StringBuffer();

        String sFieldName = "";
        String sFieldValue = "";

        boolean bIsStringType = false;

        Vector<String> vec = null;
        vec = new Vector<>();

        if (!TextUtils.isEmpty(sWhere)) {
            char[] chArr = sWhere.toCharArray();

            for (char anArrChar : chArr) {
                switch (anArrChar) {
                    case ' ':
                        if (!bIsStringType) {
                            sFieldValue = strBuff.toString();

                            strBuff = new StringBuffer();
                            if ("AND".equalsIgnoreCase(sFieldValue) || "OR".equalsIgnoreCase(sFieldValue))
                                sFieldName = "";
                            else if (!"".equals(sFieldName)) {


                                if (sFieldName.indexOf('.') != -1)
                                    sFieldName = sFieldName.substring(sFieldName.indexOf('.') + 1);

                                sFieldName = sFieldName.replace('>', ' ').replace('<', ' ').trim();

                                if (sQueryStringBuilder.length() > 0)
                                    sQueryStringBuilder.append("&");

                                sQueryStringBuilder.append(URLEncoder.encode(sFieldName)).append("=").append(URLEncoder.encode(sFieldValue));
                                vec.add(sFieldValue);

                                sFieldName = "";
                                sFieldValue = "";
                            }
                        } else {
                            strBuff.append(anArrChar);
                        }
                        break;
                    case '=':
                        if (!bIsStringType) {
                            sFieldName = strBuff.toString();
                            strBuff = new StringBuffer();
                        } else {
                            strBuff.append(anArrChar);
                        }
                        break;
                    case '\'':
                        bIsStringType = !bIsStringType;
                        break;
                    case '(':
                    case ')':
                        if (!bIsStringType) {
                            if (!"".equals(sFieldName)) {
                                sFieldValue = strBuff.toString();
                                strBuff = new StringBuffer();

                                if (sFieldName.indexOf('.') != -1)
                                    sFieldName = sFieldName.substring(sFieldName.indexOf('.') + 1);

                                sFieldName = sFieldName.replace('>', ' ').replace('<', ' ').trim();

                                if (sQueryStringBuilder.length() > 0)
                                    sQueryStringBuilder.append("&");

                                sQueryStringBuilder.append(URLEncoder.encode(sFieldName)).append("=").append(URLEncoder.encode(sFieldValue));
                                vec.add(sFieldValue);

                                sFieldName = "";
                                sFieldValue = "";
                            }
                        } else
                            strBuff.append(anArrChar);
                        break;
                    default:
                        strBuff.append(anArrChar);
                }
            }

            if (!"".equals(sFieldName))
                vec.add(strBuff.toString());
        }
        Object[] arr = new Object[vec.size()];
        vec.copyInto(arr);

        getRpcData(getConnection().getUrlAddress(), p_SqlParser.GetTableName(), arr);

        return new XMLRPCResultSet(this, rpcResult, getConnection().getFlags(), 0);
    }

    /**
     * Drops any earlier buffered rows and switches execute(SqlParser) into buffering mode.
     */
    public void beginTrans() {
        cleanAllData();
        bStartTransaction = true;
    }

    /**
     * Discards buffered rows without calling the server.
     */
    public void rollback() {
        cleanAllData();
        bStartTransaction = false;
    }

    /**
     * Sends every buffered row in one call named after the first buffered table. Example: tables
     * A, B and C, where A's first row is [x, y], B holds 2 rows and C holds 1, give the parameters
     * [x, y, B's 2 rows as an array, C's row as an array]. Only A's first row is used. Returns
     * null when nothing was buffered.
     */
    Object commit() throws Exception {
        Object ret = null;

        // Buffering stops before the call, so if the call throws, the buffers stay filled but
        // later executes go to the server directly.
        bStartTransaction = false;

        if (tableData == null)
            return null;

        Vector<Object[]> vec = tableData.get(tableIndex.get(0));

        if (vec == null)
            throw new NullPointerException("Cannot get table vector");


        Object[] arModule = vec.get(0);

        // The length is the first row's element count plus one slot per additional table.
        Object[] parms = new Object[arModule.length + tableIndex.size() - 1];

        int nIndex = 0;

        for (int idx = 0; idx < tableIndex.size(); idx++) {
            vec = tableData.get(tableIndex.get(idx));

            if (vec == null)
                throw new NullPointerException("Cannot get table vector");

            if (idx == 0) {
                arModule = vec.get(0);

                for (Object anArrModule : arModule) {
                    parms[nIndex++] = anArrModule;
                }

            } else {
                Object[] arr = new Object[vec.size()];
                vec.copyInto(arr);

                parms[nIndex++] = arr;
            }
        }

        getRpcData(xmlRpcConnection.getUrlAddress(), tableIndex.get(0) /*sFirstModuleId*/, parms);

        ret = new XMLRPCResultSet(this, rpcResult, xmlRpcConnection.getFlags(), 0);

        // Buffers are cleared only after a successful call and after the result set has read
        // rpcResult.
        cleanAllData();

        return ret;
    }

    /**
     * Resets both buffers to null and clears the stored reply; beginTrans, rollback and commit
     * rely on this.
     */
    private void cleanAllData() {
        try {
            if (tableIndex != null) {
                tableIndex.clear();
                tableIndex = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (tableData != null) {
                tableData.clear();
                tableData = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        rpcResult = null;
    }

    /**
     * Sends the whole data object as one struct argument, serialized by XmlRPCSerializer, to the
     * method name configured on the connection. Returns null for a null object.
     */
    ResultSet executeQuery(IXoneObject dataObj) throws Exception {
        if (dataObj == null) return null;

        HashMap<String, Object> dataObject = XmlRPCSerializer.getValuesFromDataObject(dataObj);
        getRpcData(xmlRpcConnection.getUrlAddress(), xmlRpcConnection.getMethodName(), new Object[]{dataObject});

        return new XMLRPCResultSet(this, this.rpcResult, xmlRpcConnection.getFlags(), 0);
    }
}
