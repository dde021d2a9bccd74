/*
 * Implements Statement on top of SOAConnection, where reads become remote downloads: executeQuery
 * parses the SQL, takes the table name and simple field/value pairs from the WHERE clause, asks
 * the connection for data and wraps the reply in an SOAResultSet. Write calls only record SQL text
 * in lstSqls; inside a transaction opened by beginTrans the text is kept until commit or rollback
 * clears it, and outside one it is cleared at once. None of these write paths sends SQL to the
 * connection.
 */
package com.pelvera.db.soa;

import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class SOAStatement implements Statement {
	/**
	 * Set by beginTrans and cleared by commit and rollback; it decides whether execute keeps the
	 * query.
	 */
	private boolean bStartTrans;
	private final ArrayList<String> lstSqls;
    private final SOAConnection connection;

    public SOAStatement(SOAConnection connection) {
        this.connection = connection;
        this.lstSqls =  new ArrayList<>();
    }

    @Override
    public void close() {
        // Closing a statement closes the connection it was built with.
        connection.close();
    }

    @Override
    public int cancelProcess(int nTimeout) {
        return 0;
    }

    @Override
    public Object execute(String query) {
        // Inside a transaction the result is Boolean true; outside one the query is added and
        // cleared at once and Integer 0 is returned, so callers get results of different types.
        if(bStartTrans) {
            lstSqls.add(query);
            return true;
        } else {
            lstSqls.add(query);
            cleanAllData();
        }
        return 0;
    }

    @Override
    public int executeUpdate(String query) {
        return 0;
    }

    @Override
    public Object execute(SqlParser sqlQuery) {
        if(sqlQuery == null) return null;
        return execute(sqlQuery.RegenerateSql());
    }

    @Override
    public ResultSet executeQuery(String query, int flags) throws Exception {
        SqlParser sqlParser;
        if (TextUtils.isEmpty(query))
            return null;

        sqlParser = new SqlParser("ROWID");
        sqlParser.ParseSqlString(query);
        return executeQuery(sqlParser);
    }

    @Override
    public Object executeInsert(String query) {
        return execute(query);
    }


    /**
     * Splits a WHERE clause into field/value pairs. "t.NAME='abc' AND ID=5" gives (NAME, abc) and
     * (ID, 5): '=' closes the field name, quotes only toggle quoting, a space or parenthesis
     * closes the value, AND/OR words are dropped, and a table prefix before '.' is cut off. Values
     * stay strings and operators other than '=' are not kept.
     */
    private static ArrayList<Pair<String,Object>> getWhereList(String strWhere){
        StringBuffer bufWord = new StringBuffer();
        boolean bQuote = false;
        String strFieldName = "";
        ArrayList<Pair<String,Object>> lstOwner = new ArrayList<>();
        char tmpChar;
        int i = 0;

        if (!TextUtils.isEmpty(strWhere)) {
            for (; i < strWhere.length(); i++) {
                tmpChar = strWhere.charAt(i);
                switch (tmpChar) {
                    case '\'':
                        bQuote = !bQuote;
                        break;
                    // A parenthesis closes a pending pair; only here are '<' and '>' replaced by
                    // spaces, so "(N>=3)" gives field "N " with a trailing space and value "3".
                    case '(':
                    case ')':
                        if (bQuote) {
                            bufWord.append(tmpChar);
                        }
                        else {
                            if (!"".equals(strFieldName)) {
                                String strValue = bufWord.toString();
                                bufWord = new StringBuffer();
                                int nIndex = strFieldName.indexOf('.');
                                if (nIndex != -1) {
                                    strFieldName = strFieldName.substring(strFieldName.indexOf('.') + 1);
                                }
                                //the field names in restrictions for a where are not able to have the symbols
                                //> and < for numeric comparations
                                strFieldName = strFieldName.replace('>', ' ');
                                strFieldName = strFieldName.replace('<', ' ');
                                lstOwner.add(new Pair<String,Object>(strFieldName, strValue));
                            }
                            strFieldName = "";
                        }
                        break;
                    case ' ':
                        if (bQuote) {
                            bufWord.append(tmpChar);
                        }
                        else {
                            // A connector word resets both the word and the field, so the pairs on
                            // either side are kept separately and OR is treated the same as AND.
                            if ("AND".equalsIgnoreCase(bufWord.toString()) ||
                                    "OR".equalsIgnoreCase(bufWord.toString())) {
                                bufWord = new StringBuffer();
                                strFieldName = "";
                                continue;
                            }
                            String strValue = bufWord.toString();
                            bufWord = new StringBuffer();
                            if (!"".equals(strFieldName)) {
                                int nIndex = strFieldName.indexOf('.');
                                if (nIndex != -1) {
                                    strFieldName = strFieldName.substring(strFieldName.indexOf('.') + 1);
                                }
                                lstOwner.add(new Pair<>(strFieldName, strValue));
                            }

                            strFieldName = "";
                        }
                        break;
                    case '=':
                        if (bQuote) {
                            bufWord.append(tmpChar);
                        }
                        else {
                            strFieldName = bufWord.toString();
                            bufWord = new StringBuffer();
                        }
                        break;
                    default:
                        bufWord.append(tmpChar);
                        break;


                }
            }
            // Keeps the final pair when the clause ends without a space or parenthesis; indexOf
            // returns -1 when there is no dot, so the whole name is kept.
            if (!TextUtils.isEmpty(strFieldName)) {
                lstOwner.add(new Pair<>(strFieldName.substring(strFieldName.indexOf('.') + 1), bufWord.toString()));
            }
        }
        return lstOwner;
    }

    public ResultSet executeQuery(SqlParser sqlQuery) throws Exception {
        String strTable;
        ArrayList<Pair<String, Object>> lstWhere;
        if(sqlQuery == null) return null;

        // Only the FROM table and the WHERE pairs reach the connection; any selected columns,
        // ordering and the rest of the parsed query are not sent.
        strTable = sqlQuery.getTableFrom().getTableName();
        lstWhere = getWhereList(sqlQuery.GetWhereSentence());
        Object objData = connection.downloadData(strTable, lstWhere);

        return new SOAResultSet(this, objData, connection.getFlags());
    }

    public ResultSet executeQuery(IXoneObject xoneObject) throws Exception {
        if(xoneObject == null) return null;

        // A null SoapObject from a failed serialization is passed on to downloadData unchanged.
        SoapObject sobj = SOASerializer.getSoapObject(xoneObject, connection.getSoaNamespace());
        Object objData = connection.downloadData(sobj);

        return new SOAResultSet(this, objData, connection.getFlags());
    }

    public void beginTrans() {
        cleanAllData();
        this.bStartTrans = true;
    }

    public void rollback() {
        cleanAllData();
        this.bStartTrans = false;
    }

    /**
     * Both paths clear the flag and the recorded SQL and return 0; nothing is sent on commit.
     */
    public int commit(){
		this.bStartTrans = false;
		if(this.lstSqls.size() == 0)
			return 0;
		cleanAllData();
		return 0;
    }

    /**
     * Clearing a list does not normally throw, so the catch only prints whatever might be raised.
     */
    private void cleanAllData(){
    	try{
    	this.lstSqls.clear();	
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
}
