/*
 * Shows a replication console for the app named by the "appname" extra: version lines for the app
 * and two packages, license and server read from an ini file, and a log list reloaded every 7.5
 * seconds. The activity is itself the Runnable posted on a main-looper handler; each run cancels
 * the previous load task, starts a new one that fills the list adapter, and posts itself again. A
 * local broadcast receiver for ACTION_REFRESH_COUNTERS is registered in onCreate and unregistered
 * in onDestroy, which also removes the pending run. onPause finishes the activity, so leaving the
 * screen ends the cycle.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.adapters.ReplicaConsoleAdapter;
import com.pelvera.android.framework.asynctasks.ReplicaConsoleDataAsyncTask;
import com.pelvera.android.framework.receivers.ReplicaConsoleActivityMessagesReceiver;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;

import xone.utils.IniFileHandler;

public class ReplicaConsoleActivity extends Activity implements View.OnClickListener, Runnable{
	
	private static final int DATA_LOAD_DELAY_MILLIS = 7500; // 7.5 seconds
	/**
	 * Public so senders can broadcast this action to the receiver registered here.
	 */
	public static final String ACTION_REFRESH_COUNTERS = "replicaConsoleRefreshCounters";
	private String sAppName;
	private TextView vRepConLicense;
	private TextView vRepConServer;
	private ReplicaConsoleAdapter logMessagesAdapter;
	/**
	 * Bound to the main looper, so run, and the load task it starts, are begun on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Only the latest task is kept; starting a new one cancels the previous one first.
	 */
	private ReplicaConsoleDataAsyncTask loadDataTask;
	private final BroadcastReceiver messagesReceiver = new ReplicaConsoleActivityMessagesReceiver(this);

	@Override
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.replicaconsole);
        try {
        	// Must come before initData and runNewLoadTask, which use the text views and the
        	// adapter it creates.
        	initViews();
        	registerMessagesReceiver();
			ControlsUtils.setScreenOrientation(this, xoneApp.get().getScreenOrientation());
        	Intent theIntent = this.getIntent();
        	this.sAppName = theIntent.getStringExtra("appname");
			// Runs before the app-name check, so the version text is set even when the activity
			// then finishes.
			this.fillPackageVersions();
        	if (TextUtils.isEmpty(sAppName)) {
        		finish();
        		return;
        	}
        	initData();
            // The first load starts at once; later loads follow every DATA_LOAD_DELAY_MILLIS.
            runNewLoadTask();
            scheduleNextCycle();
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means onDestroy follows, which stops the reload cycle and the
        // receiver.
        finish();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterMessagesReceiver();
		try {
			// Removing the callbacks stops the self-reposting run loop.
			this.handler.removeCallbacks(this);
		} catch (Exception ex) {
			handleError(ex);
		}
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.repconstartrep) {
			Utils.startReplicator(getApplicationContext(), "ReplicaConsole", null, null);
		}
	}

	@Override
	public void run() {
		this.runNewLoadTask();
		this.scheduleNextCycle();
	}

	private void runNewLoadTask() {
		// cancel(true) on the old task before replacing it; a failure there is only printed and
		// the new task starts anyway.
		if (this.loadDataTask != null) {
			try {
				this.loadDataTask.cancel(true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		this.loadDataTask = new ReplicaConsoleDataAsyncTask(this.logMessagesAdapter, this.sAppName);
		this.loadDataTask.start();
	}

	private void scheduleNextCycle() {
		// Removing first keeps at most one pending run, even if scheduleNextCycle is called twice.
		this.handler.removeCallbacks(this);
		this.handler.postDelayed(this, DATA_LOAD_DELAY_MILLIS);
	}
	
	private void initViews() {
		vRepConLicense = (TextView) findViewById(R.id.repconlicense);
		vRepConServer = (TextView) findViewById(R.id.repconserver);

		ListView lvErrorsList = (ListView)findViewById(R.id.repconlstmsg);
		lvErrorsList.setDividerHeight(0);
		
		ImageButton vStartButton = (ImageButton) findViewById(R.id.repconstartrep);
		if (vStartButton!=null) vStartButton.setOnClickListener(this);
		
		logMessagesAdapter = new ReplicaConsoleAdapter(this);
		lvErrorsList.setAdapter(logMessagesAdapter);
	}

	private IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REFRESH_COUNTERS);
		return filter;
	}

	private void registerMessagesReceiver() {
		try {
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(this.messagesReceiver, this.getIntentFilter());
		} catch (Exception ex) {
			handleError(ex);
        }
	}

	private void unregisterMessagesReceiver() {
		try {
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(this.messagesReceiver);
		} catch (Exception ex) {
			handleError(ex);
		}
	}

	/**
	 * Each line ends in "\r\n"; a package line is left out when getPackageInfo returns null for
	 * it.
	 */
	private void fillPackageVersions() {
		StringBuilder sbVersions = new StringBuilder();
		sbVersions.append("App Version: ");
		sbVersions.append(((xoneApp)getApplication()).getAppVersion());
		sbVersions.append("\r\n");

		PackageManager pm = getPackageManager();
		PackageInfo piXOneFramework = Utils.getPackageInfo(pm, "com.pelvera.android.framework");
		PackageInfo piXOneLive = Utils.getPackageInfo(pm, "com.pelvera.live.services");

		if (piXOneFramework != null) {
			sbVersions.append("XOne Framework: ");
			sbVersions.append(piXOneFramework.versionName);
			sbVersions.append("\r\n");
		}

		if (piXOneLive != null) {
			sbVersions.append("XOne Live: ");
			sbVersions.append(piXOneLive.versionName);
			sbVersions.append("\r\n");
		}

		TextView tvVersions = (TextView) findViewById(R.id.repconversion);

		if (tvVersions != null) {
			tvVersions.setText(sbVersions.toString());
		}
	}

    public void handleError(Exception e) {
        e.printStackTrace();
    }

	/**
	 * Ignores a null view, so missing layout ids don't stop initData.
	 */
	public static void setTextData(TextView pTextView,String sText){
		if (pTextView==null) return;
		pTextView.setText(sText);
	}
	/**
	 * Prefers <filesDir>/<appname>.ini and falls back to license.ini in the execution path;
	 * returns quietly when neither is a file or the ini fails to load.
	 */
	private void initData(){
		File pLicenseFile = null;
		try{
			pLicenseFile = new File(getApplicationContext().getFilesDir() + "/" + this.sAppName + ".ini");
			if(!pLicenseFile.exists() || !pLicenseFile.isFile())
				pLicenseFile = new File(xoneApp.get().getExecutionPath() + "/license.ini");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (pLicenseFile==null || !pLicenseFile.exists() || !pLicenseFile.isFile()) return;

		IniFileHandler vIniHandler = new IniFileHandler();
		if(!vIniHandler.LoadFile(pLicenseFile)) return;

		setTextData(vRepConLicense,vIniHandler.getValue("License"));
		// ServerADDR wins when non-empty; otherwise HostName is used, replaced by HostName2 when
		// empty, and two different non-empty hosts are joined, e.g. "h1" and "h2" give "h1, h2"
		// while "h1" and "h1" give "h1".
		String sServerAddr = vIniHandler.getValue("ServerADDR");
		if (TextUtils.isEmpty(sServerAddr))
		{
			sServerAddr = vIniHandler.getValue("HostName");
			String sServerAddr2 = vIniHandler.getValue("HostName2");
			if (TextUtils.isEmpty(sServerAddr)) if (!TextUtils.isEmpty(sServerAddr2)) sServerAddr = sServerAddr2;
			if (!TextUtils.isEmpty(sServerAddr) && !TextUtils.isEmpty(sServerAddr2))
			{
				if (sServerAddr.compareTo(sServerAddr2)!=0) sServerAddr +=", " + sServerAddr2;
			}
		}
		setTextData(vRepConServer, sServerAddr);
	}
}
