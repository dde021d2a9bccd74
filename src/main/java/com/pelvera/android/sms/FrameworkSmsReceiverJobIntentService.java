package com.pelvera.android.sms;

import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

/**
 * Decodes received SMS off the broadcast thread: the parts of the message are joined in order and
 * handed, with the sender of the first part, to FrameworkSmsDecoder.
 */
public class FrameworkSmsReceiverJobIntentService extends JobIntentService
{
	public static void enqueueWork(Context context, Intent intent)
	{
		enqueueWork(context, FrameworkSmsReceiverJobIntentService.class, R.id.sms_receiver_service_id, intent);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent)
	{
		try
		{
			SmsMessage[] messages = Utils.getMessagesFromIntent(intent);
			if (messages == null || messages.length <= 0)
			{
				FrameworkSmsUtils.DebugLog("FrameworkSmsReceiverJobIntentService: no messages in intent");
				return;
			}

			String sSender = messages[0].getOriginatingAddress();
			StringBuilder sbBody = new StringBuilder();
			for (SmsMessage message : messages)
			{
				if (message != null && message.getMessageBody() != null)
					sbBody.append(message.getMessageBody());
			}

			if (TextUtils.isEmpty(sbBody))
				return;

			FrameworkSmsDecoder.decode((IXoneAndroidApp) getApplicationContext(), sSender, sbBody.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
