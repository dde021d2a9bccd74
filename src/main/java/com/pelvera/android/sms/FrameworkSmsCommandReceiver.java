package com.pelvera.android.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

public class FrameworkSmsCommandReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try 
		{
			context = context.getApplicationContext();
			FrameworkSmsUtils.DebugLog("FrameworkSmsCommandReceiver.onReceive()");
			// Every broadcast is handed to the job service before the command check, so it gets
			// each SMS whatever the check decides. The current result code travels as the "result"
			// extra.
			FrameworkSmsReceiverJobIntentService.enqueueWork(context, intent.setClass(context, FrameworkSmsReceiverJobIntentService.class).putExtra("result", getResultCode()));
			
			int result = isCommandSms((IXoneAndroidApp) context, intent);
			
			if (result > 0)
			{
				if (result == FrameworkSmsUtils.COMMAND_EXTRA_DELETESMS)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						FrameworkSmsUtils.DebugLog("Error, android version >= KitKat. Cannot abort command SMS broadcast.");

					// Only a result equal to COMMAND_EXTRA_DELETESMS reaches here. On API 19 and
					// above the abort is still attempted, but the log records that it cannot take
					// effect.
					abortBroadcast();
				}
			}
		} 
		catch (Exception ex) 
		{		
			ex.printStackTrace();
		}		
	}
	
	private int isCommandSms(IXoneAndroidApp app, Intent intent)
	{
		Bundle extras = intent.getExtras();
		
		if (extras == null)
			return 0;

		// The sender comes from the first part only. The bodies of all parts are joined in order
		// to rebuild the full text.
		SmsMessage[] messages = Utils.getMessagesFromIntent(intent);
		
		if (messages.length <= 0)
			return 0;
		
		String phone = messages[0].getOriginatingAddress();
		StringBuilder builder = new StringBuilder();
		
		for (SmsMessage msg : messages)
			builder.append(msg.getMessageBody());
		
		return isCommand(app, phone, builder.toString());
	}
	
	private int isCommand(IXoneAndroidApp app, String phone, String msg)
	{
		if (TextUtils.isEmpty(msg))
			return 0;
		
		int r = FrameworkSmsDecoder.isCommand(app, phone, msg);
		
		// Negative decoder results fold into 0, so only positive values count as commands.
		return Math.max(r, 0);
	}
}
