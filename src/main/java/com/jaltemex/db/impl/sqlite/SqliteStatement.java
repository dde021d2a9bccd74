/*
 * Runs SQL against the database held by its SqliteConnection. Plain executes and inserts compile a
 * SQLiteStatement for each call and close it afterwards. Parsed sentences go either through the
 * connection's typed insert, update and delete or through raw SQL. Queries return an
 * SqliteResultSet that takes ownership of this statement.
 */
package com.jaltemex.db.impl.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;

public class SqliteStatement implements Statement {
     private SQLiteStatement sqliteStatement;
     private final SqliteConnection sqliteConnection;

     public SqliteStatement(SqliteConnection _sqliteConnection) {
          sqliteConnection = _sqliteConnection;
     }

     @Override
     public void close() {
          if (sqliteStatement != null) {
               sqliteStatement.close();
               sqliteStatement = null;
          }

     }

     @Override
     public Object execute(String _sql) throws SQLException {
          try{
               // getDatabase() is null until the connection opens, and the exception that follows
               // is rethrown as SQLException like any other failure.
               SQLiteStatement statement = sqliteConnection.getDatabase().compileStatement(_sql);
               statement.execute();
               statement.close();
          }catch(Exception e){
               throw SQLException.createException(e);
          }

          return true;
     }

     @Override
     public Object execute(SqlParser _oSqlParser) throws SQLException{
          int nConfigurationType = _oSqlParser.GetSqlType();
          ContentValues oContentValues = SqlParser.convertFieldsToContentValues(_oSqlParser.GetFields());

          // When the parser yields field values, the typed operation runs with only the where
          // fields. Otherwise the regenerated SQL runs raw and reports 1 on success.
          int nAffectedRecords = oContentValues != null ?
               sqliteConnection.executeOperation(nConfigurationType, _oSqlParser.GetTableName(),
                    oContentValues, SqlParser.getWhereOnlyFields(_oSqlParser.GetWhereSentence()))
               : sqliteConnection.executeUpdate(_oSqlParser);

          // Type 1 is an insert
          if((nConfigurationType == 1) && (nAffectedRecords == 0)){
               // For an insert through executeOperation, the number checked is the new row id. A
               // raw run counts as failed only when no database is open, because that is the only
               // case in which it returns 0.
               throw SQLException.createException("Insert Error. No records Affected.");
          }

          return nAffectedRecords;
     }

     @Override
     public Object executeInsert(String _sql) throws SQLException {
          try{
               SQLiteStatement statement = sqliteConnection.getDatabase().compileStatement(_sql);
               // Returns the row id that SQLiteStatement.executeInsert reports for the inserted
               // row.
               Long nRet = statement.executeInsert();
               statement.close();
               return nRet;
          }catch(Exception e){
               throw SQLException.createException(e);
          }
     }

     @Override
     public ResultSet executeQuery(String sql, int _nFetchSize)
          throws SQLException {

          try{
               // The fetch size is ignored. The cursor and this statement are handed to the result
               // set, and its close() closes both.
               Cursor cursor = sqliteConnection.getDatabase().rawQuery(sql, null);
               return new SqliteResultSet(cursor, this);
          }catch(Exception e){
               throw SQLException.createException(e);
          }
     }

     @Override
     public int executeUpdate(String _sql) throws SQLException {
          try{
               sqliteConnection.getDatabase().execSQL(_sql);
          }catch(Exception e){
               throw SQLException.createException(e);
          }

          // Returns 1 on success whatever number of rows changed.
          return 1;
     }

     @Override
     public int cancelProcess(int _nInterfaceProcessType) {
          return 0;
     }

};
