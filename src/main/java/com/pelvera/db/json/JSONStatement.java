/*
 * Runs SQL statements and queries against an HTTP JSON endpoint described by a JSONConnection, and
 * turns the replies into JSONResultSet objects. Each execute or executeQuery path builds a request
 * body: the raw SQL, the WHERE clause as URL parameters or path segments, or a serialized object.
 * getJsonObject then sends that body through downloadData, which polls a JsonDownloadThread until
 * it finishes, times out or is cancelled. Depending on the security level and on remote broker
 * use, the body is wrapped in a WrapperMessage and encrypted with a key derived from the
 * connection's "logonkey" crypto data, and the reply is decrypted the same way. The parsed reply
 * lands in the jsonObject field, which the executeQuery overloads hand to a new JSONResultSet and
 * which executeSqlsList reads right after the send. Between beginTrans and commit or rollback,
 * execute queues SQL in lstSqls instead of sending it.
 */
package com.pelvera.db.json;

import android.database.SQLException;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.android.framework.R;
import com.pelvera.android.securelib.CryptoHelper;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.db.json.messages.LoginMessage;
import com.pelvera.db.json.messages.QueryMessage;
import com.pelvera.db.json.messages.WrapperMessage;
import com.pelvera.interfaces.IXoneObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import xone.utils.Base64;
import xone.utils.ByteArrayBuffer;
import xone.utils.JsonUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Mutable state (last reply, queued SQL, cancel and transaction flags) is shared by every call on
 * an instance, so each request overwrites what the previous one left in jsonObject.
 */
public class JSONStatement implements Statement {

    /**
     * Key of a single-member reply object that holds the row array; the reply parsers move its
     * value under "##ROWS##", the key they also use for bare arrays.
     */
    private static final String WCF_DATASERVICE_TAG = "d";
    private final JSONConnection connection;
    /**
     * Last parsed reply, written by each getJsonObject variant. It is left null when nothing was
     * downloaded, and on the secure path also when there is no auth token or no decryptable block.
     */
    private JSONObject jsonObject;
    /**
     * Statements waiting to be sent; executeSqlsList joins them with newlines into one request
     * body.
     */
    private final ArrayList<String> lstSqls;
    /**
     * Once true, downloadData stops waiting, interrupts an unfinished download and returns null
     * instead of a buffer.
     */
    private boolean bCancelProcess;
    /**
     * True between beginTrans and commit or rollback; while set, execute queues SQL instead of
     * sending it.
     */
    private boolean bStartTransaction;

    public JSONStatement(JSONConnection connection) {
        super();
        this.connection = connection;
        this.lstSqls = new ArrayList<String>();
        this.bCancelProcess = false;
    }

    @Override
    public void close() {
        // Closing the statement closes the whole connection it was created with.
        connection.close();
    }

    @Override
    public Object execute(String sql) throws Exception {
        // Inside a transaction nothing is sent and true is returned; the server's affected-row
        // count only comes back from commit.
        if (bStartTransaction) // BEGINTRANS
        {
            lstSqls.add(sql);
            return true;
        }

        // Outside a transaction the statement goes through the same batch path as commit.
        lstSqls.add(sql);
        // The list is cleared even if this throws, so the SQL is not sent again with the next
        // execute.
        int iRet;
        try {
            iRet = executeSqlsList(this.connection.getUrlAddress(), lstSqls);
        } finally {
            clearSqlList();
        }
        return iRet;
    }

    @Override
    public Object execute(SqlParser stmt) throws Exception {
        // A null parser yields null rather than an exception.
        if (null == stmt) {
            return null;
        }

        // The parser's regenerated SQL text takes the string path, so it is queued too while a
        // transaction is open.
        return execute(stmt.RegenerateSql());
    }

    @Override
    public int cancelProcess(int authSessionId) {
        // Only raises the flag that the polling loop in downloadData checks every 100 ms; the
        // return value is always 0.
        bCancelProcess = true;
        return 0;
    }

    @Override
    public ResultSet executeQuery(String sql, int flags) throws Exception {
        // The raw SQL is sent only when FLAG_XONEJSONODATA is clear, SQL queries are allowed and the
        // method is not GET. Otherwise it is parsed and sent through the SqlParser overload.
        if ((this.connection.getFlags() & JSONConnection.FLAG_XONEJSONODATA) <= 0
                && !this.connection.isSqlQueryDisabled()
                && !"GET".equals(this.connection.getMethod())) {
            // The reply is left in jsonObject by getJsonObject and wrapped here as is.
            getJsonObject(this.connection.getUrlAddress(), sql);
            return new JSONResultSet(this, jsonObject, this.connection.getFlags());
        } else {
            // Parsing lets the SqlParser overload pull out the WHERE clause or table name for the
            // encodings that do not send full SQL.
            SqlParser sql_stmt = new SqlParser("ROWID");
            sql_stmt.ParseSqlString(sql);
            return executeQuery(sql_stmt, flags);
        }
    }

