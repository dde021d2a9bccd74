/*
 * Exposes a cursor returned by RplFilesStatement through the generic ResultSet interface. Field
 * names are used directly as cursor column names, without any translation. Every data accessor
 * except moveTo wraps failures in SQLException. next() and moveTo() position the cursor and set
 * the flag EOF() reports. close() closes both the cursor and the owning statement, which in turn
 * closes its connection.
 */
package com.pelvera.db.impl.replicafiles;

import android.database.Cursor;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.Date;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class RplFilesResultSet implements ResultSet {

    private Cursor cursor               = null;
    private boolean bEndOfFile          = false;
    private RplFilesStatement stmt        = null;

    /**
     * A null cursor is rejected here, so the other methods can assume a cursor until close().
     */
    public RplFilesResultSet(Cursor cursor, RplFilesStatement stmt) throws SQLException {
        if (cursor == null) {
            throw SQLException.createException("RplFilesResultSet(): cursor == null");
        }

        this.cursor = cursor;
        this.stmt   = stmt;
    }

    @Override
    public boolean EOF() {

        return this.bEndOfFile;
    }

    @Override
    public void close() {

        // Both references are set to null after closing, so a second call only repeats the
        // null-safe cursor close.
        Utils.closeCursorSafely(cursor);

        if (stmt!=null) {

            stmt.close();
        }

        this.cursor = null;
        this.stmt   = null;

    }

    @Override
    public byte[] getBytes(String sField) throws SQLException {
        try {
            return cursor.getBlob(cursor.getColumnIndex(sField));
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public int getColumnCount() throws SQLException {
        try {
            return cursor.getColumnNames().length;
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public String getColumnName(int nPos) throws SQLException {
        try {
            // Takes a 0-based position, unlike getString(int) and getValue(int, int), which take
            // 1-based positions.
            return cursor.getColumnName(nPos);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public Date getDate(String sField) throws SQLException {
        try {
            // A field missing from the cursor yields index -1; the cursor's resulting error is
            // rethrown as SQLException.
            String sDate = cursor.getString(cursor.getColumnIndex(sField));

            if (StringUtils.IsEmptyString(sDate)) {
                return null;
            }

            int nYear = 0;
            int nMonth = 0;
            int nDay = 0;
            int nHour = 0;
            int nMins = 0;
            int nSize = sDate.length();

            // Date expects years since 1900 and zero-based months
            if (nSize == 10) {
                // Length 10 is read as yyyy-MM-dd; length 19 also reads hour and minutes at
                // offsets 11 and 14, and seconds are ignored. For example, year 2000 is passed as
                // 100 and month 01 as 0.
                nYear = NumberUtils.SafeToInt(sDate.substring(0, 4)) - 1900;
                nMonth = NumberUtils.SafeToInt(sDate.substring(5, 7)) - 1;
                nDay = NumberUtils.SafeToInt(sDate.substring(8, 10));
            } else if (nSize == 19) {
                nYear = NumberUtils.SafeToInt(sDate.substring(0, 4)) - 1900;
                nMonth = NumberUtils.SafeToInt(sDate.substring(5, 7)) - 1;
                nDay = NumberUtils.SafeToInt(sDate.substring(8, 10));
                nHour = NumberUtils.SafeToInt(sDate.substring(11, 13));
                nMins = NumberUtils.SafeToInt(sDate.substring(14, 16));
            }

            return (new Date(nYear, nMonth, nDay, nHour, nMins));
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public int[] getColumnTypes() {
        return null;
    }

    @Override
    public int getInt(String sField) throws SQLException {
        try {
            return cursor.getInt(cursor.getColumnIndex(sField));
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public String getString(int nPos) throws SQLException {
        try {

            // Positions are 1-based: 1 reads column 0 and 3 reads column 2, while 0 is left as 0.
            if (nPos>0) {
                nPos--;
            }

            return cursor.getString(nPos);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public String getString(String sField) throws SQLException {
        try {
            return cursor.getString(cursor.getColumnIndex(sField));
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public Object getValue(String sField, int nType) throws SQLException {
        try {

            int nPos = cursor.getColumnIndex(sField);

            // A missing column or a SQL NULL value yields null rather than an exception.
            if (nPos<0) {
                return null;
            }

            if (cursor.isNull(nPos)) {
                return null;
            }

            // Type codes are 0 for a Long, 1 for a String and 2 for a Double; any other code
            // returns null.
            switch (nType) {

                case 0: {

                  return (cursor.getLong(nPos));
                }

                case 1: {

                  return (cursor.getString(nPos));
                }

                case 2: {

                  return (cursor.getDouble(nPos));
                }
            }

            return (null);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public Object getValue(int nPos, int nType) throws SQLException {

       // Uses the same 1-based position rule as getString(int).
       if (nPos>0) {
            nPos--;
        }

      try {

            if (cursor.isNull(nPos)) {

                return null;
            }

            switch (nType) {

                case 0: {

                  return (cursor.getLong(nPos));
                }

                case 1: {

                  return (cursor.getString(nPos));
                }

                case 2: {

                  return (cursor.getDouble(nPos));
                }
            }

            return (null);
        } catch (Exception e) {
            throw SQLException.createException(e);
        }
    }

    @Override
    public boolean next() throws SQLException {
        try {
            // Returns true while a row is available and records end-of-file when the move fails.
            bEndOfFile = !cursor.moveToNext();
        } catch (Exception e) {
            throw SQLException.createException(e);
        }

        return !bEndOfFile;
    }

    @Override
    public boolean moveTo(int nPos) {

        // Takes an absolute 0-based position; errors here are not wrapped in SQLException.
        bEndOfFile = !this.cursor.moveToPosition(nPos);

        return !bEndOfFile;
    }
}
