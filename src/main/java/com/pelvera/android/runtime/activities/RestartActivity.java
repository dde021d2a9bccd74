package com.pelvera.android.runtime.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

/**
 * Restarts the application. It runs in its own process (android:process=":restart" in the
 * manifest): restartApp() starts it and ends the application's process; the activity makes sure
 * that process is gone, launches the application again and ends its own process.
 */
public class RestartActivity extends Activity {

	private static final String EXTRA_MAIN_PID = "restart_main_pid";

	public static void restartApp(Context context) {
		Intent intent = new Intent(context, RestartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(EXTRA_MAIN_PID, Process.myPid());
		context.startActivity(intent);
		Process.killProcess(Process.myPid());
		System.exit(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int nMainPid = getIntent().getIntExtra(EXTRA_MAIN_PID, -1);
		if (nMainPid != -1 && nMainPid != Process.myPid())
			Process.killProcess(nMainPid);
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launchIntent != null) {
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(launchIntent);
		}
		finish();
		Process.killProcess(Process.myPid());
	}
}
