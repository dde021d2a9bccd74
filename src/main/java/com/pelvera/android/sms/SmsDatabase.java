package com.pelvera.android.sms;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.SmsManager;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.util.ArrayList;

/**
 * A single SQLite-backed outgoing queue. STATUS is 0 for queued, 1 once handed to SmsManager while
 * the sent result is pending, and -1 after a failed send waiting for retry.
 */
public class SmsDatabase extends SQLiteOpenHelper
{
	private final static String DATABASE_FILE = "sms.db";
	private final static int DATABASE_VERSION = 1;
	private static SmsDatabase instance = null;
	private final IXoneAndroidApp app;
	
	private SmsDatabase(IXoneAndroidApp app)
	{
		super((Context)app, DATABASE_FILE, null, DATABASE_VERSION);
		this.app = app;
	}

	/**
	 * With openifexists true, a missing database file gives null, so callers that only read the
	 * queue never create it. Once an instance exists it is returned whatever the arguments.
	 */
	public static synchronized SmsDatabase getInstance(IXoneAndroidApp app, boolean openifexists)
	{
		if (instance != null)
			return instance;
		
		if (openifexists)
		{
			File file = ((Context)app).getDatabasePath(DATABASE_FILE);
	
			if (file == null)
				return null;
			
			if (!file.exists())
				return null;
		}
		
		instance = new SmsDatabase(app);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE SMS_QUEUE(ID INTEGER PRIMARY KEY AUTOINCREMENT, PHONENUMBER TEXT, SMSTEXT TEXT, STATUS INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// An upgrade drops the table, losing every queued message.
		db.execSQL("DROP TABLE IF EXISTS " + "SMS_QUEUE");
		onCreate(db);
	}
	
	public synchronized void addNewSms(String phonenumber, String smstext)
	{
		final SQLiteDatabase db = this.getWritableDatabase();
		
		try
		{
			ContentValues data = new ContentValues();
			data.put("PHONENUMBER", phonenumber);
			data.put("SMSTEXT", smstext);
			data.put("STATUS", 0);
			db.insert("SMS_QUEUE", null, data);
		}
		finally
		{
			// Every method closes the database when done, and the next call reopens it through
			// getWritableDatabase.
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}

	public synchronized void sendUnsentSms()
	{
		final SQLiteDatabase db = this.getWritableDatabase();
		Cursor cu = null;
		
		try
		{
			// Picks up both new rows and rows marked for retry after an error.
			cu = db.query("SMS_QUEUE", null, "STATUS = 0 OR STATUS = -1", null, null, null, null);

			if(cu.moveToFirst())
			{
				do
				{
					// The network is checked before each row. When it is down, a delayed pass is
					// scheduled and the rest of the rows stay at 0 or -1.
					if (!app.isMobileNetworkAvailable())
					{
						FrameworkSmsUtils.DebugLog("sendUnsentSms(): Mobile network is not available, scheduling for later");
						SmsSenderService.start(app, false);
						break;
					}

					try
					{
					String id = cu.getString(cu.getColumnIndex("ID"));
					String phone = cu.getString(cu.getColumnIndex("PHONENUMBER"));
					String message = cu.getString(cu.getColumnIndex("SMSTEXT"));
	
					SmsManager smsManager = SmsManager.getDefault();
					ArrayList<String> parts = smsManager.divideMessage(message); 
				    ArrayList<PendingIntent> piArr = new ArrayList<PendingIntent>();
					
				    if (parts.size() <= 1)
				    {
				    	Intent pi = new Intent((Context) app, SmsSentResult.class);
				    	pi.putExtra("sId", id);
					    // The row ID is the request code, so each row gets its own PendingIntent
					    // carrying its own sId. The ID must fit in an int.
					    PendingIntent sentPI = PendingIntent.getBroadcast((Context) app, Integer.parseInt(id), pi, PendingIntent.FLAG_UPDATE_CURRENT);
			    		smsManager.sendTextMessage(phone, null, message, sentPI, null);
				    }
				    else
				    {
					    for (int n = 0; n < parts.size(); n++)
					    {
							Intent pi = new Intent((Context) app, SmsSentResult.class);
						    pi.putExtra("sId", id);
						    // Every part uses the same request code and extras, so each part's
						    // sent result reaches SmsSentResult with the same sId.
						    piArr.add(PendingIntent.getBroadcast((Context) app, Integer.parseInt(id), pi, PendingIntent.FLAG_UPDATE_CURRENT));
					    }
					    
					    smsManager.sendMultipartTextMessage(phone, null, parts, piArr, null);        
				    }
	
					// Status 1 is set only after the send call returns. If it throws, this row
					// keeps its old status and the pass goes on with the next row.
					ContentValues data = new ContentValues();
					data.put("STATUS", 1);
					db.update("SMS_QUEUE", data, "ID = " + id, null);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				while(cu.moveToNext());
			}
			else
			{
				FrameworkSmsUtils.DebugLog("No queued messages to send.");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			Utils.closeCursorSafely(cu);
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}

	public synchronized int deleteUnsentSms()
	{
		final SQLiteDatabase db = this.getWritableDatabase();
		
		try
		{
			// Removes only rows not yet handed off and returns how many were removed.
			return db.delete("SMS_QUEUE", "STATUS = 0 OR STATUS = -1", null);
		}
		finally 
		{
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}

	public synchronized void resetSendingSmsStatus()
	{
		final SQLiteDatabase db = this.getWritableDatabase();

		try
		{
			ContentValues data = new ContentValues();
			data.put("STATUS", 0);
			// Rows left at 1 by an earlier run never got a result, so they go back to 0 to be sent
			// again.
			int affected = db.update("SMS_QUEUE", data, "STATUS = 1", null);

			if (affected != 0) 
				FrameworkSmsUtils.DebugLog("resetSendingSmsStatus(): " + affected + " rows affected.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		finally 
		{
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}

    public synchronized void deleteSentSms(String id)
    {
		final SQLiteDatabase db = this.getWritableDatabase();

        try
        {
			int affected = db.delete("SMS_QUEUE", "ID = ?", new String[] { id });

        	if (affected == 1)
                FrameworkSmsUtils.DebugLog("deleteSentSms(): Sms deleted correctly");
        	else
                FrameworkSmsUtils.DebugLog("deleteSentSms(): Rows affected: " + affected);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        } 
		finally 
		{
			Utils.closeSQLiteDatabaseSafely(db);
		}
    }
 
    public synchronized void setRetryByErrorStatus(String id)
    {
       	final SQLiteDatabase db = this.getWritableDatabase();
      	
        try
        {
           	ContentValues data = new ContentValues();
           	data.put("STATUS", -1);
           	int affected = db.update("SMS_QUEUE", data, "ID = ?", new String[] { id }); 

           	if (affected == 1)
           		FrameworkSmsUtils.DebugLog("setRetryByErrorStatus(): Sms set to retry correctly");
           	else
            	FrameworkSmsUtils.DebugLog("setRetryByErrorStatus(): Error, rows affected: " + affected);
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
		finally 
		{
			Utils.closeSQLiteDatabaseSafely(db);
		}
    }
}
