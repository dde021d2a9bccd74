/*
 * Stores incoming replica operations in a per-module SQLite queue table and hands them back for
 * processing. addNewOperationsToIQueue inserts each operation from a batch with STATUS 0, skipping
 * OPERIDs already stored, then marks all STATUS 0 rows as 1. getPendingIQueueRows reads one app's
 * STATUS 1 rows in processing order, and the delete methods remove rows afterwards. The read,
 * insert and delete methods are synchronized on the instance and close the database when done.
 */
package com.pelvera.replicator.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.RplLogger;
import com.pelvera.replicator.RplService;
import com.pelvera.replicator.batch.BatchOperations;
import com.pelvera.replicator.batch.ListBinParam;
import com.pelvera.replicator.batch.SqlData;
import com.pelvera.replicator.data.MasterReplicaIQueueRow;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import xone.utils.Base64;

public class DatabaseIqueueHelper extends SQLiteOpenHelper {
	private static final String APPNAME_COLUMN = "APPNAME";
	private static final String STATUS_COLUMN = "STATUS";
	private static final String SQL_COLUMN = "SQL";
	private static final String MAP_COLUMN = "MAP";
	private static final String PMAP_COLUMN = "PMAP";
	private static final String DMID_COLUMN = "DMID";
	private static final String OPER_COLUMN = "OPER";
	private static final String TIMESTAMP_COLUMN = "TIMESTAMP";
	private static final String OPERID_COLUMN = "OPERID";
	private static final String ROWID_COLUMN = "ROWID";
	private static final String IDSERVER_COLUMN = "IDSERVER";
	private static final String ID_COLUMN = "ID";
	private static final String DMIDPR_COLUMN = "DMIDPR";

	private static final String MASTER_REPLICA_IQUEUE_TABLE_NAME = "master_replica_iqueue";
	private static final String MASTER_REPLICA_IQUEUE_TABLE_CREATE = "CREATE TABLE " +
			MASTER_REPLICA_IQUEUE_TABLE_NAME + "(" + ID_COLUMN + " integer PRIMARY KEY AUTOINCREMENT NOT NULL," +
			IDSERVER_COLUMN + " integer," + ROWID_COLUMN + " text," + OPERID_COLUMN + " text," + TIMESTAMP_COLUMN + " text," +
			OPER_COLUMN + " integer," + DMID_COLUMN + " integer," + PMAP_COLUMN + " integer," + MAP_COLUMN + " text," +
			SQL_COLUMN + " text," + STATUS_COLUMN + " integer," + APPNAME_COLUMN + " text," + DMIDPR_COLUMN + " integer)";

	private static final String MASTER_REPLICA_IQUEUE_INDEX_STATUS_APPNAME_CREATE = "CREATE INDEX IF NOT EXISTS IX_" +
			MASTER_REPLICA_IQUEUE_TABLE_NAME.toUpperCase(Locale.US) + "_" + STATUS_COLUMN + "_" + APPNAME_COLUMN +
			" ON " + MASTER_REPLICA_IQUEUE_TABLE_NAME + "(" + STATUS_COLUMN + "," + APPNAME_COLUMN + ")";

	private static final int DB_VERSION = 4;
	private static final String BLOCKS_DATABASE = "bloques.db";
	/**
	 * One helper per module name, so each module gets its own database file named with the module
	 * name followed by _bloques.db.
	 */
	private static final ConcurrentHashMap<String, DatabaseIqueueHelper> mapInstances = new ConcurrentHashMap<>();

	public static DatabaseIqueueHelper getInstance(Context c, String strModuleName) {
		DatabaseIqueueHelper retVal;

		// Returns the stored helper for a known module name, otherwise creates one and stores it
		// for later calls.
		if(mapInstances.containsKey(strModuleName)) {
			retVal = mapInstances.get(strModuleName);
		}
		else {
			retVal = new DatabaseIqueueHelper(c, strModuleName);

			mapInstances.put(strModuleName, retVal);
		}

		return retVal;
	}

