/*
 * Shares one SqliteConnection per database file across the process through a static cache keyed by
 * absolute path. getConnection opens and caches a connection on first use, reopens a cached one
 * that was closed, and otherwise raises its open instance count; disposeConnection disposes it and
 * drops it from the cache. The String overloads strip an optional "sqlite:" prefix first, and
 * isConnectionOpen and getRealConnection only inspect the cache without opening anything.
 */
package com.jaltemex.db;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.util.Hashtable;

public class DriverManager
{
    private DriverManager()
    {
    }

    /**
     * Keys are absolute file paths without the "sqlite:" prefix; a Hashtable accepts no null keys
     * or values.
     */
    private final static Hashtable<String, SqliteConnection> mapConnectionsCache = new Hashtable<String, SqliteConnection>();

    synchronized static public void disposeConnection(File fConnection)
    {
        disposeConnection(fConnection.getAbsolutePath());
    }

    synchronized static public void disposeConnection(String sConnection)
    {
        if(TextUtils.isEmpty(sConnection))
        {
            return;
        }

        if(sConnection.startsWith("sqlite:"))
        {
            // Removes the seven-character prefix, e.g. "sqlite:/sdcard/a.db" becomes
            // "/sdcard/a.db"; this string is then looked up as given, not made absolute.
            sConnection = sConnection.substring(7);
        }

        SqliteConnection realConnection = null;
        // A path that is not cached is ignored, so disposing the same path twice has no further
        // effect.
        if(mapConnectionsCache.containsKey(sConnection) == false)
        {
            return;
        }

        realConnection = mapConnectionsCache.get(sConnection);
        if(realConnection != null)
        {
            realConnection.dispose();
        }

        // After removal, the next getConnection for this path builds and opens a new
        // SqliteConnection.
        mapConnectionsCache.remove(sConnection);
    }

    synchronized static public SQLiteDatabase getRealConnection(File fSqliteDatabase)
    {

        if(fSqliteDatabase == null)
        {
            return null;
        }

        // Returns null instead of opening the database when nothing is cached for the path.
        SqliteConnection oConnection = mapConnectionsCache.get(fSqliteDatabase.getAbsolutePath());
        if(oConnection == null)
        {
            return null;
        }

        return oConnection.getDatabase();
    }

    synchronized static public SqliteConnection getConnection(File fSqliteDatabase)
    {

        if(fSqliteDatabase == null)
        {
            Utils.DebugLog("XOneAndroidFramework", "DriverManager.getConnection(File fDatabase): Empty database file argument");
            return null;
        }

        SqliteConnection oConnection = mapConnectionsCache.get(fSqliteDatabase.getAbsolutePath());

        if(oConnection == null)
        {//No such connection
            oConnection = new SqliteConnection(fSqliteDatabase);
            // The new connection is opened before it goes into the cache under its absolute path.
            oConnection.open();
            mapConnectionsCache.put(fSqliteDatabase.getAbsolutePath(), oConnection);
            return oConnection;
        }

        if(oConnection.isClosed())
        {
            Utils.DebugLog("XOneAndroidFramework", "Cached connection " + fSqliteDatabase.getAbsolutePath() + " was closed, recreating.");
            // A closed cached connection is reopened in place, and its open instance count is not
            // raised on this path.
            oConnection.open();
        }

        else
        {//there is opened connection - add one to instances count and return
            oConnection.incrementOpenInstanceCount();
        }

        return oConnection;
    }

    /**
     * Create a new connection. Uses cached connection if there is one.
     *
     * @param sConnection - connection string. Can look like <br/>
     * /sdcard/test_database.db <br/>
     * sqlite:/sdcard/test_database.db <br/>
     *
     * @return - new or existing connection; <br/>
     * null if the connection string is empty
     */
    static public SqliteConnection getConnection(String sConnection)
    {

        if(TextUtils.isEmpty(sConnection))
        {
            Utils.DebugLog("XOneAndroidFramework", "DriverManager.getConnection(String sConnection): Empty connection argument");
            return null;
        }

        if(sConnection.startsWith("sqlite:"))
        {
            sConnection = sConnection.substring(7);
        }

        // Through the File overload, a relative path is resolved against the working directory by
        // getAbsolutePath before the cache lookup.
        return getConnection(new File(sConnection));
    }

    static public boolean isConnectionOpen(File fSqliteDatabase)
    {
        String sConnection = fSqliteDatabase.getAbsolutePath();
        return isConnectionOpen(sConnection);
    }

    static public boolean isConnectionOpen(String sConnection)
    {
        if(TextUtils.isEmpty(sConnection))
        {
            return false;
        }

        if(sConnection.startsWith("sqlite:"))
        {
            sConnection = sConnection.substring(7);
        }

        // Unlike getConnection(String), the string is not made absolute here, so only a key
        // written as an absolute path is found.
        final SqliteConnection oConnection = mapConnectionsCache.get(sConnection);
        if(oConnection == null)
        {
            return false;
        }

        return !oConnection.isClosed();
    }
}
