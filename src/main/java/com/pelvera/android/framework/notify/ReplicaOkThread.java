package com.pelvera.android.framework.notify;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.enums.FrameworkStatus;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.threading.StateRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import xone.runtime.core.XoneDataObject;
import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

/**
 * Runnable executing the <b>replica-ok</b> nodes and notifying new elements
 * of the collections marked for notification.
 */
public class ReplicaOkThread extends RunnableWithException<Void> {

	private static final String TAG = "ReplicaOkThread";
	private static final String NOTIFICATION_CHANNEL = "Replica Notification Channel";

	private final String sAppName;
	private final ArrayList<String> lstTables;
	private boolean bIsSilentMode;

	public ReplicaOkThread(String appName, ArrayList<String> tables) {
		sAppName=appName;
		lstTables=tables;
		bIsSilentMode=false;
	}

	/**
	 * Issue a refresh panel command on the main activity message loop
	 */
	private void refreshPanel() {

		// Get the main activity handler
		Handler oMainEntryHandler = getApp().getMainEntryHandler();

		// If we not running in "silent" mode and the handler has been set...
		if (bIsSilentMode == false
				&& oMainEntryHandler != null) {
			// Send management message to the main activity to refresh panel
			Message termMsg = oMainEntryHandler.obtainMessage();
			termMsg.what = 2012;
			termMsg.sendToTarget();
		}
	}

	/** Execute the given node on the current company. */
	private void doReplicaOk(String node, boolean bPanelRefresh) {
		xoneApp oApp = getApp();
		final IXoneApp oAppData = getAppData();
		if (oAppData == null) return;

		try {
			// Getting a reference to the current executing app

			IXoneObject oCompany = oAppData.getCurrentCompany();
			if (oCompany == null) {
				// NUNCA DEBERA PASAR
				return;
			}

			// WAIT for the scripts to finish execution
			while (oAppData.IsScriptExecute()) {
				try {
					Thread.sleep(100);
					if (getAppData() == null) return;
				} catch (Exception e) {e.printStackTrace();}
			}

			if (getAppData() == null) return;
			// The busy flag is raised only after the wait. The finally block lowers it on every
			// exit from this try, including the early returns above, as long as app data still
			// exists.
			oAppData.setisbusy(true);

			oCompany.ExecuteNode(node);

			// If the node left an object on the value stack, it is opened for editing.
			final XoneDataObject oObject = (XoneDataObject) oAppData.PopValue();
			if (oObject != null) {
				oApp.editCustomObject(oObject);
			}

			if (bPanelRefresh) refreshPanel();

		} catch (Exception e) {
			e.printStackTrace();

			// Throw another application modal message
			String sErrMessage = e.getMessage();
			if (TextUtils.isEmpty(sErrMessage)) sErrMessage = "";

			IXoneApp oErrAppData = getAppData();
			if (oErrAppData == null) return;

			// The panel is refreshed even when the node failed, before the error is reported.
			if (bPanelRefresh) refreshPanel();

			IXoneError oLastError = oErrAppData.getError();
			// A description from the app's error object wins over the exception message. If both
			// are empty, the exception itself goes to handleError.
			if (oLastError != null)
				sErrMessage = oLastError.getDescription();

			FragmentActivity oCurrentView = oApp.getLastEditView();
			if (oCurrentView instanceof IXoneActivity) {
				if (TextUtils.isEmpty(sErrMessage) == false) {
					((IXoneActivity) oCurrentView).handleError(sErrMessage);
				} else {
					((IXoneActivity) oCurrentView).handleError(e);
				}
			}

		} finally {
			IXoneApp oBusyAppData = getAppData();
			if (oBusyAppData != null) {
				oBusyAppData.setisbusy(false);
			}
		}
	}

