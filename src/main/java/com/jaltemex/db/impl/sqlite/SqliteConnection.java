/*
 * Adapts an Android SQLiteDatabase to the commons Connection interface and shares one open handle
 * among callers by reference count. Each open() raises the count, and the close() that brings it
 * to zero checkpoints the write-ahead log and closes the database, while dispose() closes it
 * regardless. SqliteStatement and SqliteResultSet reach the handle through getDatabase().
 * Transactions run as beginTrans() followed by commit() or rollback(), and the row id and row
 * count of the last write are kept per thread.
 */
package com.jaltemex.db.impl.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.jaltemex.db.XOneDatabaseErrorHandler;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IDisposable;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SqliteConnection implements Connection, IDisposable {
     private final File fDatabase;
     private SQLiteDatabase database;
     /**
      * Number of open() calls not yet matched by close(); it is atomic because
      * incrementOpenInstanceCount is not synchronized.
      */
     private final AtomicInteger m_nOpenInstances;
     /**
      * Per-thread results of the last write, -1 when unknown. The constructor's set(-1L) reaches
      * only the constructing thread, so other threads start with null, which the getters turn into
      * -1.
      */
     private final ThreadLocal<Long> m_nLastInsertedRowId;
     private final ThreadLocal<Long> m_nLastRecordAffected;

     public SqliteConnection(File _fDatabase) {
          fDatabase = _fDatabase;
          m_nOpenInstances = new AtomicInteger(0);
          m_nLastInsertedRowId = new ThreadLocal<Long>();
          m_nLastInsertedRowId.set(-1L);
          m_nLastRecordAffected = new ThreadLocal<Long>();
          m_nLastRecordAffected.set(-1L);
     }

     @Override
     public String getDBMS() {
          return "SQLite";
     }

     /**
      * The file checks run first, so a missing or non-file path throws IllegalArgumentException
      * even when the database is already open. Opening an already live handle only adds to the
      * count and needs its own close().
      */
     public synchronized void open() {
          if (fDatabase == null)
               throw new IllegalArgumentException(
                    "Empty database file parameter");

          if (!fDatabase.exists())
               throw new IllegalArgumentException("Database file "
                    + fDatabase.getAbsolutePath() + " not found");

          if (!fDatabase.isFile())
               throw new IllegalArgumentException("Path "
                    + fDatabase.getAbsolutePath()
                    + " is not a database file");

          if (database != null && database.isOpen()) {
               incrementOpenInstanceCount();
               return;
          }

          try {
               // API 16 and up get write-ahead logging from the open flag, and API 11 to 15 enable
               // it after opening. Older versions open without it and without the custom error
               // handler.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                         database = SQLiteDatabase.openDatabase(
                              fDatabase.getAbsolutePath(), null,
                              SQLiteDatabase.OPEN_READWRITE
                              | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING
                              | SQLiteDatabase.NO_LOCALIZED_COLLATORS, new XOneDatabaseErrorHandler());
                    }else{
                         database = SQLiteDatabase.openDatabase(
                              fDatabase.getAbsolutePath(), null,
                              SQLiteDatabase.OPEN_READWRITE
                              | SQLiteDatabase.NO_LOCALIZED_COLLATORS, new XOneDatabaseErrorHandler());
                         database.enableWriteAheadLogging();
                    }
               } else {
                    database = SQLiteDatabase.openDatabase(
                         fDatabase.getAbsolutePath(), null,
                         SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
               }

               incrementOpenInstanceCount();
          } catch (Exception e) {
               // A failed open leaves no half-open handle and no count increment behind, so a
               // later open() starts fresh.
               Utils.closeSQLiteDatabaseSafely(database);
               database = null;
               throw e;
          }
     }

     public void incrementOpenInstanceCount(){
          m_nOpenInstances.incrementAndGet();
     }

     @Override
     public synchronized void close() {
          // Example: after two open() calls, the first close() drops the count to 1 and returns
          // with the database still open, and the second drops it to 0 and goes on to close it.
          if (m_nOpenInstances.decrementAndGet() > 0) {
               return;
          }

          if (database == null) {
               return;
          }

          if (!database.isOpen()) {
               return;
          }

          // Checkpoint the write-ahead log before closing
          Cursor cursor = null;
          try{
               Utils.DebugLog("XOneAndroidFramework", "Executing pragma PRAGMA wal_checkpoint before closing database.");
               cursor = database.rawQuery("PRAGMA wal_checkpoint", null);
          }finally{
               Utils.closeCursorSafely(cursor);
               Utils.DebugLog("XOneAndroidFramework", "Cursor closed.");

               Utils.closeSQLiteDatabaseSafely(database);
               Utils.DebugLog("XOneAndroidFramework", "Database closed.");
          }
     }

     @Override
     public Object commit() {
          // Marks the transaction from beginTrans() successful and ends it. endTransaction runs in
          // finally, so if marking fails the transaction still ends and SQLite rolls its changes
          // back.
          try {
               if (database != null)
                    database.setTransactionSuccessful();
          } catch (Exception e) {
               e.printStackTrace();
          } finally {
               if (database != null)
                    database.endTransaction();
          }

          return null;
     }

     @Override
     public Statement createStatement() throws SQLException {
          try{
               // Returns null rather than throwing when no open() has succeeded.
               return database == null ? null : new SqliteStatement(this);
          }catch(Exception e){
               throw SQLException.createException(e);
          }
     }

     @Override
     public Object execute(String _sql) {
          // Unlike executeUpdate, errors from execSQL are not wrapped in SQLException here. The
          // result is true on success, or null when no database is open.
          if (database == null)
               return null;

          database.execSQL(_sql);

          return true;
     }

     @Override
     public Object execute(CallParameter _oCallParameter, int _nCasePattern)
          throws Exception {
          return null;
     }

     @Override
     public Object execute(SqlParser _oSqlParser)
          throws Exception {
          return execute(_oSqlParser.RegenerateSql());
     }

     @Override
     public ResultSet executeQuery(String _sql) throws SQLException {
          // A fresh statement is made for each query, and closing the returned result set also
          // closes it. SqliteStatement.executeQuery does not use the fetch size of 100.
          return new SqliteStatement(this).executeQuery(_sql, 100);
     }

     @Override
     public ResultSet executeQuery(SqlParser _oSqlParser) throws SQLException {
          return executeQuery(_oSqlParser.RegenerateSql());
     }

     @Override
     public int executeUpdate(String _sql) throws SQLException {
          try{
               // Clears this thread's row id and row count, so both read -1 after a raw SQL write.
               // The result is 1 on success whatever number of rows changed, and 0 with no open
               // database.
               m_nLastInsertedRowId.set(-1L);
               m_nLastRecordAffected.set(-1L);

               if (database == null)
                    return 0;

               database.execSQL(_sql);
               return 1;
          }catch(Exception e){
               throw SQLException.createException(e);
          }
     }

     @Override
     public int executeUpdate(SqlParser _oSqlParser) throws SQLException {
          return executeUpdate(_oSqlParser.RegenerateSql());
     }

     @Override
     public int executeOperation(int _nConfigurationType, String _sTable, ContentValues _oContentValues, String _sWhere) throws SQLException {
          try{
               long nRecordsAffected = 0;
               m_nLastInsertedRowId.set(-1L);
               m_nLastRecordAffected.set(-1L);

               if (database == null)
                    return 0;

               // Type codes come from SqlParser.GetSqlType(): 1 inserts and records the row id,
               // while 2 deletes and 3 updates, both recording the row count. The where clause has
               // no bound arguments. Any other code changes nothing and returns 0.
               switch (_nConfigurationType) {
                    case 1: // insert
                         nRecordsAffected = database.insertOrThrow(_sTable, null, _oContentValues);
                         // For an insert, the value returned is the new row id narrowed to int,
                         // not a count.
                         m_nLastInsertedRowId.set(nRecordsAffected);
                         break;
                    case 2: // delete
                         nRecordsAffected = database.delete(_sTable, _sWhere, null);
                         m_nLastRecordAffected.set(nRecordsAffected);
                         break;
                    case 3: // update
                         nRecordsAffected = database.update(_sTable, _oContentValues, _sWhere, null);
                         m_nLastRecordAffected.set(nRecordsAffected);
                         break;
               }

               return (int)nRecordsAffected;
          }catch(Exception e){
               throw SQLException.createException(e);
          }
     }

     @Override
     public void beginTrans() {
          if (database != null){
               // From API 11 the transaction starts in immediate rather than exclusive mode, which
               // lets other connections keep reading. Older versions only offer the exclusive
               // form.
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    database.beginTransactionNonExclusive();
               }else{
                    database.beginTransaction();
               }
          }
     }

     @Override
     public void rollback() {
          // Ends the transaction without marking it successful, which makes SQLite discard its
          // changes.
          if (database != null)
               database.endTransaction();
     }

     @Override
     public boolean isClosed() {
          return (database == null) || (!database.isOpen());
     }

     public SQLiteDatabase getDatabase(){
          return database;
     }

     @Override
     public long LastInsertedRowId() {
          // Null means this thread has made no write since the connection was built, so -1 is
          // stored and returned.
          Long nLastRowId = m_nLastInsertedRowId.get();
          if(nLastRowId == null){
               m_nLastInsertedRowId.set(-1L);
               nLastRowId = -1L;
          }
          return nLastRowId;
     }

     @Override
     public long LastRowsAffected() {
          Long nLastRowsAffected = m_nLastRecordAffected.get();
          if(nLastRowsAffected == null){
               m_nLastRecordAffected.set(-1L);
               nLastRowsAffected = -1L;
          }
          return nLastRowsAffected;
     }

     @Override
     public synchronized boolean dispose() {
          // Closes the database whatever the open count and skips the checkpoint that close()
          // runs. The count is zeroed so a later open() starts from a clean tally.
          m_nOpenInstances.set(0);
          Utils.closeSQLiteDatabaseSafely(database);

          return true;
     }

     /**
      * Encryption is not supported: crypto data passed in is ignored, getCryptoData returns null
      * and cryptoSupported returns false.
      */
     @Override
     public void setCryptoData(HashMap<String, Object> _oCryptoData) {
     }

     @Override
     public HashMap<String, Object> getCryptoData() {
          return null;
     }

     @Override
     public boolean cryptoSupported() {
          return false;
     }

     @Override
     public int cancelProcesses(int _nInterfaceProcessType) {
          return 0;
     }

     @Override
     public boolean acceptsParsedSentences() {
          return true;
     }

     @Override
     public boolean acceptsEmptyQueries() {
          return false;
     }

     @Override
     public String getTokenFromAuth(String _sType, String _sValue) {
          return null;
     }

     @Override
     public boolean outerJoinsSupported() {
          return true;
     }
}
