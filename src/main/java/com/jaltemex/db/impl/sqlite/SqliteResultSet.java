/*
 * Exposes an Android Cursor through the commons ResultSet interface, reading the current row by
 * column name or by a position that counts from 1. next() and moveTo() move the cursor and keep
 * the EOF flag in step, so EOF() only means something after one of them. Getters wrap cursor
 * failures in SQLException. close() releases both the cursor and the SqliteStatement that produced
 * it.
 */
package com.jaltemex.db.impl.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Build;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.Arrays;
import java.util.Date;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class SqliteResultSet implements ResultSet {
     /**
      * Stays false until next() or moveTo() fails to move the cursor.
      */
     private boolean bEndOfFile;
     private Cursor cursor;
     private SqliteStatement sqliteStatement;

     public SqliteResultSet(Cursor _cursor, SqliteStatement _sqliteStatement)
          throws SQLException {

          if (_cursor == null){
               throw SQLException.createException("SqliteResultSet(): Empty cursor received");
          }

          cursor = _cursor;
          sqliteStatement = _sqliteStatement;
     }

     @Override
     public boolean EOF() {
          return bEndOfFile;
     }

     @Override
     public void close() {
          // The statement is released together with the cursor because
          // SqliteStatement.executeQuery hands both over, so callers have only this result set to
          // close.
          Utils.closeCursorSafely(cursor);
          Utils.closeSafely(sqliteStatement);
          cursor = null;
          sqliteStatement = null;
     }

     @Override
     public byte[] getBytes(String _sColumnName) throws SQLException {
          try{
               // getColumnIndex gives -1 for an unknown name, and that index is passed on
               // unchecked. Any exception the cursor raises comes back as SQLException, the same
               // pattern that getInt and getString(String) follow.
               return cursor.getBlob(cursor.getColumnIndex(_sColumnName));
          }catch(Exception e){
               throw SQLException.createException(e);
          }
     }

     @Override
     public int getColumnCount() throws SQLException {
          try{
               String[] asColumnNames = cursor.getColumnNames();
               return (asColumnNames == null) ? 0 : asColumnNames.length;
          }catch(Exception e){
               throw SQLException.createException(e);
          }
     }

     @Override
     public String getColumnName(int _nIndexColumn) throws SQLException {
          try{
               return cursor.getColumnName(_nIndexColumn);
          }catch(Exception e){
               throw SQLException.createException(e);
          }
     }

     @Override
     public int[] getColumnTypes() {
          // Cursor.getType exists only from API 11, so older devices get null instead of a type
          // array.
          if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
               return null;

          int nFields = cursor.getColumnCount();
          int[] anTypes = new int[nFields];
          int nType;

          // Numeric columns map to 0, everything else to 1
          for(int nIdx = 0; nIdx < nFields; nIdx++){
               // getType reports the storage class of the value in the current row. A column
               // holding SQL NULL in that row therefore maps to 1, even if other rows hold
               // numbers.
               nType = cursor.getType(nIdx);
               switch(nType){
               case Cursor.FIELD_TYPE_INTEGER:
               case Cursor.FIELD_TYPE_FLOAT:
                    anTypes[nIdx] = 0;
                    break;
               default:
                    anTypes[nIdx] = 1;
                    break;
               }
          }

          return anTypes;
     }

     @Override
     public Date getDate(String _sColumnName) throws SQLException {
          try{
               String sFieldDate = cursor.getString(cursor.getColumnIndex(_sColumnName));

               if(StringUtils.IsEmptyString(sFieldDate))
                    return null;

               int anDate[] = new int[5];
               int nLength = sFieldDate.length();

               //Inicializa el vector como si valiese 0 en todas las posiciones.
               Arrays.fill(anDate, 0);

               // A 19-character value is read as yyyy-MM-dd HH:mm:ss with the seconds dropped, and
               // a 10-character value as yyyy-MM-dd at hour and minute 0. The Date constructor
               // takes the year minus 1900 and a zero-based month, so year 2000 becomes 100 and
               // month 12 becomes 11. Any other length keeps all five fields at 0.
               switch(nLength){
               case 19:
                    anDate[0] = NumberUtils.SafeToInt(sFieldDate.substring(0, 4)) - 1900;
                    anDate[1] = NumberUtils.SafeToInt(sFieldDate.substring(5, 7)) - 1;
                    anDate[2] = NumberUtils.SafeToInt(sFieldDate.substring(8, 10));
                    anDate[3] = NumberUtils.SafeToInt(sFieldDate.substring(11, 13));
                    anDate[4] = NumberUtils.SafeToInt(sFieldDate.substring(14, 16));
                    break;
               case 10:
                    anDate[0] = NumberUtils.SafeToInt(sFieldDate.substring(0, 4)) - 1900;
                    anDate[1] = NumberUtils.SafeToInt(sFieldDate.substring(5, 7)) - 1;
                    anDate[2] = NumberUtils.SafeToInt(sFieldDate.substring(8, 10));
                    break;
               }

               return new Date(anDate[0], anDate[1], anDate[2], anDate[3], anDate[4]);
          }catch(Exception e){
               throw SQLException.createException(e);
          }
     }

     @Override
     public int getInt(String _sColumnName) throws SQLException {
          try{
               return cursor.getInt(cursor.getColumnIndex(_sColumnName));
          }catch(Exception e){
               throw SQLException.createException(e);
          }
     }

     @Override
     public String getString(int _nColumnIndex) throws SQLException {
          try{
               // Positions count from 1, and 0 is also read as the first column: 1 and 0 both read
               // cursor column 0, and 3 reads column 2.
               return cursor.getString(_nColumnIndex > 0 ? _nColumnIndex - 1 : _nColumnIndex);
          }catch(Exception e){
               throw SQLException.createException(e);
          }
     }

     @Override
     public String getString(String _sColumnName) throws SQLException {
          try{
               return cursor.getString(cursor.getColumnIndex(_sColumnName));
          }catch(Exception e){
               throw SQLException.createException(e);
          }
     }

     @Override
     public Object getValue(String _sColumnName, int _nColumnType) throws SQLException {
          try{
               int nColumnPosition = cursor
                    .getColumnIndex(_sColumnName);

               // An unknown column name and an SQL NULL both give null rather than an error.
               if (nColumnPosition < 0)
                    return null;

               if (cursor.isNull(nColumnPosition))
                    return null;

               // Blob values come back as byte arrays whatever type code is asked for, but only
               // when the cursor is an SQLiteCursor.
               if (cursor instanceof SQLiteCursor)
                    if (((SQLiteCursor) cursor).isBlob(nColumnPosition))
                         return cursor.getBlob(nColumnPosition);

               // Type codes: 0 reads a long, 2 a double, and 1 or 3 a string; any other code
               // returns null.
               switch (_nColumnType) {
                    case 0:
                         return cursor.getLong(nColumnPosition);
                    case 2:
                         return cursor.getDouble(nColumnPosition);
                    case 1:
                    case 3:
                         return cursor.getString(nColumnPosition);
                    default:
                         return null;
               }
          }catch (Exception e) {
               throw SQLException.createException(e);
          }
     }

     @Override
     public Object getValue(int _nColumnPosition, int _nColumnType) throws SQLException {
          // Uses the same 1-based positions as getString(int). There is no missing-column check,
          // so an out-of-range position reaches the cursor, and whatever it throws comes back as
          // SQLException.
          if (_nColumnPosition > 0)
               _nColumnPosition--;

          try{
               if (cursor.isNull(_nColumnPosition))
                    return null;

               if (cursor instanceof SQLiteCursor)
                    if (((SQLiteCursor) cursor).isBlob(_nColumnPosition))
                         return cursor.getBlob(_nColumnPosition);

               switch (_nColumnType) {
                    case 0:
                         return cursor.getLong(_nColumnPosition);
                    case 2:
                         return cursor.getDouble(_nColumnPosition);
                    case 1:
                    case 3:
                         return cursor.getString(_nColumnPosition);
                    default:
                         return null;
               }
          }catch (Exception e) {
               throw SQLException.createException(e);
          }
     }

     @Override
     public boolean next() throws SQLException {
          try{
               // Stores whether the move failed as the EOF flag and returns the opposite, so the
               // result is true while a row is current.
               return !(bEndOfFile = !cursor.moveToNext());
          }catch(Exception e){
               throw SQLException.createException(e);
          }
     }

     @Override
     public boolean moveTo(int _position) {
          // Moves to a zero-based absolute position. Unlike next(), a cursor failure here is not
          // wrapped in SQLException.
          return !(bEndOfFile = !cursor.moveToPosition(_position));
     }
};