	private DatabaseIqueueHelper(Context c, String strModuleName) {
		// The application context is kept because the helper lives in a static map beyond any
		// single component.
		super(c.getApplicationContext(), strModuleName + "_" + BLOCKS_DATABASE, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MASTER_REPLICA_IQUEUE_TABLE_CREATE);
		// The index covers the STATUS and APPNAME filter used by getPendingIQueueRows.
		db.execSQL(MASTER_REPLICA_IQUEUE_INDEX_STATUS_APPNAME_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cases fall through: from version 1 the DMIDPR column is added and then the index
		// created, from 2 or 3 only the index is created; IF NOT EXISTS lets that step run on a
		// database that already has it.
		switch(oldVersion) {
			case 1: {
				final String ALTER_TABLE = "ALTER TABLE " + MASTER_REPLICA_IQUEUE_TABLE_NAME + " ADD COLUMN " +
						DMIDPR_COLUMN + " integer";

				db.execSQL(ALTER_TABLE);
			}
			case 2:
			case 3: {
				db.execSQL(MASTER_REPLICA_IQUEUE_INDEX_STATUS_APPNAME_CREATE);
			}

			break;
		}
	}

	private static boolean operIdExists(SQLiteDatabase db, String operId) {
		boolean retVal = false;

		final Cursor c = db.query(MASTER_REPLICA_IQUEUE_TABLE_NAME, new String[] {ID_COLUMN}, OPERID_COLUMN + "=?", new String[] {operId}, null, null, null, null);
		if(c != null) {
			try {
				// moveToFirst is true when at least one row has this OPERID; the caller owns db,
				// so only the cursor is closed here.
				retVal = c.moveToFirst();
			}
			finally {
				Utils.closeCursorSafely(c);
			}
		}

		return retVal;
	}

	public synchronized ArrayList<MasterReplicaIQueueRow> getPendingIQueueRows(String strAppName) {
		ArrayList<MasterReplicaIQueueRow> retVal = new ArrayList<>();

		Cursor c = null;
		SQLiteDatabase db = null;

		try {
			db = getReadableDatabase();
			// Example order: rows with DMID 1 come first, within them higher DMIDPR first, then
			// ascending IDSERVER. String.valueOf turns a null app name into the text null,
			// matching how inserts store it.
			c = db.rawQuery("Select " + ID_COLUMN + "," + IDSERVER_COLUMN + "," + OPERID_COLUMN + "," + MAP_COLUMN + "," +
					SQL_COLUMN + "," + DMID_COLUMN + "," + DMIDPR_COLUMN + " FROM " + MASTER_REPLICA_IQUEUE_TABLE_NAME +
					" WHERE " + STATUS_COLUMN + "=1 AND " + APPNAME_COLUMN + "=? ORDER BY " + DMID_COLUMN +
					" DESC," + DMIDPR_COLUMN + " DESC," + IDSERVER_COLUMN, new String[] {String.valueOf(strAppName)});

			while(c.moveToNext()) {
				final MasterReplicaIQueueRow row = new MasterReplicaIQueueRow();

				// Indexes 0 to 6 follow the column order of the SELECT above; only a DMID of
				// exactly 1 counts as true, and MAP is returned still as Base64 text.
				row.setId(c.getInt(0));
				row.setServerId(c.getInt(1));
				row.setOperId(c.getString(2));
				row.setMap(c.getString(3));
				row.setSql(c.getString(4));
				row.setIsDmid((c.getInt(5) == 1));
				row.setDmidpr(c.getInt(6));

				retVal.add(row);
			}
		}
		finally {
			Utils.closeCursorSafely(c);
			Utils.closeSQLiteDatabaseSafely(db);
		}

		return (retVal);
	}

	public synchronized void deleteFromMasterReplicaIQueue(final String id) {
		SQLiteDatabase db = getWritableDatabase();

		try {
			// An id with no matching row deletes nothing.
			db.delete(MASTER_REPLICA_IQUEUE_TABLE_NAME, ID_COLUMN + "=?", new String[] {id});
		}
		finally {
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}

	public synchronized void deleteAllFromMasterReplicaIQueue() {
		SQLiteDatabase db = getWritableDatabase();

		try {
			db.delete(MASTER_REPLICA_IQUEUE_TABLE_NAME, null, null);
		}
		finally {
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}

	public synchronized int addNewOperationsToIQueue(final RplService rpl, final BatchOperations operations, final String strAppName, int nDebugMode) throws Exception {
		SQLiteDatabase db = getWritableDatabase();
		int retVal = 0;

		try {
			boolean bSuccess = false;
			SqlData data;

			// The loop ends when the batch has no more operations or the service reports the batch
			// download as paused.
			while(((data = operations.GetNextOperation()) != null) && !rpl.checkIfBatchDownloadPaused()) {
				final String strOperId = data.getOperId();

				// The check also sees rows inserted earlier in this loop, so an OPERID repeated
				// within one batch is stored once.
				if(!operIdExists(db, strOperId)) {
					final String strSql = data.RegenerateSql();
					final String strInstr = "Insert Into " + MASTER_REPLICA_IQUEUE_TABLE_NAME + " (" +
							IDSERVER_COLUMN + "," +
							OPERID_COLUMN + "," +
							TIMESTAMP_COLUMN + "," +
							OPER_COLUMN + "," +
							DMID_COLUMN + "," +
							PMAP_COLUMN + "," +
							MAP_COLUMN + "," +
							SQL_COLUMN + "," +
							STATUS_COLUMN + "," +
							APPNAME_COLUMN + "," +
							DMIDPR_COLUMN +
							") Values(" +
							data.getRecordId() + "," +
							"?," +
							"?," +
					 		data.getSqlType() + "," +
							(data.getIsDmId() ? 1 : 0) + "," +
							data.getPriorityMap() + "," +
							"?," +
							"?,0," + "?," +
							data.getDmIdPr() +
							")";

					// Text values are bound as arguments instead of being embedded in the statement
					db.execSQL(strInstr, new Object[] {
							data.getOperId(),
							String.valueOf(data.getTimestamp()),
							Base64.encodeBytes(ListBinParam.Serialize(data.getMappings())),
							strSql,
							String.valueOf(strAppName)
					});

					if(nDebugMode > 0) {
						RplLogger.LogDebug(" *** RPL REC: Operations: " + strSql);
					}
				}
				else {
					if(nDebugMode > 0) {
						RplLogger.LogDebug(" *** RPL REC: OperID: " + strOperId + " exists. Continue.");
					}
				}

				// Counts every operation read, duplicates included: 5 operations with 2 already
				// queued insert 3 rows and return 5.
				++retVal;
			}

			// Rows inserted with STATUS 0 stay invisible to getPendingIQueueRows until this
			// update. It flips the STATUS 0 rows of every app, including rows left by an earlier
			// call that threw, and is tried up to 10 times, 100 ms apart. If all tries fail, the
			// method still returns normally and those rows stay at 0.
			for(int i = 0; ((i < 10) && !bSuccess); ++i) {
				try {
					db.execSQL("Update " + MASTER_REPLICA_IQUEUE_TABLE_NAME + " set STATUS=1 WHERE STATUS=0");

					bSuccess = true;
				}
				catch(Exception e) {
					e.printStackTrace();
					Thread.sleep(100);
				}
			}
		}
		finally {
			Utils.closeSafely(db);
		}

		return retVal;
	}
}
