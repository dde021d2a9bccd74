package com.pelvera.android.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import xone.utils.IniFileHandler;

public class FrameworkSmsManager 
{
	/**
	 * Loads the ini file and rebuilds the SMS preference store from it. It saves the app name, the
	 * connection string file path, and one entry for each field whose name starts with "rule".
	 */
	public static void createSmsData(IXoneAndroidApp app
			, File SmsFile
			, String Appname
			, File ConnectionStringFile) throws IOException
	{
		IniFileHandler iniFileHandler = new IniFileHandler();

		if (!iniFileHandler.LoadFile(SmsFile))
			throw new IOException("createSmsData(): Cannot parse ini file " + SmsFile.getAbsolutePath());

		// The store is wiped before the empty check. A file with no fields leaves the store empty,
		// and entries for other app names are erased too.
		cleanSmsPreference(app);
		
		LinkedHashMap<String, String> items = iniFileHandler.getFields();
		
		if (items.size() == 0)
			return;

		addAppNameToList(app, Appname);
		addConnectionString(app, Appname, ConnectionStringFile);

		int index = 0;

		for(String rule : items.keySet())
		{
			// The prefix check ignores case, so "Rule1" and "RULE2" both count.
			if (rule.toLowerCase().startsWith("rule"))
			{
				String value = items.get(rule);
				addValueToPreference(app, Appname, value, index);
			}

			// The index grows for every field, not only rules, so command keys follow file
			// position and can skip numbers. With fields rule1, foo, rule2 the keys end in
			// .command.0 and .command.2.
			++index;
		}
	}

    private static void cleanSmsPreference(IXoneAndroidApp app)
    {
        SharedPreferences.Editor ed = app
                .getSharedPreferences(FrameworkSmsUtils.SMS_APP_SHARE_NAME,
                        Context.MODE_PRIVATE).edit();
        ed.clear();
        ed.commit();
    }
	
	private static void addValueToPreference(IXoneAndroidApp app, String Appname, String values, int index)
	{
		String key = FrameworkSmsUtils.createArrayPatternFromPreferences(
				FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME, 
				Appname, 
				FrameworkSmsUtils.SMS_KEY_COMMAND_SHARE_NAME, 
				index);

		SharedPreferences.Editor ed = app
			.getSharedPreferences(FrameworkSmsUtils.SMS_APP_SHARE_NAME,
					Context.MODE_PRIVATE).edit();

		ed.putString(key, values);
		ed.commit();
	}

	private static void addConnectionString(IXoneAndroidApp app, String Appname, File ConnectionStringFile)
	{
		String key = FrameworkSmsUtils.createArrayPatternFromPreferences(
				FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME, 
				Appname, 
				FrameworkSmsUtils.SMS_KEY_CONNSTRING_SHARE_NAME, 
				-1);

		SharedPreferences.Editor ed = app
			.getSharedPreferences(FrameworkSmsUtils.SMS_APP_SHARE_NAME,
					Context.MODE_PRIVATE).edit();

		// Index -1 adds no suffix, so the key is "appname.<Appname>.connstring".
		ed.putString(key, ConnectionStringFile.getAbsolutePath());
		ed.commit();
	}
	
	/**
	 * The stored app list is one semicolon-separated string. The duplicate check ignores case, and
	 * a name not already present goes on the end.
	 */
	private static void addAppNameToList(IXoneAndroidApp app, String Appname)
	{
		String appname = FrameworkSmsUtils.getPreferenceString(app, FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME);
		
		if (TextUtils.isEmpty(appname))
		{
			appname = Appname;
		}
		else
		{
			// An exact match leaves the stored list unchanged.
			if (!appname.equals(Appname))
			{
				String[] apps = Pattern.compile(";").split(appname);
				boolean found = false;
				String lower = Appname.toLowerCase();
				StringBuilder builder = new StringBuilder();
				
				for(String t : apps)
				{
					if (t.toLowerCase().equals(lower))
					{
						found = true;
						break;
					}
					
					if (builder.length() > 0)
						builder.append(";");
					
					builder.append(t);
				}

				if (!found)
				{
					if (builder.length() > 0)
						builder.append(";");
					
					builder.append(Appname);
				}

				appname = builder.toString();
			}
		}

		SharedPreferences.Editor ed = app
				.getSharedPreferences(FrameworkSmsUtils.SMS_APP_SHARE_NAME,
						Context.MODE_PRIVATE).edit();

		ed.putString(FrameworkSmsUtils.SMS_KEY_APP_SHARE_NAME, appname);
		ed.commit();
	}
}
