/*
 * Keeps a SQLite database that tracks files queued for block-wise transfer per license, and a
 * command log holding the last command, error and successful sync time per app. One lazily built
 * helper instance backs all the static methods, each synchronized on the class, so calls run one
 * at a time. Each method opens the database, does one query or write, and releases the database in
 * a finally block. onCreate builds both tables and their indexes, and onUpgrade carries older
 * schemas forward through a falling-through switch. onDowngrade copies the database files aside
 * and rebuilds the tables empty. Rows with status 201 are skipped by listing and duplicate checks,
 * and cleanFilesDatabase deletes them.
 */
package com.pelvera.replicator.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.AppDescriptor;
import com.pelvera.replicator.data.DatabaseData;
import com.pelvera.replicator.data.DatabaseTable;
import com.pelvera.replicator.data.FileData;
import com.pelvera.replicator.data.FileDataList;
import com.pelvera.replicator.data.ReplicaType;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Extends SQLiteOpenHelper so the framework calls onCreate, onUpgrade or onDowngrade when files.db
 * is opened at a schema version other than DB_VERSION; callers use only the static methods, since
 * the constructor is private.
 */
public class DatabaseFilesHelper extends SQLiteOpenHelper {

    // Files table columns
    public static final String ID_COLUMN = "ID";
    /**
     * FILENAME holds the absolute path that the per-file updates match on; STATUS, BLOCK, BLOCKS
     * and BLOCKSIZE carry the transfer progress written by markFileWithStatus,
     * setBlocksTransferred and setBlocksData.
     */
    public static final String FILENAME_COLUMN = "FILENAME";
    public static final String MID_COLUMN = "MID";
    public static final String STATUS_COLUMN = "STATUS";
    public static final String BLOCK_COLUMN = "BLOCK";
    public static final String TMPFILE_COLUMN = "TMPFILE";
    public static final String TIMESTAMP_COLUMN = "TIMESTAMP";
    public static final String BLOCKS_COLUMN = "BLOCKS";
    public static final String MAXRETRY_COLUMN = "MAXRETRY";
    public static final String BLOCKSIZE_COLUMN = "BLOCKSIZE";
    public static final String MIDF_COLUMN = "MIDF";
    public static final String FILENAMEF_COLUMN = "FILENAMEF";
    public static final String DELAY_COLUMN = "DELAY";
    public static final String IDSERVER_COLUMN = "IDSERVER";
    public static final String HASH_COLUMN = "HASH";
    public static final String COMPRESS_COLUMN = "COMPRESS";
    public static final String CPX_COLUMN = "CPX";
    public static final String REPLICATYPE_COLUMN = "REPLICATYPE";
    public static final String LICENSE_COLUMN = "LICENSE";
    public static final String APPNAME_COLUMN = "APPNAME";

    // Command log table columns
    public static final String HASERROR_COLUMN = "HASERROR";
    public static final String LASTCMD_COLUMN = "LASTCMD";
    public static final String LASTERROR_COLUMN = "LASTERROR";
    public static final String CMDTIME_COLUMN = "CMDTIME";
    public static final String LASTSYNCOKTIME_COLUMN = "LASTSYNCOKTIME";

    public static final String MASTER_REPLICA_CMDLOG_TABLE_NAME = "master_replica_cmdlog";

    private static final String TAG = "DatabaseFilesHelper";
    private static final String FILES_DATABASE = "files.db";
    private static final String SQL_TYPE_INTEGER = "INTEGER";
    private static final String SQL_TYPE_TEXT = "TEXT";
    private static final String SQL_TYPE_DATE = "DATE";
    public static final String MASTER_REPLICA_FILES_TABLE_NAME = "master_replica_files";

