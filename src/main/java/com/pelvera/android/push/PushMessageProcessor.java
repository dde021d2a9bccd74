/*
 * Routes each incoming push intent to a handler chosen by its "source" extra. Replicator pushes
 * start the replicator and may show a notification. Push-server messages can start replication or
 * live services, show a clickable notification and forward the bundle to an app. Cloud-studio
 * messages drive the hotswap server, and cloud messages upload logs and databases. One lazily
 * created instance holds the application context and a cache of app folders keyed by database id,
 * which new-style replicator pushes reuse. Any exception thrown while handling goes to the last
 * edit view's error handler, or is printed when there is none.
 */
package com.pelvera.android.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.android.xone.xonepushlibrary.R;
import com.pelvera.absclass.HotswapMessage;
import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.bugreporter.SendDatabaseTask;
import com.pelvera.android.bugreporter.SendReplicaFilesDatabaseTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.HotswapServer;
import com.pelvera.interfaces.HotswapServerTransport;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import xone.utils.BundleUtils;
import xone.utils.IniFileHandler;
import xone.utils.IntentUtils;
import xone.utils.StringUtils;

public class PushMessageProcessor {
	static final String TAG_PUSH = "FrameworkPushService";
	/**
	 * Used when a push-server message has no notification_id and for every replicator
	 * notification, so a new notification with this id replaces the one already shown.
	 */
	private static final int PUSH_NOTIFICATION_ID_DEFAULT = 888;
	/**
	 * Shared by addNotificationChannel and the Android 8.0+ builder; both must use the same id for
	 * notifications to be posted on the registered channel.
	 */
	private static final String PUSH_NOTIFICATION_CHANNEL = "FrameworkPushIntentServiceChannel";
	/**
	 * Created lazily in getInstance without synchronization; once it exists, the context passed by
	 * later callers is not used.
	 */
	private static PushMessageProcessor instance;
	/**
	 * Maps a database id to the app folder found for it; an entry is added only when a folder scan
	 * finds a match.
	 */
	private final HashMap<String, XOneApplicationInfo> mapApplications = new HashMap<>();
	private final Context context;

	private PushMessageProcessor(final Context context) {
		super();

		if (context == null) {
			throw new IllegalArgumentException("Context object cannot be null");
		}

		// Holds the application context, which lives as long as the process, rather than the
		// caller's possibly short-lived context.
		this.context = context.getApplicationContext();
	}

	private static PushMessageProcessor getInstance(final Context context) {
		if (instance == null) {
			instance = new PushMessageProcessor(context);
		}

		return instance;
	}

	public static void process(final Context context, final Intent intent) {
		PushMessageProcessor instance = PushMessageProcessor.getInstance(context);
		instance.processInternal(intent);
	}

	/**
	 * A null intent is ignored silently, but missing extras throw and end in the catch below; an
	 * empty source (neither source nor message_type present) selects the old replicator format.
	 */
	private void processInternal(final Intent intent) {
		if (intent == null) {
			return;
		}

		try {
			if (Utils.isDebuggable(context)) {
				// Print the information for every intent received
				// in order to resolve errors and to better understand
				// what is going on
				IntentUtils.inspectIntent(TAG_PUSH, intent);
			}

			Bundle extras = intent.getExtras();
			if (extras == null) {
				throw new NullPointerException("Push notification error, no extras received on intent");
			}

			// Both loggers return at once on non-debuggable builds.
			logSentDate(context, extras);
			logPriority(context, extras);

			// Example: extras without source but with any message_type yield "gcm" and are
			// ignored; extras with neither yield "" and take the old replicator path.
			String source = getSource(extras);
			if (TextUtils.isEmpty(source)) {
				doOldReplicatorPush(intent);
				return;
			}

			switch (source) {
				case "replicator_server":
					doNewReplicatorPush(intent);
					break;
				case "push_server":
					doPushServer(intent);
					break;
				case "cloudstudio":
					doCloudStudioPush(intent);
					break;
				case "cloud":
					doCloudPush(intent);
					break;
				case "gcm": {
					DebugLog("Push notification received from GCM. No need to do anything with it, ignoring.");
					break;
				}
				default: {
					DebugLog("Unknown source " + source + ", ignoring push message.");
					break;
				}
			}
		} catch (Exception ex) {
			// getApp() casts the application context; when there is no last edit view, the stack
			// trace is only printed.
			IXoneActivity xOneActivity = (IXoneActivity) getApp().getLastEditView();
			if (xOneActivity != null) {
				xOneActivity.handleError(ex);
			} else {
				ex.printStackTrace();
			}
		}
	}

