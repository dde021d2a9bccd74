package com.pelvera.android.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.concurrent.TimeUnit;

import xone.interfaces.IRuntimeObject;

public class SmsSenderService extends JobIntentService
{
	/**
	 * Schedules nothing when the database file does not exist, since there is then no queue to
	 * send.
	 */
	public static void start(IXoneAndroidApp app, boolean bInitialLaunch, long nWaitBeforeSend) 
	{
		SmsDatabase smsdb = SmsDatabase.getInstance(app, true);
		
		if (smsdb == null)
			return;

		Context context = (Context)app;
		Intent i = new Intent(context, SmsSenderService.class);
		i.putExtra("nWaitBeforeSend", nWaitBeforeSend);
		i.putExtra("bInitialLaunch", bInitialLaunch);
		enqueueWork(context, SmsSenderService.class, R.id.sms_sender_service_id, i);
	}

	public static void start(IXoneAndroidApp app, boolean bInitialLaunch)
	{
		// Uses the engine's retry interval, or 30 seconds when it is not available.
		start(app, bInitialLaunch, getRetryInterval(app));
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		Bundle extras = intent.getExtras();

		if (extras == null)
		{
			FrameworkSmsUtils.DebugLog("extras == null");
			return;
		}

		boolean bInitialLaunch = extras.getBoolean("bInitialLaunch", false);
		
		SmsDatabase smsdb = SmsDatabase.getInstance((IXoneAndroidApp) getApplicationContext(), true);
		
		// The reset happens only on the initial launch, so rows in flight are not resent during
		// retry passes.
		if (bInitialLaunch)
		{
			if (smsdb != null)
				smsdb.resetSendingSmsStatus();
		}
		
		long nWaitBeforeSend = extras.getLong("nWaitBeforeSend");

		if (nWaitBeforeSend > 0)
		{
			try 
			{
				// Blocks the worker thread for this many seconds. If interrupted, the rest of the
				// wait is skipped and the send pass runs anyway.
				TimeUnit.SECONDS.sleep(nWaitBeforeSend);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		
		if (smsdb != null)
			smsdb.sendUnsentSms();
	}

	private static long getRetryInterval(IXoneAndroidApp app)
	{
		try
		{
			IRuntimeObject smsEngine = app.GetReservedObject("SmsService");
			
			if (smsEngine == null)
				return 30;

			// A null or non-Long result throws here and is caught, falling back to 30.
			return (Long) smsEngine.Invoke("GetRetryInterval", 0, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return 30; // default retry interval in seconds
	}
}