    @Override
    public Object executeInsert(String sql) throws Exception {
        // Inserts share the execute path, so they are queued during a transaction and return an
        // affected-row count.
        return execute(sql);
    }

    /**
     * Joins the statements with '\n', so ["A","B"] is posted as the single body "A\nB". A null
     * reply gives 0. This error check also covers replies that the reply parsers store without
     * inspecting, such as a broker reply with no matching encrypted block.
     */
    private int executeSqlsList(String uri, List<String> sqls) throws Exception {
        StringBuilder sqlBuilder = new StringBuilder();
        for (int i = 0; i < sqls.size(); i++) {
            if (i > 0) {
                sqlBuilder.append('\n');
            }
            sqlBuilder.append(sqls.get(i));
        }
        getJsonObject(uri, sqlBuilder.toString());
        JSONObject json = this.jsonObject;

        if (null == json) {
            return 0;
        }

        if (json.has("error")) {
            throw new SQLException(json.getString("error"));
        } else if (json.has("recordsaffected")) {
            // 0 is passed as the fallback for the conversion; a reply without "recordsaffected"
            // also counts as 0.
            return NumberUtils.SafeToInt(json.get("recordsaffected"), 0);
        } else {
            return 0;
        }
    }

    /**
     * The order of the two checks matters: a secure connection that also uses the broker must
     * reach getSecureJsonObject, which handles broker routing itself. Only security levels 0 and 1
     * post the body in plain form.
     */
    private void getJsonObject(String uri, String postData) throws Exception {
        JSONObject json;

        if (this.connection.getSecurityLevel() > 1) {
            getSecureJsonObject(postData);
            return;
        }

        if (this.connection.useRemoteBroker()) {
            getRemoteJsonObject(postData);
            return;
        }

        ByteArrayBuffer aBuf = downloadData(uri, postData);

        // The statement leaves the connection's holder as soon as the download returns, before
        // parsing, so a parse failure below still removes it.
        this.connection.getHolder().remove(this);

        String sdstring;

        // A null buffer, for example after cancelProcess, leaves jsonObject null and raises
        // nothing.
        if (null == aBuf) {
            this.jsonObject = null;
            return;
        } else {
            // The bytes are decoded with the platform default charset.
            sdstring = new String(aBuf.buffer()).trim();
        }

        // Skips any prefix before the first '{' or '['; for example, "OK {\"a\":1}" is reduced to
        // "{\"a\":1}".
        int iIni = 0;

        while (iIni < sdstring.length() && !('{' == sdstring.charAt(iIni) || '[' == sdstring.charAt(iIni))) {
            iIni += 1;
        }

        // Text with no brace at all is wrapped as a result value; "OK" becomes {"result":"OK"},
        // and an empty reply becomes {"result":""}.
        if (iIni >= sdstring.length()) {
            JSONObject retObj = new JSONObject();
            retObj.put("result", sdstring);
            this.jsonObject = retObj;
            return;
        } else if (iIni > 0) {
            sdstring = sdstring.substring(iIni);
        }

        // A bare array such as [{...},{...}] becomes {"##ROWS##":[...]}, so JSONResultSet is
        // handed an object on this path.
        if (sdstring.startsWith("[")) {
            JSONObject ret = new JSONObject();
            ret.put("##ROWS##", new JSONArray(sdstring));
            this.jsonObject = ret;
        } else {
            json = new JSONObject(sdstring);
            this.jsonObject = json;

            // jsonObject already holds the error reply when the SQLException is thrown.
            if (json.has("error")) {
                throw new SQLException(json.getString("error"));
            } else if (json.has(WCF_DATASERVICE_TAG)
                    && json.length() == 1) {
                // Caso especial.
                // Si la respuesta solo contiene el tag "d", es el tag de
                // respuesta a una query de dataservice WCF
                // y contendra el array de filas que es lo que esperamos
                // normalmente del servidor
                json.put("##ROWS##", json.get(WCF_DATASERVICE_TAG));
                // After the move, {"d":[...]} has become {"##ROWS##":[...]}.
                json.remove(WCF_DATASERVICE_TAG);
            }
        }
    }

