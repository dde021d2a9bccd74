/*
 * Receives share intents and passes the shared text and a local copy of the shared stream to the
 * app's company object by running its "ondatashare" node, then finishes. If app data is not loaded
 * yet, it starts the app's launcher activity and retries once after 3 seconds through run; if data
 * is still missing then, it just finishes. Errors go to the last edit view as an error handler, or
 * are printed and sent as a bug report when there is none.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;

import xone.utils.IntentUtils;
import xone.utils.UriUtils;

public class ShareActivity extends Activity implements Runnable
{

	/**
	 * Kept so the delayed retry in run uses the same intent.
	 */
	private Intent shareIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.shareIntent = getIntent();
		if (shareIntent == null) {
			finish();
			return;
		}

		if (xoneApp.getAppData() == null) {
			// Launch the app and retry once its data may be loaded
			launchSelf();
			// Only one retry is posted; no further attempts follow if data is still missing.
			new Handler(Looper.getMainLooper()).postDelayed(this, 3000);
		}
		else this.launchOnDataShare(this.shareIntent);
	}

	@Override
	public void run() {
		this.launchOnDataShare(this.shareIntent);
	}

	/**
	 * The finally block finishes the activity on every path, including no app data or no company
	 * object.
	 */
	private void launchOnDataShare(Intent intentReceived) {
		try {
			IXoneApp appData = xoneApp.getAppData();
			if (appData == null) return;

			IXoneObject company = appData.getCompany();

			if (company != null) {
				// The first element is the shared text or "" when absent; the second is the path
				// of the stream copied under the app's file path with prefix "share_".
				Object[] data = {
					IntentUtils.SafeGetString(intentReceived, Intent.EXTRA_TEXT, ""),
					UriUtils.SafeDumpUriToFilePath(this, IntentUtils.SafeGetUri(intentReceived, Intent.EXTRA_STREAM), new File(xoneApp.get().getAbsoluteFilePath()), true, "share_")
				};

				company.ExecuteNode("ondatashare", data);
			}
		} catch (Exception ex) {
			handleError(ex);
		} finally {
			finish();
		}
	}

	/**
	 * Does nothing when the package has no launcher intent; otherwise starts it from the
	 * application context.
	 */
	private void launchSelf() {
		xoneApp app = xoneApp.get();
		Intent launcherIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

		if (launcherIntent == null) return;
		app.startActivity(launcherIntent);
	}

    /**
     * Casts the last edit view to IErrorHandler, so a ClassCastException follows if it is not one;
     * when it is null the error is printed and a bug report task is started.
     */
    public void handleError(Throwable t) {
		IErrorHandler errorHandler = (IErrorHandler)xoneApp.get().getLastEditView();
		if (errorHandler != null) errorHandler.handleError(t);
		else {
			t.printStackTrace();
			(new SendBugReportTask(getApplicationContext(), t)).execute();
		}
    }
}