	private void doPushServer(final Intent intent) {
		Bundle bundle = intent.getExtras();
		// Start flags arrive as strings parsed to booleans; replication and live services start
		// before any notification is built.
		boolean bStartReplica = BundleUtils.SafeGetStringAsBoolean(bundle, "start_replica", false);
		if (bStartReplica) {
			Utils.startReplicator(getApplicationContext(), "Push", null, null);
		}

		boolean bStartLive = BundleUtils.SafeGetStringAsBoolean(bundle, "start_live", false);
		if (bStartLive) {
			startXOneLive();
		}

		// The notification_* keys take precedence over the plain title and message keys, and a
		// missing pair falls back to an empty string.
		String sTitle = BundleUtils.SafeGetString(bundle, "notification_title");
		if (TextUtils.isEmpty(sTitle)) {
			sTitle = BundleUtils.SafeGetString(bundle, "title", "");
		}

		String sMessage = BundleUtils.SafeGetString(bundle, "notification_message");
		if (TextUtils.isEmpty(sMessage)) {
			sMessage = BundleUtils.SafeGetString(bundle, "message", "");
		}

		/*
		 * notification_id is used as the PendingIntent
		 * requestCode and as the notification identifier
		 */
		int notificationID = BundleUtils.SafeGetInteger(
				bundle,
				"notification_id",
				PUSH_NOTIFICATION_ID_DEFAULT
		);

		if (!TextUtils.isEmpty(sTitle) || !TextUtils.isEmpty(sMessage)) {
			// Add the intent to the notification, we
			// will launch it later in
			// PushNotificationClickReceiver.onReceive()
			Intent notificationIntent = new Intent(getApplicationContext(), PushNotificationClickReceiver.class);
			// The whole original intent travels inside the broadcast, so the click receiver gets
			// every extra of the push later.
			notificationIntent.putExtra("push_server_intent", intent);

			// FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so a
			// repeated notification_id carries the newest extras rather than stale ones.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					getApplicationContext(),
					notificationID,
					notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT
			);

			// if title and message are empty there's no need for a notification
			showNotification(notificationID, sTitle, sMessage, pendingIntent);
		}

		// Without app_name the last executed app is used; if that is empty too, including after an
		// IOException, the bundle is not forwarded to any app.
		String appName = BundleUtils.SafeGetString(bundle, "app_name", null);
		if (TextUtils.isEmpty(appName)) {
			appName = getLastExecutedAppName();
		}
		if (TextUtils.isEmpty(appName)) {
			return;
		}