    /**
     * Sends the body through the broker at base URL + "/SendMessage/", wrapped with the session,
     * remote mapping, destination and the extra "block" argument. When the reply's data.id matches
     * this message and data has a "block", the block is decrypted with the logonkey and its "data"
     * string is normalized like a plain reply. Otherwise the data object, or the whole reply when
     * there is none, is stored unchecked.
     */
    private void getRemoteJsonObject(String postData) throws Exception {
        JSONObject json;
        String sdstring = null;

        WrapperMessage aMessage = new WrapperMessage(this.connection.getSessionId(), this.connection.getRemoteMapped(), this.connection.getRemoteDest(), postData, "block");

        String requestData = aMessage.toJsonString();
        ByteArrayBuffer aBuf = downloadData(this.connection.getUrlAddress() + "/SendMessage/", requestData);

        this.connection.getHolder().remove(this);

        if (null == aBuf) {
            this.jsonObject = null;
            return;
        }

        json = new JSONObject(new String(aBuf.buffer()).trim());

        JSONObject msgobj = JsonUtils.SafeGetJsonObject(json, "data", null);

        if (null != msgobj) {
            // The id comparison ties the reply to this request; a reply for any other message id
            // is stored undecrypted.
            if (msgobj.has("id") && msgobj.getString("id").equals(aMessage.getID()) && msgobj.has("block")) {
                // Enc-Dec
                String val_ck = StringUtils.SafeToString(this.connection.getCryptoData().get("logonkey"));
                String strDecData = createDecryptBody(val_ck, msgobj.getString("block"));

                if (!TextUtils.isEmpty(strDecData)) {
                    json = new JSONObject(strDecData);
                    // getString throws JSONException when the decrypted object has no "data" key.
                    sdstring = json.getString("data");
                } else {
                    // An empty decryption result keeps the still-encrypted data object as the
                    // reply.
                    json = msgobj;
                }
            } else {
                json = msgobj;
            }
        }

        // Reached with an empty sdstring when there is no data object, the id does not match, the
        // decryption is empty or "data" is empty; the stored object is then not checked for
        // "error".
        if (TextUtils.isEmpty(sdstring)) {
            this.jsonObject = json;
            return;
        }

        // From here the decrypted text gets the same prefix skipping, array wrapping and "d"
        // unwrapping as a plain reply.
        int iIni = 0;

        while (iIni < sdstring.length() && !('{' == sdstring.charAt(iIni) || '[' == sdstring.charAt(iIni))) {
            iIni += 1;
        }

        if (iIni >= sdstring.length()) {
            JSONObject retObj = new JSONObject();
            retObj.put("result", sdstring);
            this.jsonObject = retObj;
            return;
        } else if (iIni > 0) {
            sdstring = sdstring.substring(iIni);
        }

        if (sdstring.startsWith("[")) {
            JSONObject ret = new JSONObject();
            ret.put("##ROWS##", new JSONArray(sdstring));
            this.jsonObject = ret;
        } else {
            json = new JSONObject(sdstring);
            this.jsonObject = json;

            if (json.has("error")) {
                throw new SQLException(json.getString("error"));
            } else if (json.has(WCF_DATASERVICE_TAG)
                    && json.length() == 1) {
                // Caso especial.
                // Si la respuesta solo contiene el tag "d", es el tag de
                // respuesta a una query de dataservice WCF
                // y contendra el array de filas que es lo que esperamos
                // normalmente del servidor
                json.put("##ROWS##", json.get(WCF_DATASERVICE_TAG));
                json.remove(WCF_DATASERVICE_TAG);
            }
        }
    }

