package com.pelvera.android.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.pelvera.interfaces.IXoneAndroidApp;

import xone.utils.IntentUtils;

/**
 * Handles the sent result for each queued message, identified by the "sId" extra. A missing extra
 * gives "", which matches no row.
 */
public class SmsSentResult extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		IXoneAndroidApp app = (IXoneAndroidApp) context.getApplicationContext();
		int resultCode = getResultCode();
		String id = IntentUtils.SafeGetString(intent, "sId", "");

		switch (resultCode)
		{
			// Success removes the row from the queue.
			case Activity.RESULT_OK:
				FrameworkSmsUtils.DebugLog("Message ID: " + id + " Status: RESULT_OK");
				SmsDatabase smsdb = SmsDatabase.getInstance(app, true);
				
				if (smsdb != null)
					smsdb.deleteSentSms(id);

				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				FrameworkSmsUtils.DebugLog("Message ID: " + id + " Status: RESULT_ERROR_GENERIC_FAILURE");
				// Failures mark the row -1 and schedule another pass after the retry interval.
				retry(app, id);
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				FrameworkSmsUtils.DebugLog("Message ID: " + id + " Status: RESULT_ERROR_NO_SERVICE");
				retry(app, id);
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				FrameworkSmsUtils.DebugLog("Message ID: " + id + " Status: RESULT_ERROR_NULL_PDU");
				retry(app, id);
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				FrameworkSmsUtils.DebugLog("Message ID: " + id + " Status: RESULT_ERROR_RADIO_OFF");
				retry(app, id);
				break;
			// Any other code leaves the row at status 1 until an initial launch resets it.
			default:
				FrameworkSmsUtils.DebugLog("Message ID: " + id + " Status: Unknown");
				break;
		}
	}

	private void retry(IXoneAndroidApp app, String id) 
	{
		SmsDatabase smsdb = SmsDatabase.getInstance(app, true);

		if (smsdb != null)
			smsdb.setRetryByErrorStatus(id);

		SmsSenderService.start(app, false);
	}
}
