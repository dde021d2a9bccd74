/*
 * Records debug data into a local "debug.db" SQLite file with a queue table and an error_log
 * table. Each static method gets a lazily created shared helper, opens a writable database, runs
 * one statement and closes the database in finally. Any exception is printed and swallowed, so a
 * logging call never throws to its caller.
 */
package com.pelvera.android.debug;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvera.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReplicaDebug extends SQLiteOpenHelper 
{
    private static final String DEBUG_DATABASE = "debug.db";
    
    private static final String QUEUE_TABLE_CREATE = "CREATE TABLE master_replica_queue(ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,ROWID TEXT,OPERID TEXT,TIMESTAMP TEXT,OPER INTEGER,MID INTEGER,SQL TEXT,DMID INTEGER,CONDITIONAL INTEGER,TBL TEXT,TYPE INTEGER,APPNAME TEXT)";
    private static final String ERROR_TABLE_CREATE = "CREATE TABLE error_log(ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,CODE TEXT,MODULO TEXT,MESSAGE TEXT,APPNAME TEXT)";
    
    private static ReplicaDebug instance = null;
        
    /**
     * Stores the application context, so the static instance does not hold the caller's Activity.
     */
    private ReplicaDebug(Context context) {
        super(context.getApplicationContext(), DEBUG_DATABASE, null, 1);        
    }   

    /**
     * Runs only when the file is first created at version 1, and builds both tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	if (db == null)
            return;

        db.execSQL(QUEUE_TABLE_CREATE);        
        db.execSQL(ERROR_TABLE_CREATE);
    }
    
    @Override
    public String getDatabaseName() {
    	return DEBUG_DATABASE;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {      
    }
    
    /**
     * Creates the helper on the first call, and reuses it for every later call.
     */
    private static ReplicaDebug getInstance(Context context) 
    {    	
    	ReplicaDebug result = instance;
    	
    	if (result == null)
    	{
    		instance = new ReplicaDebug(context);
			result = instance;
    	}
    	
        return result;
    }
    
    /**
     * Executes the caller's script as-is against the debug database, so it must be a complete
     * statement that is valid for these tables.
     */
    public static void LogReplicaRecord(Context context, String Script)
    {
    	SQLiteDatabase database = null;
    	
	    try
	    {    
	        database = ReplicaDebug.getInstance(context).getWritableDatabase();
	        
	        database.execSQL(Script);	        
	    }
	    catch (Exception ex)
	    {
	      ex.printStackTrace();
	    }
	    finally 
	    {	    	
	    	closeSafely(database);
	    }
    }
    
    /**
     * Stores the script as text and does not run it. The row gets TYPE 1, and the timestamp is
     * text in the default locale's date-time format.
     */
    public static void LogNonReplicaRecord(Context context, String AppName, String Script)
    {
    	SQLiteDatabase database = null;
    	
	    try
	    {    
	        database = ReplicaDebug.getInstance(context).getWritableDatabase();
	        
	        Calendar c = Calendar.getInstance(); 
	        Date date = c.getTime();
            	            	        	    		        
	        database.execSQL("Insert Into master_replica_queue (APPNAME,TIMESTAMP,SQL,TYPE) Values(?,?,?,1)",
	        				 new Object[] { AppName, SimpleDateFormat.getDateTimeInstance().format(date), Script });
	    }
	    catch (Exception ex)
	    {	      
	      ex.printStackTrace();
	    }
	    finally 
	    {	    	
	    	closeSafely(database);
	    }
    }
    
    public static void LogError(Context context, String AppName, String ErrorCode, String Error)
    {
    	SQLiteDatabase database = null;
    	
        try
        {
	        database = ReplicaDebug.getInstance(context).getWritableDatabase();
            database.execSQL("INSERT INTO error_log(APPNAME, CODE, MESSAGE) VALUES(?,?,?)",
                    new Object[] { AppName, ErrorCode, Error });           
        }
        catch (Exception err)
        {
        	err.printStackTrace();
        }
        finally 
        {	    	
        	closeSafely(database);
        }
    }
    
    /**
     * The code is always the literal '-1003'. The message is built before the database is opened,
     * so a failure there opens nothing.
     */
    public static void LogError(Context context, String AppName , Exception ex)
    {
    	SQLiteDatabase database = null;
    	
    	try
        {	    			
    		String szMessage = Utils.getThrowableMessage(ex);

    		database = ReplicaDebug.getInstance (context).getWritableDatabase();
    		
	        database.execSQL("INSERT INTO error_log(APPNAME, CODE, MESSAGE) VALUES(?,'-1003',?)",
	                new Object[] { AppName, szMessage });        	
        }
        catch (Exception err)
        {
        	err.printStackTrace();
        }
        finally
        {  	
        	closeSafely(database);
        }
    }
    
    /**
     * db is null when getWritableDatabase failed. Closing after each call means the next
     * getWritableDatabase reopens the file.
     */
    private static void closeSafely(SQLiteDatabase db){
    	
    	if (db == null)
			return;
		
		if (!db.isOpen())
			return;
		
    	try {  
    		db.close();
		} catch (Exception e) {			
			e.printStackTrace();
		}
    }
}
