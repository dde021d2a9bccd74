/*
 * Turns an SQL query into feed request parameters and returns a filled CGSRSSResultSet.
 * executeQuery takes the WHERE clause from SqlParser and scans it character by character into
 * "column=value" pairs joined by "&". It then passes them, together with the connection's address
 * and cache settings, to setData. Non-query calls return fixed values, and close closes the shared
 * connection.
 */
package com.jaltemex.db.impl.rss;

import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;

import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CGSRSSStatement implements Statement {

    private final CGSRSSConnection connection;

    public CGSRSSStatement(final CGSRSSConnection createConnection) {
        connection = createConnection;
    }

    /**
     * The connection is shared, not owned by one statement, so closing a statement closes that
     * connection for every statement built from it.
     */
    public void close() {
        connection.close();
    }

    public int cancelProcess(int i) {
        return 0;
    }

    public Object execute(String s) {
        return true;
    }

    /**
     * The parsed statement is turned back into SQL text and handled like any other execute call.
     */
    public Object execute(SqlParser p) {
        return execute(p.RegenerateSql());
    }

    public Object executeInsert(String s) {
        return execute(s);
    }

    public int executeUpdate(String sql) {
        return 0;
    }

    /**
     * Only the WHERE clause is used. Table, columns and ordering are ignored, and the whole feed
     * is loaded synchronously before returning.
     */
    public ResultSet executeQuery(String sql, int pageSize)
            throws IOException, SAXException, ParserConfigurationException {
        final StringBuilder sbWhere = new StringBuilder();
        final SqlParser p = new SqlParser("ROWID");
        p.ParseSqlString(sql);
        final String where = p.GetWhereSentence();
        StringBuffer buffer = new StringBuffer();
        if (!TextUtils.isEmpty(where)) {
            String sColumn = "";
            boolean inString = false;
            // Outside quotes, "=" ends a column name. A space or parenthesis ends a value and
            // emits a pair if a column is pending. AND and OR are discarded, and quotes only
            // switch string mode. For example, "T.NAME='a b' AND CAT=x)" gives "NAME=a+b&CAT=x".
            for (int i = 0; i < where.length(); i++) {
                final char c = where.charAt(i);
                switch (c) {
                    case '=':
                        if (!inString) {
                            sColumn = buffer.toString();
                            buffer = new StringBuffer();
                        } else {
                            buffer.append(c);
                        }
                        break;
                    case ' ':
                        if (!inString) {
                            if ("AND".equalsIgnoreCase(buffer.toString())
                                    || "OR".equalsIgnoreCase(buffer.toString())) {
                                buffer = new StringBuffer();
                            } else {
                                final String sValue = buffer.toString();
                                buffer = new StringBuffer();
                                if (!"".equals(sColumn)) {
                                    // A table prefix is removed, so "T.NAME" becomes "NAME".
                                    if (sColumn.indexOf('.') != -1) {
                                        sColumn = sColumn.substring(sColumn
                                                .indexOf('.') + 1);
                                    }
                                    // The comparison marks left in the column are turned into
                                    // spaces and then trimmed, so "PRICE>=5 " becomes the
                                    // parameter "PRICE=5".
                                    sColumn = sColumn.replace('>', ' ').replace(
                                            '<', ' ');
                                    if (sbWhere.length() > 0) {
                                        sbWhere.append("&");
                                    }
                                    sbWhere.append(URLEncoder.encode(sColumn
                                            .trim()));
                                    sbWhere.append("=");
                                    sbWhere.append(URLEncoder.encode(sValue));
                                }
                            }
                            sColumn = "";
                        } else {
                            buffer.append(c);
                        }
                        break;
                    case '\'':
                        inString = !inString;
                        break;
                    case '(':
                    case ')':
                        // Inside quotes, parentheses fall through to the default branch and stay
                        // in the value. Outside quotes with no pending column, they are simply
                        // dropped.
                        if (!inString) {
                            if ("".equals(sColumn)) {
                                break;
                            }

                            final String sValue = buffer.toString();
                            buffer = new StringBuffer();
                            if (sColumn.indexOf('.') != -1) {
                                sColumn = sColumn.substring(sColumn.indexOf('.') + 1);
                            }
                            sColumn = sColumn.replace('>', ' ');
                            sColumn = sColumn.replace('<', ' ');
                            if (sbWhere.length() > 0) {
                                sbWhere.append("&");
                            }
                            sbWhere.append(URLEncoder.encode(sColumn.trim()));
                            sbWhere.append("=");
                            sbWhere.append(URLEncoder.encode(sValue));
                            sColumn = "";
                            break;
                        }
                    default:
                        buffer.append(c);
                        break;
                }
            }
        }

        final CGSRSSResultSet tmpResultSet = new CGSRSSResultSet();
        tmpResultSet.setData(connection.getAppName(), connection.getExecutionPath(), connection.getUrlAddress(),
                sbWhere.toString(), connection.getUseCache(), connection.getCacheTimeout());
        return tmpResultSet;
    }
}
