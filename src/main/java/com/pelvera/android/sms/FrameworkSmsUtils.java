package com.pelvera.android.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

public class FrameworkSmsUtils
{
	public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	public static final int SMS_REC_ID = 1015;
	public static final int NO_COMMAND_ACTION = 0;
	public static final String SMS_APP_SHARE_NAME = "com.pelvera.sms.apps";
	public static final String SMS_KEY_APP_SHARE_NAME = "appname";
	public static final String SMS_KEY_COMMAND_SHARE_NAME = "command";
	public static final String SMS_KEY_CONNSTRING_SHARE_NAME = "connstring";

	public static final String COMMAND_CONTAINS = "contains";
	public static final String COMMAND_ENDWITH = "endwith";
	public static final String COMMAND_EQUALS = "equals";
	public static final String COMMAND_STARTWITH = "startwith";
	public static final String COMMAND_SENDER = "sender";
	public static final String ACTION_EXECUTE = "execute";
	public static final String ACTION_NOTIFY = "notify";
	public static final String ACTION_INSERT = "insert";
	public static final String SMS_FILE = "sms.ini";
	/**
	 * Decoder results read by the receiver. Only COMMAND_EXTRA_DELETESMS leads it to abort the
	 * broadcast.
	 */
	public static final int COMMAND_EXTRA_DELETESMS = 1;
	public static final int COMMAND_EXTRA_KEEPSMS = 2;

	/**
	 * Builds "Parent.App.Item", plus ".index" when index >= 0. For example
	 * ("appname","crm","command",3) gives "appname.crm.command.3", and index -1 gives
	 * "appname.crm.command". An empty parent gives "".
	 */
	public static String createArrayPatternFromPreferences(String ParentName,
			String AppName, String ItemName, int index)
	{
		if (TextUtils.isEmpty(ParentName))
			return "";

		StringBuilder builder = new StringBuilder(ParentName);
		
		builder.append('.');
		builder.append(AppName);
		builder.append('.');
		builder.append(ItemName);
		
		if (index >= 0)
		{
			builder.append('.');
			builder.append(index);
		}
		
		return builder.toString();
	}

	protected static void DebugLog(String msg)
	{
		Utils.DebugLog("XOneSMS", msg);
	}
	
	public static String getPreferenceString(IXoneAndroidApp app, String key)
	{
		SharedPreferences prefs = app
				.getSharedPreferences(SMS_APP_SHARE_NAME, Context.MODE_PRIVATE);

		// A missing key and a stored empty string both return "".
		return prefs.contains(key) ? prefs.getString(key, "") : "";
	}
}