    /**
     * Builds a QueryMessage from the app name, session, auth token, device id and body, encrypts
     * its JSON with the logonkey, and posts the wrapper to base URL + "/" + action + "/". Unlike
     * the broker path, any reply that is not a matching encrypted block leaves jsonObject null.
     */
    private void getSecureJsonObject(String postData) throws Exception {
        String sdstring;

        // Without an auth token nothing is sent, and jsonObject is set to null.
        if (TextUtils.isEmpty(this.connection.getAuthToken())) {
            this.jsonObject = null;
            return;
        }

        QueryMessage aMessage = new QueryMessage(this.connection.getAppName(), this.connection.getSessionId(), this.connection.getAuthToken(), Utils.getDeviceId(this.connection.getContext()), postData);

        WrapperMessage wMessage;
        // Both branches encrypt the same way; they differ only in whether the wrapper carries the
        // broker's mapping and destination.
        if (this.connection.useRemoteBroker()) {
            // Enc-Dec
            String val_ck = StringUtils.SafeToString(this.connection.getCryptoData().get("logonkey"));
            String sData = createEncryptBody(val_ck, aMessage.toJsonObject().toString());

            wMessage = new WrapperMessage(this.connection.getSessionId(), this.connection.getRemoteMapped(), this.connection.getRemoteDest(), sData);
        } else {
            // Enc-Dec
            String val_ck = StringUtils.SafeToString(this.connection.getCryptoData().get("logonkey"));
            String sData = createEncryptBody(val_ck, aMessage.toJsonObject().toString());

            wMessage = new WrapperMessage(this.connection.getSessionId(), sData);
        }

        ByteArrayBuffer aBuf = downloadData(this.connection.getUrlAddress() + "/" + this.connection.getAction() + "/", wMessage.toJsonString());

        this.connection.getHolder().remove(this);

        if (null == aBuf) {
            this.jsonObject = null;
            return;
        } else {
            sdstring = new String(aBuf.buffer()).trim();
        }

        JSONObject json = new JSONObject(sdstring);

        JSONObject msgobj = JsonUtils.SafeGetJsonObject(json, "data", null);

        // All four conditions must hold; if any one fails, sdstring is null and the method ends
        // with a null jsonObject.
        if (null != msgobj && msgobj.has("id") && msgobj.getString("id").equals(wMessage.getID()) && msgobj.has("block")) {
            // Enc-Dec
            String val_ck = StringUtils.SafeToString(this.connection.getCryptoData().get("logonkey"));
            String strDecData = createDecryptBody(val_ck, msgobj.getString("block"));

            if (!TextUtils.isEmpty(strDecData)) {
                json = new JSONObject(strDecData);
                sdstring = json.getString("data");
            } else {
                sdstring = null;
            }
        } else {
            sdstring = null;
        }

        // Here an empty or missing payload gives null, not the unwrapped reply as on the broker
        // path.
        if (TextUtils.isEmpty(sdstring)) {
            this.jsonObject = null;
            return;
        }

        int iIni = 0;

        while (iIni < sdstring.length() && !('{' == sdstring.charAt(iIni) || '[' == sdstring.charAt(iIni))) {
            iIni += 1;
        }

        if (iIni >= sdstring.length()) {
            JSONObject retObj = new JSONObject();
            retObj.put("result", sdstring);
            this.jsonObject = retObj;
            return;
        } else if (iIni > 0) {
            sdstring = sdstring.substring(iIni);
        }

        if (sdstring.startsWith("[")) {
            JSONObject ret = new JSONObject();
            ret.put("##ROWS##", new JSONArray(sdstring));
            this.jsonObject = ret;
        } else {
            json = new JSONObject(sdstring);
            this.jsonObject = json;

            if (json.has("error")) {
                throw new SQLException(json.getString("error"));
            } else if (json.has(WCF_DATASERVICE_TAG)
                    && json.length() == 1) {
                // Caso especial.
                // Si la respuesta solo contiene el tag "d", es el tag de
                // respuesta a una query de dataservice WCF
                // y contendra el array de filas que es lo que esperamos
                // normalmente del servidor
                json.put("##ROWS##", json.get(WCF_DATASERVICE_TAG));
                json.remove(WCF_DATASERVICE_TAG);
            }
        }
    }

    /**
     * Turns a WHERE clause into '&'-joined key=value pairs without URL-encoding the values. For
     * example, "(ID=5) AND (NAME='x')" becomes "ID=5;NAME='x'" after replaceSqlOperators, then
     * "ID=5&NAME=x". Pieces with no '=' are dropped.
     */
    private static String createUrlQueryParameters(String strWhere) {
        if (TextUtils.isEmpty(strWhere)) {
            return "";
        }

        String strTmp = replaceSqlOperators(strWhere);
        String[] A = strTmp.split(";");
        StringBuilder retSb = new StringBuilder();
        String sTmp2;

        for (String value : A) {
            int iPos = value.indexOf('=');
            if (iPos >= 0) {
                // The split is at the first '=', so only the value part is trimmed and stripped of
                // quotes.
                sTmp2 = value.substring(0, iPos) + '=' + processValueForUrl(value.substring(iPos + 1));
                retSb.append(sTmp2);
                retSb.append('&');
            }
        }

        String sResTmp = retSb.toString();

        // Drops the trailing '&'; when no piece had an '=', the result is "".
        if (sResTmp.endsWith("&")) {
            sResTmp = sResTmp.substring(0, sResTmp.length() - 1);
        }

        return sResTmp;
    }

    /**
     * Trims, then strips one pair of surrounding single quotes, so " 'abc' " gives "abc". A lone
     * "'" is kept because of the length check, and empty input is returned unchanged.
     */
    private static String processValueForUrl(String sValue) {
        if (TextUtils.isEmpty(sValue))
            return sValue;
        sValue = sValue.trim();
        if (sValue.length() >= 2 && sValue.startsWith("'") && sValue.endsWith("'"))
            sValue = sValue.substring(1, sValue.length() - 1);
        return sValue;
    }