		doPushReceivedNode(appName, bundle);
	}

	/*
	 * Handles hotswap server requests sent to debuggable builds.
	 */
	private void doCloudStudioPush(final Intent intent) throws Exception {
		// Non-debuggable builds drop the message before the bundle is read.
		if (!Utils.isDebuggable(getApplicationContext())) {
			DebugLog("doCloudStudioPush(): Push message received, but this is not a debuggable build. Ignoring push notification.");
			return;
		}

		IXoneAndroidApp application = getApp();

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			DebugLog("doCloudStudioPush(): Empty extras bundle on intent, ignoring push notification.");
			return;
		}

		boolean bStartHotswapServer = BundleUtils.SafeGetStringAsBoolean(bundle, "start_hotswap_server", false);
		// The hotswap start request starts the server, shows a toast and returns. A
		// "command_json_string" in the same bundle is not processed.
		if (bStartHotswapServer) {
			// CoreStudio requested us to start the local server.
			Utils.showToast(getApplicationContext(), R.string.starting_hotswap_server_by_corestudio_push_request);
			// Reuses a running hotswap server or starts one; the returned instance is not needed
			// here.
			getHotswapServer();
			return;
		}

		if (bundle.containsKey("command_json_string")) {
			// A command must be handled
			JSONObject commandJsonObject = BundleUtils.UnsafeGetStringAsJsonObject(bundle, "command_json_string");
			// The server is obtained, starting it if needed, before the command is handled; only a
			// non-null reply is sent back through the app's transport.
			HotswapServer hotswapServer = getHotswapServer();
			HotswapServerTransport hotswapServerTransport = application.getHotswapServerTransport();
			// Send command to local server
			HotswapMessage hotswapMessage = hotswapServer.handleClientResponse(commandJsonObject);
			if (hotswapMessage != null) {
				hotswapServerTransport.send(hotswapMessage);
			}
		}
	}

	private void doCloudPush(final Intent intent) {
		if (intent == null) {
			DebugLog("doCloudPush(): Empty intent, ignoring push notification.");
			return;
		}

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			DebugLog("doCloudPush(): Empty extras bundle on intent, ignoring push notification.");
			return;
		}

		CloudPushData data = new CloudPushData(bundle);
		String sAppName = data.getAppName();
		// The exact, case-sensitive name ##ALL_APPS## fans the request out over every app folder
		// holding a database, reusing the same data object with its name changed on each pass.
		// Example: folders app_sales and app_stock that both have bd/gestion.db give two passes,
		// for "sales" and "stock"; no such folders means nothing is sent.
		if (sAppName.compareTo("##ALL_APPS##") == 0) {
			ArrayList<String> appsWithDatabase = getAppsWithDatabase();

			for (String s : appsWithDatabase) {
				data.setAppName(s);
				doCloudPushForApp(data);
			}
		} else {
			doCloudPushForApp(data);
		}
	}

	/**
	 * With send-all set, the log and database are sent and the method returns, so the replica
	 * files flag is ignored and the app name is not checked for emptiness; otherwise each flag
	 * acts alone and the database needs a non-empty name.
	 */
	private void doCloudPushForApp(final CloudPushData data) {
		String sAppName = data.getAppName();
		boolean bSendAllDebugInfo = data.getSendAllDebugInfo();
		boolean bSendLog = data.getSendLog();
		boolean bSendDatabase = data.getSendDatabase();
		boolean bSendReplicaFilesDatabase = data.getSendReplicaFilesDatabase();

		if (bSendAllDebugInfo) {
			sendLog();
			sendDatabase(sAppName);
			return;
		}

		if (bSendLog) {
			sendLog();
		}

		if (bSendDatabase && !TextUtils.isEmpty(sAppName)) {
			sendDatabase(sAppName);
		}

		if (bSendReplicaFilesDatabase) {
			sendReplicaFilesDatabase();
		}
	}

	/**
	 * Hands the app name and the full extras bundle to PushReceivedRunnable and launches it at
	 * once.
	 */
	private void doPushReceivedNode(final String sAppName, final Bundle bundle) {
		PushReceivedRunnable xRunnable = new PushReceivedRunnable(getApp(), sAppName, bundle);
		xRunnable.launch();
	}

	private void sendLog() {
		IXoneAndroidApp application = getApp();
		// The root content view of the last edit view is passed to the bug report task; with no
		// such activity the task gets null.
		IXoneActivity activity = (IXoneActivity) application.getLastEditView();
		View view = null;
		if (activity != null) {
			view = ((Activity) activity).findViewById(android.R.id.content);
		}

		SendBugReportTask sendBugReportTask = new SendBugReportTask(
				application,
				view,
				null,
				null, false
		);

		// From Honeycomb on, execute() runs tasks one at a time on a serial executor, so the
		// thread pool is used to let uploads run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sendBugReportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			sendBugReportTask.execute();
		}
	}

	private void sendDatabase(final String sAppName) {
		// Same executor choice as sendLog.
		SendDatabaseTask sendDatabaseTask = new SendDatabaseTask(getApp(), sAppName, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sendDatabaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			sendDatabaseTask.execute();
		}
	}

	private void sendReplicaFilesDatabase() {
		// Same executor choice as sendLog.
		SendReplicaFilesDatabaseTask sendReplicaFilesDatabaseTask = new SendReplicaFilesDatabaseTask(getApp(), false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			sendReplicaFilesDatabaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			sendReplicaFilesDatabaseTask.execute();
		}
	}

	private File getDataDirectory() {
		return new File(getApp().getApplicationInfo().dataDir);
	}

	/**
	 * Returns folder names under the data directory that start with app_ and contain
	 * bd/gestion.db, with the four-character prefix removed: app_sales gives "sales". If listFiles
	 * returns null because the directory cannot be listed, the list is empty.
	 */
	private ArrayList<String> getAppsWithDatabase() {
		ArrayList<String> results = new ArrayList<>();
		File fDataDirectory = getDataDirectory();
		File[] files = fDataDirectory.listFiles();
		if (files == null) {
			return results;
		}

		for (File file : files) {
			if (!file.isDirectory()) {
				continue;
			}

			String dirName = file.getName();
			if (TextUtils.isEmpty(dirName)) {
				continue;
			}

			if (!dirName.startsWith("app_")) {
				continue;
			}
			File database = new File(file, "bd/gestion.db");
			if (database.exists()) {
				results.add(dirName.substring(4));
			}
		}

		return results;
	}

	/**
	 * When source is absent, any non-empty message_type is replaced by "gcm" whatever its value,
	 * and processInternal then ignores the message.
	 */
	private static String getSource(Bundle bundle) {
		String source = BundleUtils.SafeGetString(bundle, "source", "");
		if (TextUtils.isEmpty(source)) {
			source = BundleUtils.SafeGetString(bundle, "message_type", "");
			if(!TextUtils.isEmpty(source)) source="gcm";
		}

		return source;
	}

	private void doNewReplicatorPush(final Intent intent) throws IOException, NoSuchAlgorithmException {
		Bundle bundle = intent.getExtras();
		// Here the plain message key wins over notification_message, the reverse of doPushServer.
		String sMessage = BundleUtils.SafeGetString(bundle, "message");
		if (TextUtils.isEmpty(sMessage)) {
			sMessage = BundleUtils.SafeGetString(bundle, "notification_message");
		}

		// The database id is required to find the target app; without it nothing runs, not even
		// the replicator.
		String databaseId = BundleUtils.SafeGetString(bundle, "database_id");
		if (TextUtils.isEmpty(databaseId)) {
			DebugLog("A new replicator push has been received, but no database id has been set. Cancelling.");
			return;
		}

		XOneApplicationInfo application = getXOneApplicationInfo(databaseId);
		if (application == null) {
			DebugLog("Push received from replicator server (database id is " + databaseId + ") but application is not installed...");
			return;
		}

		// A cached app whose folder no longer exists comes back marked not installed and stops
		// here.
		if (!application.isInstalled()) {
			return;
		}

		// Check if a notification must be shown
		if (application.getShowNotify()) {
			// A notification needs both the app's shownotify setting and a non-empty message.
			if (TextUtils.isEmpty(sMessage)) {
				DebugLog("A new replicator push has been received, but no notification message has been set. Not showing any notification.");
			} else {
				showNotification(application.getTitle(), sMessage);
			}
		}

		// Reached for every installed app, whether or not a notification was shown.
		Utils.startReplicator(getApplicationContext(), "Push", null, null);
	}

	// This is from the old push server.
	private void doOldReplicatorPush(final Intent intent) {
		// No checks here: an empty message gives a notification with only the fixed title, and the
		// replicator always starts.
		Bundle bundle = intent.getExtras();
		String sMessage = BundleUtils.SafeGetString(bundle, "message");
		showNotification("XOne", sMessage);
		Utils.startReplicator(getApplicationContext(), "Push", null, null);
	}

	/**
	 * A cache hit is reused only while isSameCrcChecksum holds, and then only the folder's
	 * existence sets the installed flag. Otherwise each app_* folder with loadable app.ini and
	 * license.ini files is examined, and the first whose license database value equals the id is
	 * cached and returned. Returns null when nothing matches or the data directory cannot be
	 * listed.
	 */
	private XOneApplicationInfo getXOneApplicationInfo(final String databaseId) throws IOException, NoSuchAlgorithmException {
		XOneApplicationInfo application = mapApplications.get(databaseId);
		if (application != null) {
			if (application.isSameCrcChecksum()) {
				// checksum is the same, so there's only need to check if it's installed
				// or not
				File f = application.getPath();
				if (f.exists() && f.isDirectory()) {
					application.setInstalled(true);
					return application;
				}

				application.setInstalled(false);
				return application;
			}
		}

		// Search for the application, since it is not cached or the checksum changed
		File dataDirectory = new File(getApplicationInfo().dataDir);
		File[] files = dataDirectory.listFiles();
		if (files == null) {
			return null;
		}

		for (File file : files) {
			if (!file.isDirectory()) {
				continue;
			}

			String name = file.getName();
			if (!name.startsWith("app_")) {
				continue;
			}

			File fAppIni = new File(file, "app.ini");
			File fLicenseIni = new File(file, "license.ini");
			if (!fAppIni.exists() || (!fAppIni.isFile())) {
				continue;
			}

			if (!(fLicenseIni.exists() && fLicenseIni.isFile())) {
				continue;
			}

			IniFileHandler appHandler = new IniFileHandler();
			if (!appHandler.LoadFile(fAppIni)) {
				continue;
			}

			IniFileHandler licenseHandler = new IniFileHandler();
			if (!licenseHandler.LoadFile(fLicenseIni)) {
				continue;
			}

			String appTitle = getAppTitleFromIniFiles(appHandler, licenseHandler);
			String appDatabaseId = licenseHandler.getValue("database");
			String sShowNotify = licenseHandler.getValue("shownotify");
			boolean bShowNotify = StringUtils.ParseBoolValue(sShowNotify, true);

			// Folders whose license has no database value are skipped before any info object is
			// built.
			if (TextUtils.isEmpty(appDatabaseId)) continue;
			application = new XOneApplicationInfo(
					appTitle,
					bShowNotify,
					file
			);

			// An exact, case-sensitive match; the new entry overwrites any stale cache entry for
			// the same id.
			if (databaseId.compareTo(appDatabaseId) == 0) {
				mapApplications.put(appDatabaseId, application);
				application.setInstalled(true);
				return application;
			}
		}

		return null;
	}

	/**
	 * Title fallback order is app.ini title, app.ini caption, license.ini name, then the literal
	 * XOne; for example, an empty title and caption with name Sales gives Sales.
	 */
	private String getAppTitleFromIniFiles(final IniFileHandler appHandler, final IniFileHandler licenseHandler) {
		String sTitle = appHandler.getValue("title");
		if (TextUtils.isEmpty(sTitle)) {
			sTitle = appHandler.getValue("caption");
			if (TextUtils.isEmpty(sTitle)) {
				sTitle = licenseHandler.getValue("name");
				if (TextUtils.isEmpty(sTitle)) {
					sTitle = "XOne";
				}
			}
		}

		return sTitle;
	}

	private void showNotification(final String title,  final String message) {
		// These notifications share the default id and carry no click action.
		showNotification(PUSH_NOTIFICATION_ID_DEFAULT, title, message, null);
	}

	private void showNotification(
			final int id,
			final String title,
			final String message,
			final PendingIntent pendingIntent
	) {
		// Runs on every call; registering a channel id that already exists does not create a
		// second channel.
		addNotificationChannel();
		NotificationManager mNotificationManager = getNotificationManager();

		NotificationCompat.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new NotificationCompat.Builder(getApplicationContext(), PUSH_NOTIFICATION_CHANNEL);
		} else {
			// Support Android Versions below Oreo
			builder = new NotificationCompat.Builder(getApplicationContext());
		}

		// setLights takes an ARGB color followed by on and off durations in milliseconds.
		builder.setLights(1000, 1000, 1000);
		builder.setSmallIcon(R.drawable.iconfornotifications);
		builder.setAutoCancel(true);
		if (pendingIntent != null) {
			builder.setContentIntent(pendingIntent);
		}

		// An empty message or title is left unset, so a title-only notification has no body text.
		if (!TextUtils.isEmpty(message)) {
			builder.setContentText(message);
			builder.setTicker(message);
			// To show big text
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
		}
		if (!TextUtils.isEmpty(title)) {
			builder.setContentTitle(title);
		}
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

		// If a notification with this id is already showing, it is replaced.
		mNotificationManager.notify(id, builder.build());
	}

	/*
	 * Notification channels are only needed on Android 8.0 and later
	 */
	private void addNotificationChannel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

		CharSequence name = "XOne Android Framework";
		String description = "General notifications channel";
		int importance = NotificationManager.IMPORTANCE_HIGH;
		// Once the channel exists, the user's settings for it take precedence over the importance
		// given here.
		NotificationChannel channel = new NotificationChannel(PUSH_NOTIFICATION_CHANNEL, name, importance);
		channel.setDescription(description);
		// Register the channel with the system
		NotificationManager notificationManager = getNotificationManager();
		notificationManager.createNotificationChannel(channel);
	}

	private void startXOneLive() {
		// If this package declares itself live in its own metadata, only the embedded service
		// starts; otherwise every installed package flagged isXOneLive is started, and a
		// SecurityException for one package is logged so the rest still run.
		if (isXOneLiveEmbedded()) {
			launchEmbeddedXOneLive();
		} else {
			ArrayList<String> liveApps = findXOneLiveApps();
			if (liveApps.size() <= 0) {
				DebugLog("No XOneLive apps found to be launched by this push message. Nothing to do");
			} else {
				for (String appName : liveApps) {
					try {
						launchXOneLive(appName);
					} catch (SecurityException ex) {
						DebugLog("No permission to launch XOneLive on app " + appName + ". Skipping");
					}
				}
			}
		}
	}

	private ArrayList<String> findXOneLiveApps() {
		// Find in all installed apps
		List<PackageInfo> packages = getApplicationContext().getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
		ArrayList<String> liveApps = new ArrayList<String>();
		// Get metadata info
		for (PackageInfo packageInfo : packages) {
			if (packageInfo.applicationInfo == null) continue;
			Bundle metaData = packageInfo.applicationInfo.metaData;
			if (metaData != null) {
				if (metaData.containsKey("isXOneLive") && metaData.getBoolean("isXOneLive")) {
					liveApps.add(packageInfo.packageName);
				}
			}
		}

		return liveApps;
	}

	private void launchXOneLive(final String appName) {
		Utils.runLiveService(
				getApplicationContext(),
				appName,
				"com.pelvera.live.services.LiveUpdateService",
				false,
				TAG_PUSH
		);
	}

	private void launchEmbeddedXOneLive() {
		// The service class is looked up by name, so a build without it logs and returns instead
		// of failing.
		Class<?> xc = WrapReflection.SafeGetClass("com.pelvera.live.services.LiveUpdateService");
		if (xc == null) {
			Utils.DebugLog(TAG_PUSH, "Error in launchEmbeddedXOneLive(), cannot find LiveUpdateService class");
			return;
		}

		Utils.runLiveService(
				getApplicationContext(),
				xc,
				false,
				TAG_PUSH
		);
	}

	private boolean isXOneLiveEmbedded() {
		try {
			// The checked lookup failure for this app's own package is rethrown unchecked and
			// reaches processInternal's catch.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			return BundleUtils.SafeGetBoolean(ai.metaData, "isXOneLive", false);
		} catch (PackageManager.NameNotFoundException nnfe) {
			throw new RuntimeException(nnfe);
		}
	}

	private HotswapServer getHotswapServer() {
		IXoneAndroidApp application = getApp();
		HotswapServer hotswapServer = application.getHotswapServer();
		if (hotswapServer != null) {
			return hotswapServer;
		}

		return application.startHotswapServer();
	}

	private Context getApplicationContext() {
		return this.context.getApplicationContext();
	}

	private IXoneAndroidApp getApp() {
		// The cast throws ClassCastException unless the application object implements
		// IXoneAndroidApp.
		return (IXoneAndroidApp) getApplicationContext();
	}

	private ApplicationInfo getApplicationInfo() {
		return getApplicationContext().getApplicationInfo();
	}

	private PackageManager getPackageManager() {
		return getApplicationContext().getPackageManager();
	}

	private String getPackageName() {
		return getApplicationContext().getPackageName();
	}

	private static void logSentDate(Context context, Bundle bundle) {
		if (bundle == null) return;

		// This data is set by google
		if (!Utils.isDebuggable(context)) {
			return;
		}

		try {
			// The value is treated as epoch milliseconds by new Date; an absent or non-positive
			// value logs only a note.
			long sendTime = BundleUtils.SafeGetLong(bundle, "google.sent_time", -1);
			if (sendTime <= 0) {
				DebugLog("Push notification does not contain the date when it was sent");
				return;
			}

			Date now = new Date();
			DebugLog(
					"Push notification date sent from google: "
							+ (new Date(sendTime)).toString()
							+ ". Current date: "
							+ now.toString()
			);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void logPriority(Context context, Bundle bundle) {
		if (bundle == null) return;
		// This data is set by google
		if (!Utils.isDebuggable(context)) {
			return;
		}

		try {
			// Each priority is logged only when present.
			String sOriginalPriority = BundleUtils.SafeGetString(bundle, "google.original_priority", "");
			String sDeliveredPriority = BundleUtils.SafeGetString(bundle, "google.delivered_priority", "");

			if (!TextUtils.isEmpty(sOriginalPriority)) {
				DebugLog("Push notification original priority set by source: " + sOriginalPriority);
			}

			if (!TextUtils.isEmpty(sDeliveredPriority)) {
				DebugLog("Push notification delivered priority by google: " + sDeliveredPriority);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private NotificationManager getNotificationManager() {
		Context context = getApplicationContext();
		Object systemService = context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A missing or unexpected service is reported as a NullPointerException, which ends in
		// processInternal's catch.
		if (!(systemService instanceof NotificationManager)) {
			throw new NullPointerException("Cannot NotificationManager service instance");
		}

		return (NotificationManager) systemService;
	}

	private String getLastExecutedAppName() {
		// Get last executed app
		try {
			// An IOException becomes an empty name, which doPushServer treats as having no target
			// app.
			return Utils.getLastExecutedAppName(getApplicationContext());
		} catch (IOException ioex) {
			return "";
		}
	}

	private static void DebugLog(final CharSequence msg) {
		// Null or empty messages are dropped before logging.
		if (TextUtils.isEmpty(msg)) {
			return;
		}

		Utils.DebugLog(TAG_PUSH, msg);
	}
}