    /**
     * ID uses AUTOINCREMENT, which makes SQLite keep an internal sqlite_sequence table;
     * getDatabaseData leaves that table out because its name lacks the master_ prefix.
     */
    private static final String MASTER_REPLICA_FILES_TABLE_CREATE =
            "CREATE TABLE " + MASTER_REPLICA_FILES_TABLE_NAME + "(" +
                    ID_COLUMN + " " + SQL_TYPE_INTEGER + " PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    FILENAME_COLUMN + " " + SQL_TYPE_TEXT + "," +
                    MID_COLUMN + " " + SQL_TYPE_INTEGER + "," +
                    STATUS_COLUMN + " " + SQL_TYPE_INTEGER + "," +
                    BLOCK_COLUMN + " " + SQL_TYPE_INTEGER + "," +
                    TMPFILE_COLUMN + " " + SQL_TYPE_TEXT + "," +
                    TIMESTAMP_COLUMN + " " + SQL_TYPE_TEXT + "," +
                    BLOCKS_COLUMN + " " + SQL_TYPE_INTEGER + "," +
                    MAXRETRY_COLUMN + " " + SQL_TYPE_INTEGER + "," +
                    BLOCKSIZE_COLUMN + " " + SQL_TYPE_INTEGER + "," +
                    MIDF_COLUMN + " " + SQL_TYPE_INTEGER + "," +
                    FILENAMEF_COLUMN + " " + SQL_TYPE_TEXT + "," +
                    DELAY_COLUMN + " " + SQL_TYPE_INTEGER + "," +
                    IDSERVER_COLUMN + " " + SQL_TYPE_INTEGER + "," +
                    HASH_COLUMN + " " + SQL_TYPE_TEXT + "," +
                    COMPRESS_COLUMN + " " + SQL_TYPE_INTEGER + "," +
                    CPX_COLUMN + " " + SQL_TYPE_TEXT + "," +
                    REPLICATYPE_COLUMN + " " + SQL_TYPE_INTEGER + "," +
                    LICENSE_COLUMN + " " + SQL_TYPE_TEXT + "," +
                    APPNAME_COLUMN + " " + SQL_TYPE_TEXT +
            ")";

    /**
     * HASERROR, LASTCMD and CMDTIME are NOT NULL, so every insert must supply them, as
     * updateMasterReplicaCmdLog does; LASTERROR and LASTSYNCOKTIME may stay empty.
     */
    private static final String MASTER_REPLICA_CMDLOG_TABLE_CREATE =
            "CREATE TABLE " + MASTER_REPLICA_CMDLOG_TABLE_NAME + "(" +
                    ID_COLUMN + " " + SQL_TYPE_INTEGER + " PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    HASERROR_COLUMN + " " + SQL_TYPE_INTEGER + " NOT NULL," +
                    LASTCMD_COLUMN + " " + SQL_TYPE_TEXT + " NOT NULL," +
                    LASTERROR_COLUMN + " " + SQL_TYPE_TEXT + "," +
                    CMDTIME_COLUMN + " " + SQL_TYPE_DATE + " NOT NULL," +
                    LASTSYNCOKTIME_COLUMN + " " + SQL_TYPE_DATE + "," +
                    APPNAME_COLUMN + " " + SQL_TYPE_TEXT +
            ")";

    /**
     * Explicit column order for the files select, so FileData always receives the same cursor
     * layout; a column added to the table is not read until it is listed here.
     */
    private static final String MASTER_REPLICA_FILES_SQL_FIELDS =
            ID_COLUMN + "," +
            FILENAME_COLUMN + "," +
            MID_COLUMN + "," +
            STATUS_COLUMN + "," +
            BLOCK_COLUMN + "," +
            TMPFILE_COLUMN + "," +
            TIMESTAMP_COLUMN + "," +
            BLOCKS_COLUMN + "," +
            MAXRETRY_COLUMN + "," +
            BLOCKSIZE_COLUMN + "," +
            MIDF_COLUMN + "," +
            FILENAMEF_COLUMN + "," +
            DELAY_COLUMN + "," +
            IDSERVER_COLUMN + "," +
            HASH_COLUMN + "," +
            COMPRESS_COLUMN + "," +
            CPX_COLUMN + "," +
            REPLICATYPE_COLUMN + "," +
            LICENSE_COLUMN + "," +
            APPNAME_COLUMN;

    private static final String MASTER_REPLICA_FILES_SQL_SELECT =
            "SELECT " + MASTER_REPLICA_FILES_SQL_FIELDS + " FROM " + MASTER_REPLICA_FILES_TABLE_NAME;

    /**
     * IF NOT EXISTS lets onCreate and the version 6 upgrade step run the same statement without
     * error; the index is named IX_MASTER_REPLICA_FILES_LICENSE.
     */
    private static final String MASTER_REPLICA_FILES_INDEX_LICENSE_CREATE =
            "CREATE INDEX IF NOT EXISTS IX_" + MASTER_REPLICA_FILES_TABLE_NAME.toUpperCase(Locale.US) + "_LICENSE " +
                    "ON " + MASTER_REPLICA_FILES_TABLE_NAME + "(" + LICENSE_COLUMN + ")";