    /**
     * Parentheses go first so that the connectors between groups end up with spaces on both sides.
     * Connectors only split when surrounded by spaces, in any letter case: "A=1 and B=2" splits,
     * but "A=1ANDB=2" does not. Comparison signs turn into '=' so those conditions survive as
     * pairs too.
     */
    private static String replaceSqlOperators(String sInfo) {
        if (TextUtils.isEmpty(sInfo)) {
            return "";
        }

        String strTmp = replaceAllCaseInsensitive(sInfo, "(", "");
        strTmp = replaceAllCaseInsensitive(strTmp, ")", "");
        strTmp = replaceAllCaseInsensitive(strTmp, " AND ", ";");
        strTmp = replaceAllCaseInsensitive(strTmp, " OR ", ";");
        strTmp = replaceAllCaseInsensitive(strTmp, ">", "=");
        strTmp = replaceAllCaseInsensitive(strTmp, "<", "=");

        return strTmp;
    }

    /**
     * Finds matches in a lowercased copy and applies each splice to both strings at the same
     * index, which keeps the two aligned. The search restarts at index 0 after each splice, so the
     * replacement must not contain the search text, or the loop never ends. Empty or null source
     * gives "".
     */
    private static String replaceAllCaseInsensitive(String sSource, String sSearch, String sReplacement) {
        if (TextUtils.isEmpty(sSource)) {
            return "";
        }
        if (TextUtils.isEmpty(sSearch)) {
            throw new IllegalArgumentException("Search argument cannot be empty");
        }
        if (sReplacement == null) {
            throw new IllegalArgumentException("Replacement argument cannot be null");
        }
        // Se busca sobre una copia en minusculas y se reemplaza en ambas a la vez
        String sLowerSource = sSource.toLowerCase();
        String sLowerSearch = sSearch.toLowerCase();
        while (true) {
            int iPos = sLowerSource.indexOf(sLowerSearch);
            if (iPos < 0) {
                return sSource;
            }
            sSource = sSource.substring(0, iPos) + sReplacement + sSource.substring(sSearch.length() + iPos);
            sLowerSource = sLowerSource.substring(0, iPos) + sReplacement + sLowerSource.substring(iPos + sSearch.length());
        }
    }

    /**
     * Builds '/'-separated path segments from the values only, dropping the field names. For
     * example, "(ID=5) AND (NAME='x y')" gives "5/x+y". A value is emitted when a space or
     * parenthesis outside quotes follows it or the text ends, and quote characters are never copied.
     */
    private static String createGetUrlQueryParameters(String strWhere) {
        if (TextUtils.isEmpty(strWhere)) {
            return "";
        }

        StringBuilder stmt = new StringBuilder();
        StringBuffer field = new StringBuffer();
        String op = "";
        // Toggled by every single quote. Inside quotes, spaces, '=' and parentheses are ordinary
        // characters of the current token.
        boolean inQuote = false;

        if (TextUtils.isEmpty(strWhere)) {

            return stmt.toString();
        }
        int i = 0;
        while (i < strWhere.length()) {
            char c = strWhere.charAt(i);
            switch (c) {
                case ' ':
                    if (inQuote) {
                        field.append(c);
                    } else { // Fin del texto detectado
                        // AND and OR tokens clear op, so a connector is never emitted as a value.
                        if ("AND".equalsIgnoreCase(field.toString())
                                || "OR".equalsIgnoreCase(field.toString())) {
                            field = new StringBuffer();
                            op = "";

                            break;
                        }

                        String value = field.toString();
                        field = new StringBuffer(); // empezar uno nuevo
                        // A value is written only when an '=' came before it. With spaces around
                        // the sign, as in "ID = 5", the '=' sets op to the empty token, so 5 is
                        // never emitted.
                        if (!"".equals(op)) {
                            if (op.indexOf('.') != -1) {
                                op = op.substring(op.indexOf('.') + 1);
                            }
                            op.replace('>', ' ');
                            op.replace('<', ' ');
                            if (stmt.length() > 0) {
                                stmt.append("/");
                            } // Meter delimitador /
                            // The one-argument URLEncoder.encode uses the platform default
                            // charset.
                            stmt.append(URLEncoder.encode(value)); // Y el valor
                        }
                        op = "";
                    }
                    break;
                case '\'':
                    inQuote = !inQuote;
                    break;
                // Outside quotes, '=' closes the field name, which is kept in op (for example
                // "T.ID"), and starts collecting the value.
                case '=':
                    if (inQuote) {
                        field.append(c);
                    } else {
                        op = field.toString();
                        field = new StringBuffer(); // empezar uno nuevo
                    }
                    break;
                // Outside quotes, a parenthesis flushes a pending value just like a space, so
                // "(ID=5)" emits 5 at the ')'.
                case '(':
                case ')':
                    if (!inQuote) {
                        if (!"".equals(op)) {
                            String value = field.toString();
                            field = new StringBuffer(); // empezar uno nuevo
                            if (op.indexOf('.') != -1) {
                                op = op.substring(op.indexOf('.') + 1);
                            }
                            op.replace('>', ' ');
                            op.replace('<', ' ');
                            if (stmt.length() > 0) {
                                stmt.append("/");
                            } // Meter delimitador /
                            stmt.append(URLEncoder.encode(value)); // Y el valor
                        }
                        op = "";
                    } else {
                        field.append(c);
                    }
                    break;
                default:
                    field.append(c);
                    break;
            }
            i++;
        }

        // Flushes the last value when the text ends without a delimiter, so "ID=5" gives "5".
        if (!"".equals(op)) {
            if (stmt.length() > 0) {
                stmt.append("/");
            } // Meter delimitador /
            stmt.append(URLEncoder.encode(field.toString())); // Y el valor
        }

        return stmt.toString();
    }

