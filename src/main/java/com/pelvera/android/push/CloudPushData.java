/*
 * Reads the cloud push request from a message's extras bundle once, at construction: the app name
 * defaults to an empty string and each of the four send flags defaults to false when its key is
 * absent. Only the app name can change afterwards, so one instance can be pointed at several apps
 * in turn while its flags stay fixed.
 */
package com.pelvera.android.push;

import android.os.Bundle;

import xone.utils.BundleUtils;

public class CloudPushData {
	private String sAppName;
	private final boolean bSendAllDebugInfo;
	private final boolean bSendLog;
	private final boolean bSendDatabase;
	private final boolean bSendReplicaFilesDatabase;

	public CloudPushData(final Bundle bundle) {
		sAppName = BundleUtils.SafeGetString(bundle, "app_name", "");
		bSendAllDebugInfo = BundleUtils.SafeGetStringAsBoolean(bundle, "send_all_debug_info", false);
		bSendLog = BundleUtils.SafeGetStringAsBoolean(bundle, "send_log", false);
		bSendDatabase = BundleUtils.SafeGetStringAsBoolean(bundle, "send_database", false);
		bSendReplicaFilesDatabase = BundleUtils.SafeGetStringAsBoolean(bundle, "send_replica_files_database", false);
	}

	public void setAppName(final String sAppName) {
		this.sAppName = sAppName;
	}

	public String getAppName() {
		return sAppName;
	}

	public boolean getSendAllDebugInfo() {
		return bSendAllDebugInfo;
	}

	public boolean getSendLog() {
		return bSendLog;
	}

	public boolean getSendDatabase() {
		return bSendDatabase;
	}

	public boolean getSendReplicaFilesDatabase() {
		return bSendReplicaFilesDatabase;
	}
}