    private static final String MASTER_REPLICA_CMDLOG_INDEX_APPNAME_CREATE =
            "CREATE INDEX IF NOT EXISTS IX_" + MASTER_REPLICA_CMDLOG_TABLE_NAME.toUpperCase(Locale.US) + "_APPNAME " +
                    "ON " + MASTER_REPLICA_CMDLOG_TABLE_NAME + "(" + APPNAME_COLUMN + ")";

    /**
     * Used only when upgrading from version 5, whose log table has no APPNAME column.
     */
    private static final String MASTER_REPLICA_CMDLOG_ADD_COLUMN_APPNAME =
            "ALTER TABLE " + MASTER_REPLICA_CMDLOG_TABLE_NAME + " ADD " + APPNAME_COLUMN + " " + SQL_TYPE_TEXT;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so each new version
     * needs its own case in the switch there.
     */
    private static final int DB_VERSION = 7;

    /**
     * Shared helper built on first use by getInstance; every static method reaches the database
     * through it.
     */
    private static DatabaseFilesHelper instance;

    private DatabaseFilesHelper(Context context) {
        // The application context is stored so the long-lived singleton does not keep the caller's
        // own context alive.
        super(context.getApplicationContext(), FILES_DATABASE, null, DB_VERSION);
    }

    @Override
    @SuppressWarnings("fallthrough")
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through on purpose: starting at the old version, every later step runs in
        // order up to case 6. For oldVersion 3 that means dropping and recreating the log table,
        // deleting its now empty rows, skipping the ALTER and creating both indexes; for
        // oldVersion 6 only the indexes are created.
        switch (oldVersion) {
            case 1: // Upgrading from first db version
                // Version 1 files tables lack APPNAME; the log table needs no ALTER here because
                // the next step rebuilds it.
                db.execSQL("ALTER TABLE " + MASTER_REPLICA_FILES_TABLE_NAME + " ADD COLUMN " + APPNAME_COLUMN + " " + SQL_TYPE_TEXT);
            case 2:
            case 3:
            case 4: // Upgrading from one of these will destroy the log table
                // Recreating from MASTER_REPLICA_CMDLOG_TABLE_CREATE gives the table its APPNAME
                // column, and all existing log rows are lost.
                db.execSQL("DROP TABLE IF EXISTS " + MASTER_REPLICA_CMDLOG_TABLE_NAME);
                db.execSQL(MASTER_REPLICA_CMDLOG_TABLE_CREATE);
            case 5: // Upgrading from v5 adds the APPNAME column to the command log table
                // Clears every log row; for oldVersion 5 those rows have no APPNAME value, and
                // updateMasterReplicaCmdLog inserts a fresh row per app on its next call.
                db.delete(MASTER_REPLICA_CMDLOG_TABLE_NAME, null, null);

                // Versions below 5 reach this point through the recreate step, whose table already
                // has APPNAME, and SQLite rejects adding a column that already exists; so only an
                // oldVersion of 5 runs the ALTER.
                if(oldVersion >= 5)
                    db.execSQL(MASTER_REPLICA_CMDLOG_ADD_COLUMN_APPNAME);
            case 6:
                // Both statements use IF NOT EXISTS, so arriving here from any earlier case does
                // not fail even if an index is already present.
                db.execSQL(MASTER_REPLICA_FILES_INDEX_LICENSE_CREATE);
                db.execSQL(MASTER_REPLICA_CMDLOG_INDEX_APPNAME_CREATE);
                break;
            // Old versions outside 1 to 6 get no migration.
            default:
                break;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With a null database the statements below are skipped and no tables are created.
        if(db == null) {
            Utils.DebugLog(TAG, "Error creating database helper, SQLiteDatabase is null!");

            return;
        }

        // Tables come before indexes, since each index refers to its table.
        db.execSQL(MASTER_REPLICA_FILES_TABLE_CREATE);
        db.execSQL(MASTER_REPLICA_CMDLOG_TABLE_CREATE);
        db.execSQL(MASTER_REPLICA_FILES_INDEX_LICENSE_CREATE);
        db.execSQL(MASTER_REPLICA_CMDLOG_INDEX_APPNAME_CREATE);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String dbPath = db.getPath();

        Utils.DebugLog("XOneAndroidFramework", "Oops, onDowngrade called for database "
                + dbPath + " from version " + oldVersion + " to version " + newVersion
                + ". This is bad and probably means that this framework version has replaced a newer one."
                + " We will now copy the newer database and create a new one.");

        File dbFile = new File(dbPath);
        String fileName = dbFile.getName();
        // For files.db, fileNameNoExt is files and the backup is files_v<oldVersion>.db, with
        // matching -wal and -shm copies beside it; the name must contain a dot or substring
        // throws.
        String fileNameNoExt = fileName.substring(0, fileName.lastIndexOf('.'));
        File dbTemp = new File(dbFile.getParent(), fileNameNoExt + "_v" + oldVersion + ".db");
        File dbWal = new File(dbFile.getAbsolutePath() + "-wal");
        File dbWalTemp = new File(dbWal.getParent(), fileNameNoExt + "_v" + oldVersion + ".db-wal");
        File dbShm = new File(dbFile.getAbsolutePath() + "-shm");
        File dbShmTemp = new File(dbShm.getParent(), fileNameNoExt + "_v" + oldVersion + ".db-shm");

        Utils.DebugLog("XOneAndroidFramework", "Closing newer database...");

        // The table list is read first, because after the drops below the master_ tables no longer
        // exist.
        final DatabaseData dbData = getDatabaseData(db);
        // The copy results only feed the log below; the tables are dropped whether or not the
        // backups succeeded.
        final boolean copySuccess = Utils.copyFileSafely(dbFile, dbTemp);
        final boolean copyWalSuccess = Utils.copyFileSafely(dbWal, dbWalTemp);
        final boolean copyShmSuccess = Utils.copyFileSafely(dbShm, dbShmTemp);

        Utils.DebugLog("XOneAndroidFramework", "Copy result:\n" +
                dbFile.getAbsolutePath() + " " + copySuccess + '\n' +
                dbWal.getAbsolutePath() + " " + copyWalSuccess + '\n' +
                dbShm.getAbsolutePath() + " " + copyShmSuccess);

        // Only tables with the master_ prefix are dropped; onCreate then rebuilds them at the
        // current schema, empty.
        for(final DatabaseTable dbTable : dbData) {
            final String tableName = dbTable.getTableName();

            Utils.DebugLog("XOneAndroidFramework", "Dropping table " + tableName + " if exists...");
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }

        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public String getDatabaseName() {
        return FILES_DATABASE;
    }

    /**
     * Synchronized on the class like the public methods, so only one instance is created; the
     * context passed on later calls is ignored.
     */
    private static synchronized DatabaseFilesHelper getInstance(Context context) {
        if(instance == null)
            instance = new DatabaseFilesHelper(context);

        return instance;
    }

    /**
     * Lists the tables whose names start with master_ in any letter case, each with its column
     * names; other tables, such as sqlite_sequence, are left out.
     */
    private DatabaseData getDatabaseData(SQLiteDatabase db) {
        DatabaseData dbData = new DatabaseData();
        // sqlite_master lists every schema object; type='table' limits it to tables.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

        try {
            // With no tables, an empty DatabaseData is returned, the finally block still closes
            // the cursor, and the column pass is skipped.
            if(!c.moveToFirst())
                return dbData;

            do {
                String tableName = c.getString(0);

                if(!tableName.toLowerCase(Locale.US).startsWith("master_"))
                    continue;

                dbData.add(new DatabaseTable(tableName));
            } while(c.moveToNext());
        } finally {
            Utils.closeCursorSafely(c);
        }

        for(DatabaseTable table : dbData) {
            // A query with no column list, filter or order selects every column, so the cursor's
            // column names give the table layout without reading any rows.
            c = db.query(table.getTableName(), null, null, null, null, null, null);

            try {
                table.setColumnNames(c.getColumnNames());
            } finally {
                Utils.closeCursorSafely(c);
            }
        }

        return dbData;
    }

    /**
     * Records cmd as failed for appName, with errout as the error text.
     */
    public static synchronized void updateStatus(Context context, String cmd, String errout, String appName) {
        updateMasterReplicaCmdLog(context, cmd, true, errout, appName);
    }

    public static synchronized void updateLogonStatus(Context context, String appName) {
        updateMasterReplicaCmdLog(context, "logon", appName);
    }

    /**
     * Marks logon as failed on every existing log row, whatever its app.
     */
    public static synchronized void updateLogonStatusForAllApps(Context context, String errout) {
        updateMasterReplicaCmdLogForAllApps(context, "logon", true, errout);
    }

    public static synchronized void updateLogonStatus(Context context, String errout, String appName) {
        updateMasterReplicaCmdLog(context, "logon", true, errout, appName);
    }

    public static synchronized void updateMasterReplicaCmdLog(Context context, String cmd, String appName) {
        updateMasterReplicaCmdLog(context, cmd, false, null, appName);
    }

    /**
     * The where clause is null, so every row is updated; apps without a row get none, and an empty
     * table simply gives zero affected rows.
     */
    public static synchronized void updateMasterReplicaCmdLogForAllApps(Context context, String cmd,
                                                                        boolean hasError, String errout) {
        final DatabaseFilesHelper helper = getInstance(context);
        final SQLiteDatabase db = helper.getWritableDatabase();

        try {
            // CMDTIME is written as year-month-day then 24-hour hours:minutes:seconds with
            // Locale.US digits, so the text sorts in time order.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = new Date();
            String stime = sdf.format(date);
            ContentValues cv = new ContentValues();

            cv.put(HASERROR_COLUMN, hasError ? 1 : 0);
            cv.put(CMDTIME_COLUMN, stime);
            cv.put(LASTCMD_COLUMN, cmd);

            // With hasError false, LASTERROR is not in the values, so an updated row keeps any
            // earlier error text.
            if(hasError)
                cv.put(LASTERROR_COLUMN, errout);

            int affectedRows = db.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, cv, null, null);

            Utils.DebugLog("XOneReplicator", "updateMasterReplicaCmdLog(): Affected rows count: " + affectedRows);
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Upsert keyed by app name: looks for a row for appName, inserts one if none exists, and
     * otherwise updates the rows for that app.
     */
    public static synchronized void updateMasterReplicaCmdLog(Context context, String cmd,
                                                              boolean hasError, String errout, String appName) {
        final DatabaseFilesHelper helper = getInstance(context);
        // Each call opens the database here and the finally block releases it, so no connection is
        // held between calls.
        final SQLiteDatabase db = helper.getWritableDatabase();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = new Date();
            String stime = sdf.format(date);
            ContentValues cv = new ContentValues();

            cv.put(HASERROR_COLUMN, hasError ? 1 : 0);
            cv.put(CMDTIME_COLUMN, stime);
            cv.put(LASTCMD_COLUMN, cmd);

            if(hasError)
                cv.put(LASTERROR_COLUMN, errout);

            Cursor c = null;
            int cmdId = -1;

            try {
                // Only the ID is fetched; its value just signals that a row exists.
                c = db.query(MASTER_REPLICA_CMDLOG_TABLE_NAME,
                        new String[] {
                                ID_COLUMN
                        },
                        APPNAME_COLUMN + "=?", new String[] {
                                appName
                        }, null, null, null, null);

                // cmdId stays -1 when no row matched.
                if(c != null && c.moveToFirst())
                    cmdId = c.getInt(0);
            } finally {
                Utils.closeCursorSafely(c);
            }

            // APPNAME is written only on insert, since an update already matches on it;
            // insertOrThrow turns an insert failure into an exception.
            if(cmdId == -1) {
                cv.put(APPNAME_COLUMN, appName);

                db.insertOrThrow(MASTER_REPLICA_CMDLOG_TABLE_NAME, null, cv);
            }
            else {
                int affectedRows = db.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, cv,
                        APPNAME_COLUMN + "=?", new String[] {
                            appName
                        });

                // More than one row for an app is only logged, not rejected, and all of them have
                // been updated.
                if(affectedRows != 1)
                    Utils.DebugLog("XOneReplicator", "updateMasterReplicaCmdLog(): Affected rows count: " + affectedRows);
            }
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Stamps LASTSYNCOKTIME on appName's row, in the same time format as CMDTIME.
     */
    public static synchronized void updateLastSyncOk(Context context, String appName) {
        final DatabaseFilesHelper helper = getInstance(context);
        final SQLiteDatabase db = helper.getWritableDatabase();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = new Date();
            String stime = sdf.format(date);
            ContentValues cv = new ContentValues();

            cv.put(LASTSYNCOKTIME_COLUMN, stime);

            // When the app has no row, zero rows are affected and nothing is stored; this method
            // never inserts.
            int affectedRows = db.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, cv,
                    APPNAME_COLUMN + "=?", new String[] {
                        appName
                    });

            // Two or more rows for one app raise a RuntimeException, after the update has already
            // been applied.
            if(affectedRows != 0 && affectedRows != 1)
                throw new RuntimeException("Inconsistent number of rows in " + MASTER_REPLICA_CMDLOG_TABLE_NAME);
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Returns every unfinished file row for a license, one FileData per row, in cursor order.
     */
    public static synchronized FileDataList getFileList(Context context, String license) {
        final StringBuilder sbSql = new StringBuilder(MASTER_REPLICA_FILES_SQL_SELECT);

        // 201 marks a completed transfer
        sbSql.append(" WHERE " + LICENSE_COLUMN + "=?")
                .append(" AND " + STATUS_COLUMN + "<>201");

        final DatabaseFilesHelper helper = getInstance(context);

        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = helper.getReadableDatabase();
            // String.valueOf turns a null license into the text null, so the bind never receives a
            // null value.
            c = db.rawQuery(sbSql.toString(), new String[] {
                    String.valueOf(license)
            });

            // An empty result gives an empty list, not null.
            final FileDataList fileDataList = new FileDataList();

            while(c.moveToNext())
                fileDataList.add(new FileData(c));

            return fileDataList;
        } finally {
            Utils.closeCursorSafely(c);
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Removes the finished rows of one license and returns how many were deleted; the status is
     * bound as text, and the column's INTEGER affinity lets SQLite compare it as the number 201.
     */
    public static synchronized int cleanFilesDatabase(Context context, String license) {
        final DatabaseFilesHelper helper = getInstance(context);
        SQLiteDatabase db = null;

        try {
            db = helper.getWritableDatabase();

            return db.delete(MASTER_REPLICA_FILES_TABLE_NAME,
                    LICENSE_COLUMN + "=? AND " + STATUS_COLUMN + "=?",
                    new String[] {
                            license,
                            "201"
                    });
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Stores how many blocks of the file have been sent; the row is found by absolute path alone,
     * so rows for the same path under different licenses or replica types are all updated.
     */
    public static synchronized void setBlocksTransferred(Context context, File file,
                                                         int transferredBlockCount) {
        final String absolutePath = file.getAbsolutePath();
        final DatabaseFilesHelper helper = getInstance(context);
        final SQLiteDatabase db = helper.getWritableDatabase();

        try {
            ContentValues cv = new ContentValues();
            cv.put(BLOCK_COLUMN, transferredBlockCount);

            int updatedRows = db.update(MASTER_REPLICA_FILES_TABLE_NAME, cv, FILENAME_COLUMN + "=?",
                    new String[] {
                            absolutePath
                    });

            // No matching row raises SQLiteException; the finally block still releases the
            // database.
            if(updatedRows <= 0)
                throw new SQLiteException("setBlocksTransferred(): No rows were affected!");
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Records the total block count and block size for the file at absolutePath, which must match
     * the stored FILENAME exactly.
     */
    public static synchronized void setBlocksData(Context context, String absolutePath, int totalBlocks, int blockSize) {
        final DatabaseFilesHelper helper = getInstance(context);
        final SQLiteDatabase db = helper.getWritableDatabase();

        try {
            ContentValues cv = new ContentValues();
            cv.put(BLOCKS_COLUMN, totalBlocks);
            cv.put(BLOCKSIZE_COLUMN, blockSize);

            int updatedRows = db.update(MASTER_REPLICA_FILES_TABLE_NAME, cv, FILENAME_COLUMN + "=?",
                    new String[] { absolutePath });

            if(updatedRows <= 0)
                throw new SQLiteException("setBlocksData(): No rows were affected!");
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Sets STATUS on every row with this path; a status of 201 hides the row from getFileList and
     * from addFileToQueue's duplicate check, and lets cleanFilesDatabase delete it.
     */
    public static synchronized void markFileWithStatus(Context context, String absolutePath, int status) {
        final DatabaseFilesHelper helper = getInstance(context);
        final SQLiteDatabase db = helper.getWritableDatabase();

        try {
            ContentValues cv = new ContentValues();
            cv.put(STATUS_COLUMN, status);

            int updatedRows = db.update(MASTER_REPLICA_FILES_TABLE_NAME, cv, FILENAME_COLUMN + "=?",
                    new String[] {
                            absolutePath
                    });

            if(updatedRows <= 0)
                throw new SQLiteException("markFileWithStatus(): No rows were affected!");
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Queues the file named by autoid under the app's files folder, unless an unfinished row for
     * the same path, replica type and license already exists.
     */
    public static synchronized void addFileToQueue(Context context, String autoid, ReplicaType replicaType, AppDescriptor appDescriptor) {
        if(TextUtils.isEmpty(autoid))
            return;

        if(TextUtils.equals("NULL", autoid))
            return;

        // Values of two characters or fewer are ignored, which includes a quoted empty value such
        // as ''.
        if(autoid.length() <= 2)
            return;

        final String license = appDescriptor.getReplicaLicense();
        final String appName = appDescriptor.getAppName();
        final String filesFolder = appDescriptor.getFilesPath();
        final DatabaseFilesHelper helper = getInstance(context);
        final SQLiteDatabase db = helper.getWritableDatabase();

        try {
            String auid = autoid;

            // One pair of surrounding single quotes is removed: 'photo.jpg' becomes photo.jpg.
            if(autoid.startsWith("'") && autoid.endsWith("'"))
                auid = autoid.substring(1, autoid.length() - 1);

            File fileAutoId = new File(filesFolder, auid);
            // replicaType.toInt() is written into the SQL text while path and license are bound;
            // String.valueOf makes a null license bind as the text null.
            String sql = "SELECT * FROM " + MASTER_REPLICA_FILES_TABLE_NAME +
                    " WHERE " +
                    FILENAME_COLUMN + "=?" +
                    " AND " +
                    REPLICATYPE_COLUMN + "=" + replicaType.toInt() +
                    " AND " +
                    LICENSE_COLUMN + "=?" +
                    " AND " +
                    STATUS_COLUMN + "!=201";
            Cursor c = db.rawQuery(sql, new String[] {
                    fileAutoId.getAbsolutePath(),
                    String.valueOf(license)
            });
            boolean alreadyExists = false;

            try {
                // A failure while reading the cursor is printed and treated as no existing row, so
                // the file is inserted.
                alreadyExists = c.moveToFirst();
            } catch(Exception ex) {
                ex.printStackTrace();
            } finally {
                Utils.closeCursorSafely(c);
            }

            if(!alreadyExists) {
                ContentValues cv = new ContentValues();
                String absolutePath = fileAutoId.getAbsolutePath();

                // Each backslash in the stored name is doubled: a\b is stored as a\\b.
                if(absolutePath.contains("\\"))
                    absolutePath = absolutePath.replace("\\", "\\\\");

                cv.put(FILENAME_COLUMN, absolutePath);
                // New rows start at status 0 with zero retries; the block columns stay null until
                // setBlocksData fills them.
                cv.put(STATUS_COLUMN, 0);
                cv.put(MAXRETRY_COLUMN, 0);

                // TIMESTAMP uses the device's default locale date-time format, unlike the fixed
                // format of the log table.
                DateFormat df = SimpleDateFormat.getDateTimeInstance();
                String time = df.format(new GregorianCalendar().getTime());

                cv.put(TIMESTAMP_COLUMN, time);
                cv.put(LICENSE_COLUMN, license);
                cv.put(REPLICATYPE_COLUMN, replicaType.toInt());
                cv.put(APPNAME_COLUMN, appName);

                long res = db.insert(MASTER_REPLICA_FILES_TABLE_NAME, null, cv);

                // insert signals failure with -1 instead of throwing, so that case becomes an
                // exception here.
                if(res == -1)
                    throw new SQLiteException("addFileToQueue(): Error inserting new row!");
            }
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Points a queued row at a new path; if no row has the old path, nothing changes and no error
     * is raised.
     */
    public static synchronized void renameFileInQueue(Context context, File oldFilePath, File newFilePath) {
        if (oldFilePath == null || newFilePath == null)
            throw new NullPointerException("renameFileInQueue(): Paths must not be null");

        final DatabaseFilesHelper helper = getInstance(context);
        final SQLiteDatabase db = helper.getWritableDatabase();

        try {
            String sql = "SELECT * FROM " + MASTER_REPLICA_FILES_TABLE_NAME +
                    " WHERE " +
                    FILENAME_COLUMN + "=?";
            Cursor c = db.rawQuery(sql, new String[] {
                    oldFilePath.getAbsolutePath()
            });
            boolean alreadyExists = false;

            try {
                alreadyExists = c.moveToFirst();
            } catch(Exception ex) {
                ex.printStackTrace();
            } finally {
                Utils.closeCursorSafely(c);
            }

			ContentValues cv;
			int affectedRows;

			if (alreadyExists) {
				cv = new ContentValues();

				String absolutePath = newFilePath.getAbsolutePath();

                if(absolutePath.contains("\\"))
                    absolutePath = absolutePath.replace("\\", "\\\\");

                cv.put(FILENAME_COLUMN, absolutePath);

				affectedRows = db.update(MASTER_REPLICA_FILES_TABLE_NAME, cv,
						FILENAME_COLUMN + "=?", new String[] { oldFilePath.getAbsolutePath() });

				// Anything other than exactly one updated row throws after the update has been
				// applied, for example two rows sharing the old path under different licenses.
				if (affectedRows != 1) {
					throw new SQLiteException("Error in renameFileInQueue(), rows affected == " + affectedRows);
				}
			}
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Runs one arbitrary SQL statement against files.db; execSQL returns no rows, so it suits
     * statements without a result.
     */
    public static synchronized void execute(Context context, String sql) {
        final DatabaseFilesHelper helper = getInstance(context);
        final SQLiteDatabase db = helper.getWritableDatabase();

        try {
            db.execSQL(sql);
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Runs a query and copies every row into an in-memory MatrixCursor, which stays readable after
     * the source cursor and the database are released below.
     */
    public static synchronized MatrixCursor executeSqlWithMemoryCursor(Context context, String sqlStatement) {
        final DatabaseFilesHelper helper = getInstance(context);
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = helper.getWritableDatabase();
            c = db.rawQuery(sqlStatement, null);

			final String[] columnNames = c.getColumnNames();
			final int columnCount = columnNames.length;
			final int[] indexes = new int[columnCount];
			int i, j;

            // Column positions are looked up once by name and reused for every row.
            for(i = 0, j = columnCount; i < j; i++)
                indexes[i] = c.getColumnIndex(columnNames[i]);

            final MatrixCursor matrixCursor = new MatrixCursor(columnNames);

            if (c.moveToFirst()) {
                do {
                    Object[] rowData = new Object[columnCount];

                    for (i = 0, j = columnCount; i < j; i++) {
                        final int cellIndex = indexes[i];
                        // Cursor.getType needs API level 11; on older systems every cell is read
                        // as a string.
                        final int cellType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                                c.getType(cellIndex) : Cursor.FIELD_TYPE_STRING;

                        // The stored Java value follows the cell type: null, Integer, Float,
                        // byte[], or a String for anything else.
                        switch (cellType) {
                            case Cursor.FIELD_TYPE_NULL:
                                rowData[i] = null;
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                rowData[i] = c.getInt(cellIndex);
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                rowData[i] = c.getFloat(cellIndex);
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                rowData[i] = c.getBlob(cellIndex);
                                break;
                            default:
                                rowData[i] = c.getString(cellIndex);
                        }
                    }

                    matrixCursor.addRow(rowData);
                } while (c.moveToNext());
            }

            return matrixCursor;
        } finally {
            Utils.closeCursorSafely(c);
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Inserts into any table of files.db and returns the new row ID; insertOrThrow raises
     * SQLException instead of returning -1.
     */
    public static synchronized long insert(Context context, String table, ContentValues cv) {
        final DatabaseFilesHelper helper = getInstance(context);
        final SQLiteDatabase db = helper.getWritableDatabase();

        try {
            return db.insertOrThrow(table, null, cv);
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * whereClause is used as literal SQL with no bind arguments, and a null clause updates every
     * row; returns the number of rows changed.
     */
    public static synchronized int update(Context context, String table, ContentValues cv, String whereClause) {
        final DatabaseFilesHelper helper = getInstance(context);
        final SQLiteDatabase db = helper.getWritableDatabase();

        try {
            return db.update(table, cv, whereClause, null);
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }

    /**
     * Same rules as update: the where text is literal, a null clause deletes every row, and the
     * count deleted is returned.
     */
    public static synchronized int delete(Context context, String table, String whereClause) {
        final DatabaseFilesHelper helper = getInstance(context);
        final SQLiteDatabase db = helper.getWritableDatabase();

        try {
            return db.delete(table, whereClause, null);
        } finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }
    }
}
