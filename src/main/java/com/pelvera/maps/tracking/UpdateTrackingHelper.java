/*
 * Opens an existing SQLite file and writes location fixes and provider status changes into two
 * tables whose names come from the license ini. It can also queue a copy of each write as SQL text
 * in master_replica_queue. The constructor checks the file, turns on write-ahead logging and
 * creates both tables if they are missing. The runnables call hasMinimumAccuracy and
 * insertTrackingRow for fixes, and insertProviderStatusRow for status changes. Each insert opens
 * the writable database, does the optional local insert, builds a replicated INSERT with a
 * generated row id, queues it, and closes the database again.
 */
package com.pelvera.maps.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class UpdateTrackingHelper extends SQLiteOpenHelper 
{
	private final static String TABLE_MASTER_REPLICA_QUEUE = "master_replica_queue";
	
	private final static String KEY_DATABASE_ROWID = "ROWID";
	private final static String KEY_DATABASE_PROVIDER = "PROVIDER";
	private final static String KEY_DATABASE_ACCURACY = "ACCURACY";
	private final static String KEY_DATABASE_ALTITUDE = "ALTITUDE";
	private final static String KEY_DATABASE_LATITUDE = "LATITUDE";
	private final static String KEY_DATABASE_LONGITUDE = "LONGITUDE";
	private final static String KEY_DATABASE_BEARING = "BEARING";
	private final static String KEY_DATABASE_SPEED = "SPEED";
	private final static String KEY_DATABASE_STATUS = "STATUS";
	private final static String KEY_DATABASE_DATE = "DATE";
	private final static String KEY_DATABASE_ID = "ID";
	private final static String KEY_DATABASE_TIME = "TIME";
	private final static String KEY_DATABASE_MID = "MID";
	private final static String KEY_DATABASE_LICENSE = "LICENSE";
	private final static String KEY_DATABASE_PIN = "PIN";
	
	/**
	 * Both table names come from the license ini. An empty name turns off table creation and every
	 * insert for that table.
	 */
	private final String sLocationTrackingTableName;
	private final String sLocationTrackingStatusTableName;
	/**
	 * The largest accepted accuracy radius in meters. -1, which is also the fallback, turns the
	 * filter off.
	 */
	private final float nMinimumAccuracy;
	/**
	 * The local insert and replication are independent switches: the local insert defaults to off
	 * and replication to on.
	 */
	private final boolean bSaveOnLocalDatabase;
	private final boolean bReplicate;
	private final LicenseInfo licenseInfo;
	
	public UpdateTrackingHelper(final Context context, final File fDatabaseFile, 
			final IniFileHandler ifhApp, final IniFileHandler ifhLicense) throws FileNotFoundException
	{
		// Version 1, with empty onCreate and onUpgrade, means the schema is built by this
		// constructor rather than by SQLiteOpenHelper callbacks.
		super(context.getApplicationContext(), fDatabaseFile.getAbsolutePath(), null, 1);

		if (ifhApp == null)
			throw new NullPointerException("ifhApp == null");
		
		if (ifhLicense == null)
			throw new NullPointerException("ifhLicense == null");

		licenseInfo = new LicenseInfo(context, ifhLicense);
		sLocationTrackingTableName = StringUtils.SafeToString(ifhLicense.getValue("LocationTrackingTableName"), "");
		sLocationTrackingStatusTableName = StringUtils.SafeToString(ifhLicense.getValue("LocationTrackingStatusTableName"), "");
		nMinimumAccuracy = (float) NumberUtils.SafeToDouble(ifhApp.getValue("LocationTrackingMinimumAccuracy"), -1.0f);
		bSaveOnLocalDatabase = NumberUtils.SafeToBool(ifhApp.getValue("LocationTrackingSaveOnLocalDatabase"), false);
		bReplicate = NumberUtils.SafeToBool(ifhApp.getValue("LocationTrackingReplicate"), true);
		
		// This check runs before getWritableDatabase, which would otherwise create an empty
		// database at this path. A missing file or a directory is refused.
		if (fDatabaseFile.exists() == false)
			throw new FileNotFoundException(fDatabaseFile.getAbsolutePath() + " does not exist");
		
		if (fDatabaseFile.isDirectory())
			throw new FileNotFoundException(fDatabaseFile.getAbsolutePath() + " is a directory");
		
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
    		setWriteAheadLoggingEnabled(true);
		}

		// Both tables are created once per helper and the connection is closed right after; later
		// inserts reopen it.
		synchronized (this) 
		{
			final SQLiteDatabase sqldbTrackingDatabase = getWritableDatabase();
			
			try
			{
				createTrackingTable(sqldbTrackingDatabase);
	    		createTrackingStatusTable(sqldbTrackingDatabase);
			}
			finally
			{
				Utils.closeSQLiteDatabaseSafely(sqldbTrackingDatabase);
			}
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * Runs on each open of the connection, before onCreate or onUpgrade, and enables write-ahead
	 * logging for that connection.
	 */
	@Override
	public void onConfigure(SQLiteDatabase db) 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			db.enableWriteAheadLogging();
		}
	}

	/**
	 * CREATE TABLE IF NOT EXISTS leaves an existing table and its rows untouched, so building a
	 * helper again on the same file is harmless.
	 */
	private synchronized void createTrackingTable(SQLiteDatabase db)
	{
		if (TextUtils.isEmpty(sLocationTrackingTableName))
			return;
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + sLocationTrackingTableName + "(" +
				KEY_DATABASE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_DATABASE_PROVIDER + " TEXT, " +
				KEY_DATABASE_ACCURACY + " REAL, " +
				KEY_DATABASE_ALTITUDE + " REAL, " +
				KEY_DATABASE_LATITUDE + " REAL, " +
				KEY_DATABASE_LONGITUDE + " REAL, " +
				KEY_DATABASE_BEARING + " REAL, " +
				KEY_DATABASE_SPEED + " REAL, " +
				KEY_DATABASE_DATE + " TEXT, " +
				KEY_DATABASE_TIME + " TEXT)");
	}

	/**
	 * The status table holds the provider, the status text, and the local date and time of the
	 * change, under an autoincrement ID.
	 */
	private synchronized void createTrackingStatusTable(SQLiteDatabase db)
	{
		if (TextUtils.isEmpty(sLocationTrackingStatusTableName))
			return;
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + sLocationTrackingStatusTableName + "(" +
				KEY_DATABASE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				KEY_DATABASE_PROVIDER + " TEXT, " +
				KEY_DATABASE_STATUS + " TEXT, " +
				KEY_DATABASE_DATE + " TEXT, " +
				KEY_DATABASE_TIME + " TEXT)");
	}

	/**
	 * A fix is ignored without logging when the table name is empty; a null location is logged and
	 * skipped.
	 */
	public synchronized void insertTrackingRow(final Location location) throws IOException
	{
		if (TextUtils.isEmpty(sLocationTrackingTableName))
			return;
		
		if (location == null)
		{
			TrackingUtils.DebugLog("insertTrackingRow(): Error, location == null");
			return;
		}
		

		// New formatters are built on every call. Locale.US keeps ASCII digits, and the default
		// time zone applies, so the stored day and time are device-local.
		final SimpleDateFormat sdfDates = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		final SimpleDateFormat sdfTimes = new SimpleDateFormat("HH:mm:ss", Locale.US);
		
		// The date and time come from the fix's own timestamp, not from the moment of insertion.
		final Date dLocation = new Date(location.getTime());
		final String sDate = sdfDates.format(dLocation);
		final String sTime = sdfTimes.format(dLocation);
		
		final SQLiteDatabase sqldbTrackingDatabase = getWritableDatabase();
		
		try
		{
			final String sProvider = location.getProvider();
			final float fGpsAccuracy = location.getAccuracy();
			final double dGpsAltitude = location.getAltitude();
			final double dGpsLatitude = location.getLatitude();
			final double dGpsLongitude = location.getLongitude();
			final float fGpsGroundBearing = location.getBearing();
			final float fGpsGroundSpeedMs = location.getSpeed();
			
			if (bSaveOnLocalDatabase) 
			{
				final ContentValues initialValues = new ContentValues();
		        initialValues.put(KEY_DATABASE_PROVIDER, sProvider);
		        initialValues.put(KEY_DATABASE_ACCURACY, fGpsAccuracy);
		        initialValues.put(KEY_DATABASE_ALTITUDE, dGpsAltitude);
		        initialValues.put(KEY_DATABASE_LATITUDE, dGpsLatitude);
		        initialValues.put(KEY_DATABASE_LONGITUDE, dGpsLongitude);
		        initialValues.put(KEY_DATABASE_BEARING, fGpsGroundBearing);
		        initialValues.put(KEY_DATABASE_SPEED, fGpsGroundSpeedMs);
				initialValues.put(KEY_DATABASE_DATE, sDate);
				initialValues.put(KEY_DATABASE_TIME, sTime);
				
				final long nId = sqldbTrackingDatabase.insert(sLocationTrackingTableName, null, initialValues);
				
				// A failed local insert returns before replication, so the queue gets no copy of a
				// fix the local table rejected. With bSaveOnLocalDatabase off, this check is
				// skipped and replication proceeds alone.
				if (nId == -1)
				{
					TrackingUtils.DebugLog("insertTrackingRow(): Error inserting new tracking row, nId == -1");
					return;
				}
			}

			if (bReplicate)
			{
				// The same row id goes into both the statement's ROWID and the queue row, which
				// ties the two together.
				final String sRowId = generateRowId(licenseInfo.getDbId(), licenseInfo.getMid());
				
				// The statement is only stored as text in the queue, not run here. It names ROWID,
				// MID, LICENSE and PIN, which the local table created above does not have. Only
				// string values pass through escapeSqlLiteral; numbers are joined in as Java
				// decimal text.
				final String sSQL = "INSERT INTO " + sLocationTrackingTableName 
					+ "(ROWID,PROVIDER,ACCURACY,ALTITUDE,LATITUDE,LONGITUDE,BEARING,SPEED,DATE,TIME,MID,LICENSE,PIN) VALUES ('"
					+ sRowId + "','"
					+ escapeSqlLiteral(sProvider) + "',"
					+ fGpsAccuracy + ","
					+ dGpsAltitude + ","
					+ dGpsLatitude + ","
					+ dGpsLongitude + ","
					+ fGpsGroundBearing + ","
					+ fGpsGroundSpeedMs + ",'"
					+ sDate + "','"
					+ sTime + "',"
					+ licenseInfo.getMid() + ",'"
					+ escapeSqlLiteral(licenseInfo.getLicenseNumber()) + "','"
					+ escapeSqlLiteral(licenseInfo.getDeviceId()) + "')";
					
				insertRowInReplicaQueue(sqldbTrackingDatabase, sLocationTrackingTableName, sRowId, sSQL);
			}
		}
		finally
		{
			Utils.closeSQLiteDatabaseSafely(sqldbTrackingDatabase);
		}
	}		
	
	/**
	 * Status rows take the current time rather than a fix time, and empty provider or status text
	 * is logged and skipped.
	 */
	public synchronized void insertProviderStatusRow(String sProvider, String sStatus) throws IOException
	{
		if (TextUtils.isEmpty(sLocationTrackingStatusTableName))
			return;
		
		if (TextUtils.isEmpty(sProvider))
		{
			TrackingUtils.DebugLog("insertProviderStatusRow(): Error, sProvider == null");
			return;
		}
			
		if (TextUtils.isEmpty(sStatus))
		{
			TrackingUtils.DebugLog("insertProviderStatusRow(): Error, sStatus == null");
			return;
		}
		
		final SimpleDateFormat sdfDates = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		final SimpleDateFormat sdfTimes = new SimpleDateFormat("HH:mm:ss", Locale.US);
		
		final Date dLocation = new Date();
		final String sDate = sdfDates.format(dLocation);
		final String sTime = sdfTimes.format(dLocation);
		
		final SQLiteDatabase sqldbTrackingDatabase = getWritableDatabase();

		try
		{
			if (bSaveOnLocalDatabase) 
			{
				final ContentValues initialValues = new ContentValues();
		        initialValues.put(KEY_DATABASE_PROVIDER, sProvider);
		        initialValues.put(KEY_DATABASE_STATUS, sStatus);
		        initialValues.put(KEY_DATABASE_DATE, sDate);
		        initialValues.put(KEY_DATABASE_TIME, sTime);
		        
		        final long nId = sqldbTrackingDatabase.insert(sLocationTrackingStatusTableName, null, initialValues);

		        // As with fixes, a failed local insert stops before anything is queued.
		        if (nId == -1)
	        	{
	        		TrackingUtils.DebugLog("insertProviderEnabledRow(): Error inserting new tracking row, nId == -1");
	        		return;
	        	}
			}

			if (bReplicate)
			{
				final String sRowId = generateRowId(licenseInfo.getDbId(), licenseInfo.getMid());
				
				final String sSQL = "INSERT INTO " + sLocationTrackingStatusTableName 
						+ "(ROWID,PROVIDER,STATUS,DATE,TIME,MID,LICENSE,PIN) VALUES ('"
						+ sRowId + "','"
						+ escapeSqlLiteral(sProvider) + "','"
						+ escapeSqlLiteral(sStatus) + "','"
						+ sDate + "','"
						+ sTime + "',"
						+ licenseInfo.getMid() + ",'"
						+ escapeSqlLiteral(licenseInfo.getLicenseNumber()) + "','"
						+ escapeSqlLiteral(licenseInfo.getDeviceId()) + "')";

				insertRowInReplicaQueue(sqldbTrackingDatabase, sLocationTrackingStatusTableName, sRowId, sSQL);
			}
		}
		finally
		{
			Utils.closeSQLiteDatabaseSafely(sqldbTrackingDatabase);
		}
	}

	// Doubles single quotes so the value cannot break out of a quoted SQL literal.
	private static String escapeSqlLiteral(String sValue)
	{
		// Null comes back as null, which the concatenation in the callers writes as the text null
		// inside quotes; a'b becomes a''b.
		if (sValue == null)
			return null;
		
		return sValue.replace("'", "''");
	}

	/**
	 * Queues one replicated operation: OPER is 1 here, TIMESTAMP is the current date string, and
	 * TBL names the target table. A failed insert throws IOException, which leaves the calling
	 * insert method even though its local row may already be written.
	 */
	private synchronized void insertRowInReplicaQueue(SQLiteDatabase sqldbTrackingDatabase, 
			String sTableName, String sRowId, String sSQL) throws IOException
	{
		final String sCurrentDate = StringUtils.GetCurrentDateString();
		final String sOperId = generateOperId(sRowId, licenseInfo.getOperIdLength());

		final ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DATABASE_ROWID, sRowId);
        initialValues.put("OPERID", sOperId);
        initialValues.put("TIMESTAMP", sCurrentDate);
        initialValues.put("OPER", 1);
        initialValues.put("MID", licenseInfo.getMid());
        initialValues.put("SQL", sSQL);
        initialValues.put("TBL", sTableName);
						        
        final long nId = sqldbTrackingDatabase.insert(TABLE_MASTER_REPLICA_QUEUE, null, initialValues);
        
        if (nId == -1)
    	{
    		throw new IOException("insertRowInReplicaQueue(): Error inserting replica row, nId == -1");
    	}
	}
	
	/**
	 * Builds a 35-character uppercase id: the prefix "dbId-mid-1-" followed by hex from random
	 * UUIDs with the dashes removed. For nDbId 7 and nMid 1234, the prefix "7-1234-1-" has 9
	 * characters, so 26 hex characters follow. The loop always appends a second UUID, because one
	 * gives only 32 characters.
	 */
	private static String generateRowId(int nDbId, final int nMid)
	{
		final String sRowIdFormat = "%d-%d-1-";
		final String sRowIdFinal = String.format(Locale.US, sRowIdFormat, nDbId, nMid);

		final UUID uuid = UUID.randomUUID();
		final StringBuilder sbRowId = new StringBuilder(uuid.toString().replaceAll("-", ""));
		
		while (sbRowId.length() < 35)
		{
			sbRowId.append(UUID.randomUUID().toString().replace("-",""));
		}

		return (sRowIdFinal + sbRowId.toString()).substring(0, 35).toUpperCase();
	}

	/**
	 * Appends a dash and random UUID hex to the row id until nOperIdLength is reached, then cuts
	 * the result to exactly that length. With the default of 100 and a 35-character row id, the
	 * length grows from 36 to 68 to 100, so nothing is cut. A length of 36 or less keeps only a
	 * prefix of the row id and dash.
	 */
	private static String generateOperId(String sRowId, int nOperIdLength) 
	{
		final StringBuilder sb = new StringBuilder();
		
		sb.append(sRowId);
		sb.append('-');
		
		while (sb.length() < nOperIdLength) 
		{
			sb.append(UUID.randomUUID().toString().replace("-", ""));
		}
		
		if (sb.length() > nOperIdLength) 
		{
			sb.delete(nOperIdLength, sb.length());
		}
		
		return sb.toString();
	}


	/**
	 * Accepts a fix whose accuracy is at most nMinimumAccuracy: with 50, an accuracy of 50 passes
	 * and 50.5 fails. A fix without accuracy is rejected unless the filter is off, and with the
	 * filter off the location is never read.
	 */
	public boolean hasMinimumAccuracy(Location location) 
	{
		if (nMinimumAccuracy == -1.0f)
			return true;

		if (location.hasAccuracy() == false)
			return false;

		final float fPrecision = location.getAccuracy();
		
		return !(fPrecision > nMinimumAccuracy);
	}
}