	/** Execute the "replica-ok" user command. */
	private void doReplicaOk() {

		try {

			xoneApp oApp = getApp();
			final IXoneApp oAppData = getAppData();
			boolean bPanelRefresh = true;

			if (oApp.getAppisLoad() == false) return;
			if (oAppData == null) return;
			if (oAppData.getConfigFile() == null) return;

			// Executing the replica globalnode
			IXoneObject oCompany = oAppData.getCurrentCompany();
			if (oCompany != null) {

				IXmlNode oNode = oCompany.GetNode("replica-ok");
				if (oNode != null) {
					Utils.DebugLog("XOneAndroidFramework", " +++ REPLICA-OK Start Executed");

					try {
						String sPanelRefresh = oNode.getAttrValue("panel-refresh");
						// A missing or unparsable panel-refresh attribute means true.
						bPanelRefresh = StringUtils.ParseBoolValue(sPanelRefresh, true);
					}
					catch(Exception e) {
						e.printStackTrace();
						bPanelRefresh = true;
					}

					// The global node runs first, then each table node in list order. Every node
					// waits for scripts on its own.
					doReplicaOk("replica-ok", bPanelRefresh);
				}

				if(lstTables!=null) {

					// Executing the replica each table node
					for(int i=0;i<lstTables.size();i++) {
						String sTable=lstTables.get(i);
						// Empty table names are skipped, so a bare "replica-ok-" node is never
						// looked up.
						if(TextUtils.isEmpty(sTable)) {
							continue;
						}

						// For example, table "orders" runs node "replica-ok-orders".
						String sSubNode="replica-ok-"+sTable;
						oNode = oAppData.getCurrentCompany().GetNode(sSubNode);
						if (oNode != null) {
							Utils.DebugLog("XOneAndroidFramework", "doReplicaOk(): executing <" + sSubNode+ ">.");

							try {
								String sPanelRefresh = oNode.getAttrValue("panel-refresh");
								bPanelRefresh = StringUtils.ParseBoolValue(sPanelRefresh, true);
							}
							catch(Exception e) {
								e.printStackTrace();
								bPanelRefresh = true;
							}

							doReplicaOk(sSubNode, bPanelRefresh);
						}
					}
				}
			}

			// Searching the collections to be notified
			IXmlNode oProps = oAppData.getConfigFile().SelectSingleNode("collprops");
			if (oProps == null) return;

			// Candidates are only the coll nodes selected by the notify/true attribute pair. With
			// none, no ids are recorded and nothing is shown.
			IXmlNodeList oNodes = oProps.SelectNodes("coll", "notify", "true");
			if (oNodes.count() == 0) return;

			// Collection names list
			ArrayList<String> lstCollectionsNames = new ArrayList<String>();

			StringBuilder oTitle = new StringBuilder();
			for (int i = 0; i < oNodes.count(); i++) {

				// This call also records every unseen id it finds. A collection is listed only
				// when at least one of its items had not been recorded before.
				if (getNotifyFromNode(oNodes.get(i)) == false) continue;

				String sCollectionName = oNodes.get(i).getAttrValue("name");
				String sCaption = oNodes.get(i).getAttrValue("notify_title");
				if (TextUtils.isEmpty(sCaption)) sCaption = oNodes.get(i).getAttrValue("title");
				// The caption falls back from notify_title to title to a fixed text. Each caption
				// ends in "\n", so two collections give "A\nB\n".
				if (TextUtils.isEmpty(sCaption)) sCaption = "Tiene nuevos elementos.";

				oTitle.append(sCaption); oTitle.append("\n");
				lstCollectionsNames.add(sCollectionName);
			}

			if (lstCollectionsNames.size() > 0) {
				showNotification(oTitle.toString(),	lstCollectionsNames);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private static boolean getNotifyFromNode(IXmlNode oNode) {

		if (oNode == null) return false;
		String sCollectionName = oNode.getAttrValue("name");
		if (TextUtils.isEmpty(sCollectionName)) return false;

		IXoneApp oManager = getAppData();
		if (oManager == null) return false;

		try {
			// Clone the collection
			IXoneCollection oCollection = oManager.GetCollection(sCollectionName).CreateClone();
			if (oCollection == null) return false;

			boolean bHasNewNotify = false;

			// Apply filters for the elements
			String sFilter = oCollection.getProperties().getAttrValue("notify-filter");
			// notify-filter narrows which items can count as new; without it every item is
			// checked.
			if (TextUtils.isEmpty(sFilter) == false) {
				oCollection.setFilter(sFilter);
			}

			// Walk the collection, recording the ids not notified yet
			oCollection.StartBrowse();
			while (oCollection.getCurrentItem() != null) {
				String sObjectId = oCollection.getCurrentItem().GetObjectIdString();
				if (TextUtils.isEmpty(sObjectId) == false) {

					String sKey = XmlNode.formatKey(sCollectionName, "ID", sObjectId);
					// The key combines collection name, "ID" and object id. Once it is in
					// getNotifyIDs(), that object never counts as new again for any later call
					// that shares the set.
					if (getApp().getNotifyIDs().contains(sKey) == false) {
						getApp().getNotifyIDs().add(sKey);
						bHasNewNotify = true;
					}
				}
				oCollection.MoveNext();
			}

			oCollection.EndBrowse();
			oCollection.Clear();
			return bHasNewNotify;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Establish a sound, vibration and visual notification channel to broadcast
	 * notifications.
	 * <p>
	 * If the application targets API level 26 or bigger, it is mandatory that
	 * notification channels are created to display them to the user.
	 * </p>
	 */
	private static void addNotificationChannel() {
		// Channels exist only from API 26; below that the builder's channel id is not used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

		NotificationManager oManager = xoneApp.getNotificationManager();
		// The channel is created once with high importance; later calls find it and leave it as it
		// is.
		if (oManager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
			NotificationChannel oChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL, NOTIFICATION_CHANNEL,
					NotificationManager.IMPORTANCE_HIGH);
			oManager.createNotificationChannel(oChannel);
		}
	}

	/** Show the notification on the activity bar. */
	private void showNotification(CharSequence oMsg,
			ArrayList<String> lstCollectionsNames) {
		// When the user taps the notification we'll open XoneNotifyActivity
		Intent i = new Intent();
		i.setClass(getApp(), XoneNotifyActivity.class);
		i.putStringArrayListExtra("notifycollections", lstCollectionsNames);

		PendingIntent pendingIntent = PendingIntent.getActivity(getApp(), 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

		addNotificationChannel();

		Notification oNotification = new NotificationCompat.Builder(getApp(), NOTIFICATION_CHANNEL)
			.setContentIntent(pendingIntent)
			.setSmallIcon(R.drawable.ic_notify)
			.setTicker(getString(R.string.xone_notifications))
			.setAutoCancel(true)
			.setContentTitle(getString(R.string.newnotify))
			.setContentText(oMsg)
			.build();

		// Default lights, vibration and sound
		oNotification.defaults |= Notification.DEFAULT_LIGHTS;
		oNotification.defaults |= Notification.DEFAULT_VIBRATE;
		oNotification.defaults |= Notification.DEFAULT_SOUND;

		// Send the notification.
		getNotificationManager().notify(155555, oNotification);

		// Also open the notify activity right away
		Intent showIntent = new Intent();
		showIntent.setClass(getApp(), XoneNotifyActivity.class);
		showIntent.putStringArrayListExtra("notifycollections", lstCollectionsNames);
		showIntent.setAction("android.intent.action.MAIN");
		// NEW_TASK is required to start an activity from the application context.
		showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getApp().startActivity(showIntent);
	}

	/**
	 * Silent loads an already installed app.
	 */
	private boolean loadApp() {
		try {

			xoneApp oApp = getApp();
			IXoneApp oAppData = getAppData();

			// With no app data, the app statics are built first. UseTranslation defaults to true
			// when app.ini lacks it.
			if (oAppData == null) {
				// First we need to init all the static object related to load
				oApp.initAllApp();
				oApp.setAppName(sAppName);

				oAppData = getAppData();
				oAppData.setUserInterface(new XoneGlobalUI());
				oApp.setUseTranslation(StringUtils.ParseBoolValue(Utils
						.getFieldFromFile(oApp.getExecutionPath(), "app.ini",
								"UseTranslation"), true));
			}

			InputStream istrMappings = null;
			InputStream istrApp = null;
			InputStream istrLicense = null;

			try {

				// Date mask
				oAppData.setDatemask("ymd");

				try {
					istrLicense = oApp.LoadFileThrowsFileNotFoundException(oApp, "license.ini");

					if (istrLicense == null)
						return false;

					int nLicenseResult = oAppData.InitMasterData(istrLicense);
					// Results -1 and -2 stop the load.
					if (nLicenseResult == -1) {
						return false;

					} else if (nLicenseResult == -2) {
						return false;
					}
				}
                finally
				{
					Utils.closeSafely(istrLicense);
				}

				String sMappingFileName;
				// With encrypted files the name becomes "app.xml.sec".
				String sAppXmlFileName = "app.xml"
						+ (oAppData.isEncryptFiles() ? ".sec" : "");

				// Check if the app was localized and localize the config file names
				String sFullMappingsFile = oApp.getFormatPathFile("mappings.xml");
				sFullMappingsFile = LocalizationUtils.getLocaleFileName(oApp,
						sFullMappingsFile, oApp.useTranslation());
				File oFullMappingsFile = new File(sFullMappingsFile);

				// The localized mappings.xml or a mappings.xne must exist.
				if (oFullMappingsFile.exists() == false
						&& !oApp.FileExist("mappings.xne", oAppData.isEncryptFiles())) {
					return false;
				}

				String sStartPath = oApp.getExecutionPath();

				int nOpened = 0;
				// nOpened is 2 when mappings.xne is used and 1 for mappings.xml; it is passed on
				// to LoadConfigFile.
				if (oApp.FileExist("mappings.xne", oAppData.isEncryptFiles())) {
					nOpened = 2;
					sMappingFileName = "mappings.xne";

				} else {
					nOpened = 1;
					sMappingFileName = "mappings.xml";
				}

				// Check if the app file was localized
				sFullMappingsFile = oApp.getFormatPathFile(sAppXmlFileName);
				sFullMappingsFile = LocalizationUtils.getLocaleFileName(oApp,
						sFullMappingsFile, getApp().useTranslation());
				oFullMappingsFile = new File(sFullMappingsFile);

				// If the localized app file is missing, istrApp stays null and is passed as null.
				if (oFullMappingsFile.exists())
					istrApp = oApp.LoadFile("app.xml", oAppData.isEncryptFiles());

				try {

					istrMappings = oApp.LoadFile(sMappingFileName,
							oAppData.isEncryptFiles());

					oAppData.LoadConfigFile(sStartPath, istrApp, istrMappings,
							oApp.useTranslation(), nOpened);

				} finally {
					Utils.closeSafely(istrMappings);
					Utils.closeSafely(istrApp);
				}

				oAppData.setObjectPrefix("gen");

				// The connection string is "sqlite:" plus the absolute path, e.g.
				// "sqlite:/path/to/db".
				StringBuilder dbStringBuilder = new StringBuilder("sqlite:");
				File fileSqliteFile = new File(oApp.getFormatPathFile(oAppData.getDataBasePath()));

				if (fileSqliteFile.exists() == false) {
					return false;
				}

				dbStringBuilder.append(fileSqliteFile.getAbsolutePath());
				oAppData.Initialize(dbStringBuilder.toString());
				oApp.runDebugguerIfNeeded();
				// Marked loaded only after the database is initialized; doReplicaOk() returns
				// early until then.
				oApp.setAppisLoad(true);
				return true;

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Gets the last logued in user inside the app. If there is no last user
	 * loged in, null is returned
	 * 
	 * @return {@link String} last loggued in username, null if unknown.
	 */
	private String getAppLastUserName() {

		String lastUserName = null;

		try {
			IniFileHandler oIniFile = getLastAppExecutedIni();
			if (oIniFile == null)
				return null;

			// The entry is the app name plus "##user", e.g. "crm##user".
			String sLastUserEntry = getApp().getAppName() + "##user";

			if (oIniFile.hasValue(sLastUserEntry) == false)
				return null;

			lastUserName = oIniFile.getValue(sLastUserEntry);
			if (TextUtils.isEmpty(lastUserName))
				return null;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return lastUserName;
	}

	/**
	 * Opens the lastexecuted.ini file for reading
	 * 
	 * @return the ini file handler, null if the file does not exist
	 */
	private IniFileHandler getLastAppExecutedIni() throws IOException {
		File oLastExecutedFile = new File(getApp().getFilesDir(), "lastexecuted.ini");

		return !oLastExecutedFile.exists() ? null : new IniFileHandler(oLastExecutedFile);
	}

	/** Silent logon the application and get current running <b>IXoneObject</b>. */
	private IXoneObject doNotifyLogon() {
		// Set before loading so that the load, the logon and the later node runs are all silent.
		bIsSilentMode = true;

		if (getAppData() == null) {
			// Application never loaded, load now!.
			if (loadApp() == false)
				return null;
		}

		IXoneApp oAppData = getAppData();
		if (oAppData == null)
			return null;

		try {

			// Get the last user who logged in on the app
			String lastUserName = getAppLastUserName();
			if (lastUserName == null) {
				// User has never logged in the app before.
				Utils.DebugLog(TAG, "User has never loggued in the app before");
				return null;
			}

			// Logs on silently as the last user, with empty values for the other two arguments.
			return oAppData.LogonUser(lastUserName, "", "", bIsSilentMode);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * This method always runs on a non-UI thread, so there is no need to
	 * initialize a new Thread to execute long or blocking operations.
	 * 
	 * @see Thread#run()
	 */
	@Override
	public void run() {
		try {
			Thread.currentThread().setName("ReplicaOkThread");

			FrameworkStatus frameworkStatus = getFrameworkStatus();

			switch (frameworkStatus) {
				case NotRunning:
					Utils.DebugLog(TAG, "run(): App is not running, creating new application scope for replica-ok node execution");
					try {
						// Create a Looper associated with the current task, so that a Handler can be created.
						Looper.prepare();

					} catch (Exception ignored) {}

					if (doNotifyLogon() == null) {
						Utils.DebugLog(TAG, "run(): Cannot create application scope, skipping replica-ok node execution");
						return;
					}

					doReplicaOk();
					// Only this branch closes the app, because only this branch created the scope.
					getApp().closeApplication("ReplicaOkThread.run()", false);
					break;

				case NotLoggedInYet:
					Utils.DebugLog(TAG, "run(): App is running, not logged in yet. Attempting to logon with last saved username");
					IXoneApp appData = getAppData();

					if (appData == null) {
						Utils.DebugLog("XOneDebug.log", "run(): Inconsistent state, appData is null. Skipping replica-ok node execution");
						break;
					}

					String lastUserName = getAppLastUserName();
					if (lastUserName == null) {
						Utils.DebugLog(TAG, "run(): User has never loggued in the app before, skipping replica-ok node execution");
						// These early returns leave the running app open and untouched.
						return;
					}

					if (appData.LogonUser(lastUserName, "", "", true /*isSilentMode*/) == null) {
						Utils.DebugLog("XOneDebug.log", "run(): Cannot logon user, skipping replica-ok node execution");
						return;
					}

					doReplicaOk();
					break;

				case Running:
					Utils.DebugLog("XOneDebug.log", "run(): App is running and logged in");
					doReplicaOk();
					break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the current running application status for the framework management.
	 * 
	 * @return {@link FrameworkStatus}
	 */
	private static FrameworkStatus getFrameworkStatus() {
		IXoneApp oAppData = getAppData();
		if (oAppData == null) return FrameworkStatus.NotRunning;

		String sPackageName = getVisibleActivityPackageName();
		// A logged-in user means Running, whatever package is visible.
		if (oAppData.getUser() != null) return FrameworkStatus.Running;

		// With no user and no known top package, the loaded app is treated as at its logon stage.
		if (TextUtils.isEmpty(sPackageName)) return FrameworkStatus.NotLoggedInYet;
		// Our own package on top without a user means the app is at its logon stage. Any other
		// package counts as Running.
		if (sPackageName.compareTo(getApp().getPackageName()) == 0) return FrameworkStatus.NotLoggedInYet;

		return FrameworkStatus.Running;
	}

	/**
	 * Returns the package name of the last visible activity or null
	 * 
	 * @return the package name of the top activity, null if unknown
	 */
	private static String getVisibleActivityPackageName() {
		try {

			ActivityManager amActivityManager = getActivityManager();

			// Asks for at most one task, which is the top one.
			List<ActivityManager.RunningTaskInfo> oTasks = amActivityManager.getRunningTasks(1);
			if (oTasks == null || oTasks.size() <= 0) {
				Utils.DebugLog("XOneAndroidFramework", "ReplicaOkThread.getVisibleActivityPackageName(): No running tasks found");
				return null;
			}

			ComponentName componentInfo = oTasks.get(0).topActivity;
			if (componentInfo == null) {
				Utils.DebugLog("XOneAndroidFramework", "ReplicaOkThread.getVisibleActivityPackageName(): Top activity is null");
				return null;
			}

			return componentInfo.getPackageName();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static android.app.ActivityManager getActivityManager() {
		ActivityManager oManager = (android.app.ActivityManager) getApp().getSystemService(
				Context.ACTIVITY_SERVICE);

		if (oManager == null) {
			throw new NullPointerException(
					"Cannot obtain ActivityManager service");
		}

		return oManager;
	}

	private static NotificationManagerCompat getNotificationManager() {

		NotificationManagerCompat oNotificationManager = NotificationManagerCompat.from(getApp());
		if (oNotificationManager == null) {
			throw new NullPointerException("Cannot obtain NotificationManager service");
		}

		return oNotificationManager;
	}

	private static xoneApp getApp() {
		return xoneApp.get();
	}

	private static IXoneApp getAppData() {
		return xoneApp.getAppData();
	}

	private static String getString(int nStringId) {
		return getResources().getString(nStringId);
	}

	private static Resources getResources() {
		return getApp().getResources();
	}

	/**
	 * Launches the {@link ReplicaOkThread} in a single separated thread
	 * depending on Android API. If {@link Build.VERSION_CODES#HONEYCOMB} or
	 * bigger, we make use of the only thread: {@link AsyncTask#SERIAL_EXECUTOR}
	 * .
	 * 
	 */
	public void launch() {
		StateRunnable<Void> oThread = new StateRunnable<Void>(this);

		// SERIAL_EXECUTOR runs its tasks one at a time across the process, so two launches never
		// overlap.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			AsyncTask.SERIAL_EXECUTOR.execute(oThread);
		else
			new Thread(oThread).start();
	}
}
