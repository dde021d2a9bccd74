/*
 * Static logging and widget-status helpers for the replicator. Every log call goes to CustomLog
 * and, once setLogFile has set a file, is appended to log_replicator.log through a
 * java.util.logging FileHandler opened per message. The widget methods keep status in the
 * "com.pelvera.replicator.shared" preferences, with 1 for progress and 2 for an error.
 * updateWidget also broadcasts an update to every replicator widget.
 */
package com.pelvera.replicator;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.jaltemex.common.ReplicationException;
import com.pelvera.android.utils.CustomLog;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.protocol.RplCommand;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class RplLogger {
	private static final String TAG = "XOneReplicator";
	/**
	 * Null until setLogFile is called with a context; until then saveLogData skips file output and
	 * only CustomLog receives messages.
	 */
	private static File fLogFile = null;

	public static void setLogFile(Context ctx) {
		if (ctx == null)
			return;

		fLogFile = new File(ctx.getApplicationContext().getFilesDir(), "log_replicator.log");
	}

	private static File getLogFile() {
		return fLogFile;
	}

	public static void updateWidget(Context ctx, int text_id) {
		updateWidget(ctx, ctx.getText(text_id)); 
	}

	public static void updateWidget(Context ctx, CharSequence data) {
		Context app = ctx.getApplicationContext();
		
		SharedPreferences.Editor editor = app.getSharedPreferences("com.pelvera.replicator.shared", 
			Context.MODE_PRIVATE).edit();

		// An empty text keeps the previously stored "data", but the status is still set back to 1.
		if (!TextUtils.isEmpty(data))
			editor.putString("data", data.toString());

		editor.putInt("status", 1);
		
		// apply writes asynchronously and exists from API 9; older versions fall back to the
		// blocking commit.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();

		Intent intent = new Intent(app, ReplicatorWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Send the ids of all the replicator widgets so all of them get updated
		int[] ids = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, 
			ReplicatorWidgetProvider.class));
		
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		app.sendBroadcast(intent);
	}

	/**
	 * Stores the error title, message and status 2 only; no update broadcast is sent here. Returns
	 * without change for a null throwable.
	 */
	public static void updateWidgetWithError(Context ctx, Throwable throwable) {
		if (throwable == null)
			return;

		Context app = ctx;

		SharedPreferences.Editor editor = app.getSharedPreferences("com.pelvera.replicator.shared", 
			Context.MODE_PRIVATE).edit();

		editor.putString("title", 
			ctx.getString(R.string.error_replicating_data));

		String errMsg;

		// A ReplicationException's own message is preferred, falling back to the generic throwable
		// text when that message is empty.
		if (throwable instanceof ReplicationException) {
			errMsg = throwable.getMessage();

			if (TextUtils.isEmpty(errMsg)) {
				errMsg = Utils.getThrowableMessage(throwable);
			}
		}
		else {
			errMsg = Utils.getThrowableMessage(throwable);
		}
		
		editor.putString("data", errMsg);
		editor.putInt("status", 2);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}

	public static void LogError(CharSequence message, Throwable e) {
		// An empty message becomes "", and the throwable's text is appended on a new line.
		CharSequence newMsg = TextUtils.isEmpty(message) ? "" : message;

		if (e != null)
			newMsg = newMsg + "\n" + Utils.getThrowableMessage(e);

		CustomLog.e(TAG, newMsg, e);
		saveLogData(newMsg, Level.SEVERE);
	}

	public static void LogError(Throwable e) {
		if (e == null)
			return;

		CustomLog.e(TAG, e);
		saveLogData(Utils.getThrowableMessage(e), Level.SEVERE);
	}

	public static void LogError(CharSequence message) {
		if (TextUtils.isEmpty(message))
			return;

		CustomLog.e(TAG, message);
		saveLogData(message, Level.SEVERE);
	}

	/**
	 * Adds a bracketed tag for the listed result codes; other codes add nothing. If both the
	 * message and the tag are empty, nothing is logged.
	 */
	public static void LogError(CharSequence message, RplCommand rplCommand) {
		StringBuilder msgbuff = new StringBuilder();

		if (!TextUtils.isEmpty(message))
			msgbuff.append(message);

		if (rplCommand != null) {
			switch (rplCommand.getResultInteger()) {
				case 205:
					msgbuff.append(" [SQL error]");
					break;

				case 219:
					msgbuff.append(" [No history]");
					break;

				case 210:
					msgbuff.append(" [Invalid license]");
					break;

				case 223:
					msgbuff.append(" [Invalid operation]");
					break;

				case 224:
					msgbuff.append(" [Operation not allowed]");
					break;

				case 216:
					msgbuff.append(" [Operation not supported]");
					break;

				case 244:
					msgbuff.append(" [CRC error]");
					break;

				case 234:
					msgbuff.append(" [Crypto error]");
					break;
			}
		}

		if (msgbuff.length() <= 0) {
			return;
		}

		CustomLog.e(TAG, msgbuff);
		saveLogData(msgbuff, Level.SEVERE);
	}

	public static void LogVerbose(CharSequence message) {
		if (TextUtils.isEmpty(message))
			return;

		CustomLog.v(TAG, message);
		saveLogData(message, Level.INFO);
	}

	public static void LogDebug(CharSequence message) {
		if (TextUtils.isEmpty(message))
			return;

		CustomLog.d(TAG, message);
		saveLogData(message, Level.FINE);
	}

	private static void saveLogData(CharSequence message, Level level) {
		if (TextUtils.isEmpty(message))
			return;

		File fLogFile;
		fLogFile = getLogFile();

		if (fLogFile == null)
			return;

		// A missing parent folder is created first; if that fails, the message is dropped from the
		// file.
		File parentDir = fLogFile.getParentFile();
		
		if (parentDir != null) {
			if (!parentDir.exists()) {
				if (!parentDir.mkdirs()) {
					CustomLog.e(TAG, "saveLogData(): Cannot create parent directory " + parentDir.getAbsolutePath());
					return;
				}
			}
		}

		FileHandler fileHandler = null;

		try {
			// Arguments: append mode, one file, and a 6,144-byte limit. Once the file reaches the
			// limit, the single-file rotation starts it over.
			fileHandler = new FileHandler(fLogFile.getAbsolutePath(), (1024 * 6), 1, true);
			fileHandler.setEncoding("UTF-8");
			fileHandler.setFormatter(new SimpleFormatter());

			LogRecord level100 = new LogRecord(level, message.toString());
			level100.setSourceClassName(TAG);
			level100.setSourceMethodName("");
			fileHandler.publish(level100);
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}
		finally {
			// Closing after every message frees the file and its lock before the next call opens
			// them again.
			Utils.closeSafely(fileHandler);
		}
	}

}