    /**
     * The encoding is chosen in this order. With the connection flag, the body is key=value pairs.
     * If SQL queries are disabled, it is the WHERE text, or the table name when there is no WHERE.
     * For GET, it is path segments. Otherwise it is the full regenerated SQL.
     */
    public ResultSet executeQuery(SqlParser stmt, int flags) throws Exception {
        if (null == stmt) {
            return null;
        }

        // FLAG_XONEJSONODATA on the connection sends the WHERE clause as URL parameters instead of
        // SQL.
        if ((this.connection.getFlags() & JSONConnection.FLAG_XONEJSONODATA) > 0) {
            String postData = stmt.GetWhereSentence();

            postData = createUrlQueryParameters(postData);

            getJsonObject(this.connection.getUrlAddress(), postData);
            return new JSONResultSet(this, jsonObject, this.connection.getFlags());
        } else {
            if (connection.isSqlQueryDisabled()) {
                // En este modo se envia solo la clausula WHERE (o el nombre de la tabla) en lugar de la SQL completa
                String postData = "";

                // A failure in GetWhereSentence is printed and treated as no WHERE clause, so the
                // table name is sent instead.
                try {
                    String sTmp = stmt.GetWhereSentence();
                    if (!TextUtils.isEmpty(sTmp)) {
                        postData = sTmp.trim();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The six-character "where " prefix is dropped in any letter case, so "WHERE ID=5"
                // is sent as "ID=5".
                if (postData.toLowerCase().startsWith("where ")) {
                    postData = postData.substring(6).trim();
                } else if (TextUtils.isEmpty(postData))
                {
                    postData = stmt.getTableFrom().getTableName();
                }
                // With URL encoding enabled, the WHERE text is sent as pairs as on the flag path;
                // a table name without '=' becomes "".
                if ( connection.isPostUrlEncode() ) {
                    postData = createUrlQueryParameters(postData);
                }

                getJsonObject(this.connection.getUrlAddress(), postData);
                return new JSONResultSet(this, jsonObject, this.connection.getFlags());
            } else if ("GET".equals(this.connection.getMethod())) {
                String postData = "";

                try {
                    String sTmp = stmt.GetWhereSentence();
                    if (!TextUtils.isEmpty(sTmp)) {
                        postData = sTmp.trim();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Only the prefix is dropped here; createGetUrlQueryParameters then keeps just the
                // values.
                if (postData.toLowerCase().startsWith("where ")) {
                    postData = postData.substring(6).trim();
                }

                postData = createGetUrlQueryParameters(postData);

                getJsonObject(this.connection.getUrlAddress(), postData);

                return new JSONResultSet(this, jsonObject, this.connection.getFlags());
            } else {
                // This branch falls through to the shared return below.
                final String strSql = stmt.RegenerateSql();
                getJsonObject(this.connection.getUrlAddress(), strSql);
            }
        }

        return new JSONResultSet(this, jsonObject, this.connection.getFlags());
    }

    /**
     * The object is serialized by JSONSerializer and posted as the body on whatever security path
     * getJsonObject picks.
     */
    public ResultSet executeQuery(IXoneObject dto, int flags) throws Exception {
        if (null == dto) {
            return null;
        }
        getJsonObject(this.connection.getUrlAddress(), JSONSerializer.getObjecttoString(dto));
        return new JSONResultSet(this, jsonObject, this.connection.getFlags());
    }

    public void beginTrans() {
        // Anything queued before the transaction starts is discarded.
        clearSqlList();

        bStartTransaction = true;

    }

    public void rollback() {
        // Queued statements are dropped without a request.
        clearSqlList();
        bStartTransaction = false;
    }

    public Object commit() throws Exception {
        // The flag is cleared first, so the transaction is closed even if sending fails.
        bStartTransaction = false;

        // An empty queue returns 0 without contacting the server.
        if (0 == lstSqls.size())
            return 0;

        int iRet = executeSqlsList(this.connection.getUrlAddress(), lstSqls);
        clearSqlList();

        return iRet;
    }

    private void clearSqlList() {
        Utils.clearListSafely(lstSqls);
    }

    /**
     * Security level 1 sends either the LoginCall header or Basic credentials built from
     * "user:pass". Level 2 can send LoginCall and a Bearer token, each on its own. Other levels
     * send no auth headers, and the EndPoint header is added at any level when it is set.
     */
    private ArrayList<Pair<String, String>> getHeaders() {

        ArrayList<Pair<String, String>> slockheaders = new ArrayList<Pair<String, String>>();

        if (connection.getSecurityLevel() == 1) {
            if (connection.isLoginCall()) {
                slockheaders.add(new Pair<String, String>("LoginCall", "true"));
            } else {
                // The credentials are turned into bytes with the platform default charset before
                // Base64.
                String val = Base64.encodeBytes((connection.getUserName() + ":" + connection.getUserPass()).getBytes());
                slockheaders.add(new Pair<String, String>("Authorization", "Basic " + val));
            }
        } else if (connection.getSecurityLevel() == 2) {
            if (connection.isLoginCall()) {
                slockheaders.add(new Pair<String, String>("LoginCall", "true"));
            }
            if (connection.isJWTCall()) {
                String val = connection.getToken();
                slockheaders.add(new Pair<String, String>("Authorization", "Bearer " + val));
            }
        }

        if (!TextUtils.isEmpty(connection.getEndPoint())) {
            slockheaders.add(new Pair<String, String>("EndPoint", connection.getEndPoint()));
        }

        return slockheaders;

    }

    private ByteArrayBuffer downloadData(String uri, String postData) throws Exception {
        // The thread gets the HTTP method, body, headers, certificate pinning settings and content
        // type from the connection.
        JsonDownloadThread aThread = new JsonDownloadThread(uri, this.connection.getMethod(), postData, getHeaders(), this.connection.isCertificatePinningEnabled(), this.connection.getLocalCertPath(), this.connection.isAllowingUnsafeCertificates(), this.connection.getContentType());
        return downloadData(aThread);
    }

    private ByteArrayBuffer downloadData(JsonDownloadThread aThread) throws Exception {
        // The timeout counts 100 ms ticks, so 30 seconds allows 300 ticks. A timeout of 0 makes
        // iMax 0, the loop never runs, and a TimeoutException follows unless the call was
        // cancelled.
        int iMax = this.connection.getTimeout() * 10; // aiTimeout en seg.
        aThread.start();
        int iTick = 0;

        while (!aThread.isFinished() && iTick < iMax && !bCancelProcess) {
            try {
                Thread.sleep(100);
                Thread.yield();
            } catch (InterruptedException e) {
                // An interrupt of the waiting thread stops the wait; the checks below then use the
                // ticks counted so far.
                break;
            }

            iTick++;
        }

        // On cancel, an unfinished download is interrupted and null is returned below.
        if (bCancelProcess && !aThread.isFinished()) {
            aThread.interrupt();
        }

        if (!bCancelProcess) {
            if (iTick >= iMax) {
                aThread.interrupt();
                // The message text comes from string resources through the connection's context.
                throw new TimeoutException(this.getString(R.string.json_timeout));
            }

            // Errors raised inside the download thread are rethrown here on the caller's thread.
            Exception e = aThread.getAndClearLastException();

            if (null != e) {
                throw e;
            }

            return aThread.getBuffer();
        }

        return null;
    }

    /**
     * The output is Base64 of a 16-byte random salt, a 16-byte random IV and the ciphertext, in
     * that order. The key comes from CryptoHelper.deriveKey with the password, the salt, 1000 and
     * 128. Fresh salt and IV on each call make repeated bodies encrypt differently, and the
     * plaintext bytes use the default charset.
     */
    private String createEncryptBody(String pass, String decData) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {
        ByteArrayOutputStream output = null;

        try {
            byte[] pbkdf2Salt = CryptoHelper.generateRandomByteArray(16);
            byte[] iv = CryptoHelper.generateRandomByteArray(16);
            SecretKeySpec pbkdf2Key = CryptoHelper.deriveKey(pass, pbkdf2Salt, 1000, 128);
            output = new ByteArrayOutputStream();
            output.write(pbkdf2Salt);
            output.write(iv);
            byte[] encodedData = CryptoHelper.encryptAesData(decData.getBytes(), pbkdf2Key, iv);
            output.write(encodedData);

            return Base64.encodeBytes(output.toByteArray());
        } finally {
            Utils.closeSafely(output);
        }
    }

    /**
     * Reverses the layout of createEncryptBody: 16 bytes of salt, 16 of IV, then the ciphertext.
     * Input that decodes to fewer than 32 bytes makes the array size negative and throws.
     */
    private String createDecryptBody(String pass, String b64encdata) throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {

        // ***** Decriptacion de la respuesta
        byte[] buff_encData = Base64.decode(b64encdata);
        ByteArrayInputStream bInput = new ByteArrayInputStream(buff_encData);
        byte[] pbkdf2Salt = new byte[16];
        bInput.read(pbkdf2Salt);
        byte[] iv = new byte[16];
        bInput.read(iv);
        byte[] buff_data = new byte[buff_encData.length - 32];
        bInput.read(buff_data);
        SecretKeySpec pbkdf2Key = CryptoHelper.deriveKey(pass, pbkdf2Salt, 1000, 128);
        byte[] decData = CryptoHelper.decryptAesData(buff_data, pbkdf2Key, iv);
        return new String(decData);
    }

    /**
     * Uses a raw AES key with no salt, so the layout is just a 16-byte IV followed by the
     * ciphertext. getTokenFromAuth uses this overload with the LoginMessage's key.
     */
    private String createDecryptBody(byte[] pass, String b64encdata) throws IOException,
            NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException,
            IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {

        // ***** Decriptacion de la respuesta
        byte[] buff_encData = Base64.decode(b64encdata);
        ByteArrayInputStream bInput = new ByteArrayInputStream(buff_encData);
        byte[] iv = new byte[16];
        bInput.read(iv);
        byte[] buff_data = new byte[buff_encData.length - 16];
        bInput.read(buff_data);
        SecretKeySpec secKeySpec = new SecretKeySpec(pass, "AES");
        byte[] decData = CryptoHelper.decryptAesData(buff_data, secKeySpec, iv);
        return new String(decData);
    }

    /**
     * Encrypts the login message with the logonkey. With the broker, the wrapper carries an empty
     * session. The reply block is decrypted with the key held by the LoginMessage, not with the
     * logonkey. A decrypted object with "token" is returned with that key added as "ck"; every
     * other outcome ends in a SecurityException, and jsonObject is not touched.
     */
    public JSONObject getTokenFromAuth(String uiuser, String uipass) throws Exception {

        LoginMessage aMessage = new LoginMessage(connection.getAppName(), connection.getSessionId(), Utils.getDeviceId(connection.getContext()), uiuser, uipass);
        String sData;
        WrapperMessage wMessage;
        String errorRespString;

        // Enc-Dec
        String val_ck = StringUtils.SafeToString(this.connection.getCryptoData().get("logonkey"));
        sData = createEncryptBody(val_ck, aMessage.toJsonString());
        if (this.connection.useRemoteBroker()) {
            // Enc-Dec
            wMessage = new WrapperMessage("", this.connection.getRemoteMapped(),
                    this.connection.getRemoteDest(), sData);
        } else {
            wMessage = new WrapperMessage(sData);
        }

        ByteArrayBuffer aBuf = downloadData(this.connection.getUrlAddress() + "/" + this.connection.getAuthAction() + "/", wMessage.toJsonString());

        errorRespString = "Cannot get security auth token!";

        if (null == aBuf) {
            throw new SecurityException(errorRespString);
        }

        String sdstring = new String(aBuf.buffer()).trim();

        JSONObject json = new JSONObject(sdstring);

        // A reply that explicitly reports result false is rejected with the server's "err" text,
        // or with the generic message when that text is empty.
        if (json.has("result") && !JsonUtils.SafeGetBoolean(json, "result", false)) {
            errorRespString = json.getString("err");
            if (TextUtils.isEmpty(errorRespString)) {
                errorRespString = "Cannot get security auth token!";
            }

            throw new SecurityException(errorRespString);
        }

        JSONObject msgobj = JsonUtils.SafeGetJsonObject(json, "data", null);

        if (null != msgobj) {
            if (msgobj.has("id") && msgobj.getString("id").equals(wMessage.getID()) && msgobj.has("block")) {
                // Enc-Dec
                String strDecData = createDecryptBody(aMessage.getCK(),
                        msgobj.getString("block"));
                json = new JSONObject(strDecData);

                // A decrypted object without "token" falls through to the error handling below.
                if (json.has("token")) {
                    // Se devuelve la clave y el objeto conteniendo el token
                    json.put("ck", Base64.encodeBytes(aMessage.getCK()));
                    return json;
                }

            } else {
                // An unencrypted data object is checked for "err" below.
                json = msgobj;
            }
        }

        // Without an "err" entry, the generic message set earlier is thrown.
        if (json.has("err")) {
            errorRespString = JsonUtils.SafeGetString(json, "err", null);
            if (!TextUtils.isEmpty(errorRespString)) {
                errorRespString = "Cannot get security auth token. Error returned: " + errorRespString;
            } else {
                errorRespString = "Cannot get security auth token!";
            }
        }

        throw new SecurityException(errorRespString);
    }

    private String getString(int aiId) {
        // Resolves the resource id through the connection's Android Context.
        return connection.getContext().getString(aiId);
    }

    @Override
    public int executeUpdate(String sql) {
        return 0;
    }

}
