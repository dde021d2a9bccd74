/*
 * Receives SQLite corruption reports from Android and only logs them, adding the database path
 * when it is non-empty; the database file itself is left untouched.
 */
package com.jaltemex.db;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

/**
 * Used to know if database is corrupted
 *
 */
public class XOneDatabaseErrorHandler implements DatabaseErrorHandler
{
    @Override
    public void onCorruption(SQLiteDatabase oDb)
    {
        Utils.DebugLog("XOneAndroidFramework", "XOneDatabaseErrorHandler: onCorruption()");
        // A null database is logged and ignored.
        if(oDb == null)
        {
            Utils.DebugLog("XOneAndroidFramework", "XOneDatabaseErrorHandler: database == null!");
            return;
        }
        final String sPath = oDb.getPath();
        // Without a path, only the generic onCorruption line is logged.
        if(!TextUtils.isEmpty(sPath))
        {
            Utils.DebugLog("XOneAndroidFramework", "XOneDatabaseErrorHandler: Database is corrupted, path: " + sPath);
        }
    }
}
