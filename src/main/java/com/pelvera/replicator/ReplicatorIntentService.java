/*
 * Runs background replication passes for the framework apps found on disk, one request at a time.
 * A request can first drop all descriptors ("clean-restart"), can show a foreground notification,
 * or can stop the schedule. Otherwise it holds a wake lock, checks the secure-provisioning lock,
 * and walks the framework data folder to load or refresh an AppDescriptor for each licensed app
 * folder. It then runs a cycle for the named app or for all of them. Each app's next run goes on
 * AlarmManager through its own data-tagged PendingIntent. A failure in the pass schedules one
 * untagged retry in five minutes.
 */
package com.pelvera.replicator;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.data.BatteryData;
import com.pelvera.replicator.data.LockState;
import com.pelvera.replicator.exceptions.ReplicaDisabledException;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;
import com.pelvera.replicator.utils.RplUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import xone.utils.IntentUtils;

public class ReplicatorIntentService extends IntentService {
	private final static String TAG = ReplicatorIntentService.class.getSimpleName();
	private final static int FOREGROUND_NOTIFICATION_ID = 3501;
	private final static String REPLICATOR_NOTIFICATION_CHANNEL_ID = "ReplicatorNotificationChannel";
	private final static CharSequence REPLICATOR_NOTIFICATION_CHANNEL = "Replicator notification channel";

	public ReplicatorIntentService() {
		super("ReplicatorIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays null until acquisition, so the early returns before it leave the finally block
		// nothing to release.
		PowerManager.WakeLock pWakeLock = null;

		// Check if this request to Replicator
		// is to clean some resources first
		// and then start replication
		if (IntentUtils.SafeGetAction(intent, "").compareTo("clean-restart") == 0) {
			// Emptying the descriptor store before the scan makes createApplicationDescriptors
			// reload every app through loadNewApp.
			AppDescriptor.deleteAll(getApplicationContext());
		}

		try {
			if (IntentUtils.SafeGetBoolean(intent, "isForegroundService", false)) {
				NotificationManager notificationManager = getNotificationManager();
				NotificationCompat.Builder notificationBuilder;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// The channel only needs creating once; later starts find it and skip
					// creation.
					if (notificationManager.getNotificationChannel(REPLICATOR_NOTIFICATION_CHANNEL_ID) == null) {
						NotificationChannel notificationChannel =
							new NotificationChannel(REPLICATOR_NOTIFICATION_CHANNEL_ID,
								REPLICATOR_NOTIFICATION_CHANNEL, NotificationManager.IMPORTANCE_LOW);

						notificationManager.createNotificationChannel(notificationChannel);
					}

					notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
						REPLICATOR_NOTIFICATION_CHANNEL_ID);
				}
				else {
					notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
				}

				notificationBuilder.setContentTitle(getString(R.string.labeliconreplicator));
				notificationBuilder.setContentText(getString(R.string.synchronizing_data));
				notificationBuilder.setSmallIcon(R.drawable.ic_notifications_replicator);
				startForeground(FOREGROUND_NOTIFICATION_ID, notificationBuilder.build());
			}

			// A stop request (Utils.stopReplicator) cancels the scheduled cycle and runs none. It
			// comes after startForeground, which a foreground start must call. The PendingIntents
			// match the ones the schedule methods set, whatever their extras.
			if (IntentUtils.SafeGetAction(intent, "").compareTo("com.pelvera.android.framework.replica.stop") == 0) {
				RplLogger.LogVerbose("*** Replicator stopped. Next replica cycle cancelled.");
				cancelAppCycles(new File(Utils.getFrameworkDataDir(getApplicationContext())));
				SafeCancelAlarm(PendingIntent.getService(getApplicationContext(), 0,
					new Intent(getApplicationContext(), ReplicatorIntentService.class), PendingIntent.FLAG_ONE_SHOT));
				return;
			}

			// Taken after the stop check, so a stop request never holds the lock.
			pWakeLock = SafeAdquireWakeLock();

			// Two steps are done here:
			// 1. Create application descriptors:
			//    go through all the applications in the XOne path
			//    and create an app descriptor for each of them
			// 2. Run replica cycle:
			//    - for the app received in the intent, if any
			//    - otherwise for all app descriptors created
			RplLogger.LogVerbose("*** Starting replica cycle.");

			String receivedAppName = IntentUtils.SafeGetString(intent, "com.pelvera.android.framework.appname", "");
			String source = IntentUtils.SafeGetString(intent, "com.pelvera.android.replicator.source", "");

			// Normalised to empty so that a missing or null extra reaches the TextUtils checks and
			// doReplicaCycle the same way.
			if (receivedAppName == null)
				receivedAppName = "";
			
			if (source == null)
				source = "";

			if (!TextUtils.isEmpty(receivedAppName))
				RplLogger.LogVerbose("*** Starting replica cycle for application " + receivedAppName);

			if (!TextUtils.isEmpty(source))
				RplLogger.LogVerbose("*** Started by: " + source);
			else
				RplLogger.LogVerbose("*** No source found.");

			// A locked state ends the request before any scan, cycle or scheduling, so no new
			// alarm is set by this path.
			final LockState lockState = getReplicatorLockStatus(intent);

			switch (lockState) {
				case LOCKED:
					// We cannot do anything
					RplLogger.LogVerbose("*** Replicator is locked by secure provisioning. " +
						"Cancelling cycle.");

					return;

				case UNLOCKED:
					RplLogger.LogVerbose("*** Replicator is unlocked. Proceeding to the next step.");
					break;

				case UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING:
					RplLogger.LogVerbose("*** Replicator is unlocked temporarily by secure " +
						"provisioning. Proceeding to the next step.");

					break;
			}

			// Scan current apps and create/update app descriptors
			createApplicationDescriptors(null);

			// When nothing loads, the method returns without scheduling; a later start has to
			// trigger the next pass.
			if (AppDescriptor.getAll().size() <= 0) {
				RplLogger.LogVerbose(" *** RPL: Could not load any applications yet.");
				return;
			}

			// Launch Replica Cycles
			doReplicaCycle(receivedAppName, source);

			return;
		}
		catch (Exception e) {
			RplLogger.LogError(" *** RPL: Error running replica cycle: ", e);
			// Any exception escaping the steps above, including the service lookups'
			// NullPointerExceptions, ends in the global five-minute retry.
			scheduleNextReplicaCycleByError();
			return;
		}
		finally {
			SafeReleaseWakeLock(pWakeLock);
		}
	}

	/**
	 * Counts a folder as an app only if it is an existing directory named with the "app_" prefix
	 * that holds a license.ini file.
	 */
	private boolean isXOneApplication(File dir) {
		// Check if file exists
		if (!dir.exists())
			return false;

		// Check if file is directory
		if (!dir.isDirectory())
			return false;

		// Check if directory starts with app_
		// XOne application data directories have this prefix
		String fileName = dir.getName();

		if (!fileName.startsWith("app_"))
			return false;

		// Check if the application has a license
		File fLicense = new File(dir, "license.ini");
		boolean result = fLicense.exists();
		return result;
	}

	/**
	 * Walks the tree depth-first. Recognised app folders are not descended into; other directories
	 * are searched recursively.
	 */
	private void createApplicationDescriptors(String startFolder) {
		Context appContext = getApplicationContext();
		File file;
		AppDescriptor descriptor;

		// Start from the framework data directory unless
		// a folder is given by a recursive call
		if (startFolder == null)
			file = new File(Utils.getFrameworkDataDir(appContext));
		else
			file = new File(startFolder);

		File[] arrayFiles = file.listFiles();

		if (arrayFiles == null)
			return;

		for (File currentFile : arrayFiles) {
			// Only check directories
			if (currentFile.isFile())
				continue;

			// Check if it's an xone application
			// If it is, create appdescriptor,
			// otherwise check in a recursive method
			if (isXOneApplication(currentFile)) {
				try {
					// The descriptor is looked up by the name derived from the folder. A missing
					// one is loaded fresh, and an outdated one is deleted and reloaded. Otherwise
					// the existing descriptor is kept as is.
					descriptor = AppDescriptor.get(appContext, AppDescriptor.getAppName(currentFile));

					if (descriptor == null) {
						AppDescriptor.loadNewApp(appContext, currentFile);
					}
					else if (descriptor.isNewVersionAvailable(currentFile)) {
						AppDescriptor.delete(appContext, descriptor);
						AppDescriptor.loadNewApp(appContext, currentFile);
					}
				}
				catch (ReplicaDisabledException e) {
					RplLogger.LogDebug("*** RPL: Replica disabled for application " + currentFile.getName());
				}
				catch (Exception e) {
					RplLogger.LogError("*** Error loading application descriptor for path " + 
						currentFile.getAbsolutePath() + "\n", e);
				}
			}
			else if (currentFile.isDirectory()) {
				createApplicationDescriptors(currentFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Folds any exception into false, so the caller treats a crash the same as a failed cycle and
	 * applies the error backoff.
	 */
	private boolean runAppCycle(RplService replicator, String source) {
		boolean bRetVal;

		try {
			bRetVal = replicator.runCycle(this, new BatteryData(getApplicationContext()), source);
			return bRetVal;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * In battery-save mode, a request made from 22:00 through 05:59 is pushed to 06:00. The value
	 * 30 is 6 plus 24, and early-morning hours are shifted by 24 to match. Example at 23:15:00:
	 * (30 - 23) hours minus 15 minutes = 6 h 45 min. At 02:30:00: (30 - 26) hours minus 30 minutes
	 * = 3 h 30 min. The largest delay, 8 h at 22:00, is 28,800,000 ms, well inside int range.
	 */
	private void scheduleNextReplicaCycle(AppDescriptor appDescriptor, int milliseconds) {
		Calendar calendar = Calendar.getInstance();
		int hastaEsta = 6;
		int deEsta = 21;
		int resumeHourFromMidnight = 30;

		if (((calendar.get(Calendar.HOUR_OF_DAY) > deEsta) || (calendar.get(Calendar.HOUR_OF_DAY) < hastaEsta)) && 
			appDescriptor.isSaveBattery()) {

			milliseconds = (resumeHourFromMidnight - ((calendar.get(Calendar.HOUR_OF_DAY) <= hastaEsta) ? 
				calendar.get(Calendar.HOUR_OF_DAY) + 24 : calendar.get(Calendar.HOUR_OF_DAY))) * 60 * 60 *1000;
			milliseconds -= calendar.get(Calendar.MINUTE) * 60 * 1000;
			milliseconds -= calendar.get(Calendar.SECOND) * 1000;

			RplLogger.LogVerbose("Saving Battery mode active.");
		}

		// The calendar is used only to log the wall-clock time; the alarm itself uses
		// elapsedRealtime.
		calendar.add(Calendar.MILLISECOND, milliseconds);

		RplLogger.LogVerbose("Replica cycle scheduled for application " + appDescriptor.getAppName() + 
			". Next cycle in: " + SimpleDateFormat.getDateTimeInstance().format(calendar.getTime()));

		Intent i = newAppCycleIntent(appDescriptor.getAppName());

		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("com.pelvera.android.framework.appname", appDescriptor.getAppName());
		i.putExtra("com.pelvera.android.framework.nexttime", SystemClock.elapsedRealtime() + milliseconds);

		// The intent data carries the app name, so each app has its own PendingIntent. The cancel
		// removes only this app's pending alarm, and the extras are refreshed each time.
		PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, i,
			PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		// Cancelling first replaces any alarm already pending for this app, so each app has at
		// most one scheduled cycle.
		SafeCancelAlarm(pi);
		SafeSetNewAlarm(SystemClock.elapsedRealtime() + milliseconds, pi);
		RplLogger.LogVerbose("Intent: " + i.toURI() + "\nInterval:" + milliseconds);
	}

	/**
	 * Uses an intent without data, which is the same PendingIntent the stop branch cancels.
	 * Synchronized so concurrent callers set only one retry.
	 */
	private synchronized void scheduleNextReplicaCycleByError() {
		Calendar calendar = Calendar.getInstance();
		int milisegundos = 300000;

		calendar.add(Calendar.MILLISECOND, milisegundos);

		RplLogger.LogVerbose("Global Start. Next cycle in: " + 
			SimpleDateFormat.getDateTimeInstance().format(calendar.getTime()));

		Intent i = new Intent(getApplicationContext(), ReplicatorIntentService.class);

		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("com.pelvera.android.framework.nexttime", 
			SystemClock.elapsedRealtime() + milisegundos);

		PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, i,
			PendingIntent.FLAG_ONE_SHOT);
		
		SafeCancelAlarm(pi);
		SafeSetNewAlarm(SystemClock.elapsedRealtime() + milisegundos, pi);
	}

	private void doReplicaCycle(String appName, String source) {
		// Verify if it's connected to the network before anything else
		if (!RplUtils.isRadioOn(this)) {
			RplLogger.LogError("*** RPL SERVICE: Error connecting. Radio Off. Wifi Off ***");

			if (!TextUtils.isEmpty(appName)) {
				DatabaseFilesHelper.updateLogonStatus(this, "radio off", appName);
			}
			else {
				DatabaseFilesHelper.updateLogonStatusForAllApps(this, "radio off");
			}

			return;
		}

		// A named app runs alone; a name with no loaded descriptor is only logged.
		if (!TextUtils.isEmpty(appName)) {
			AppDescriptor appDescriptor = AppDescriptor.get(getApplicationContext(), appName);

			// Do the replica cycle
			if (appDescriptor != null)
				doReplicaCycle(appDescriptor, source);
			else
				RplLogger.LogError("Received a new request to replicate for app " + appName +
					", but app descriptor was not found");

			return;
		}

		if (!TextUtils.isEmpty(appName)) {
			AppDescriptor appDescriptor = AppDescriptor.get(getApplicationContext(), appName);

			if (appDescriptor == null) {
				RplLogger.LogError("*** RPL: Cannot obtain application descriptor");
				return;
			}

			// Do the replica cycle
			doReplicaCycle(appDescriptor, source);
			return;
		}

		// Perform replica cycle for all app descriptors available
		for (AppDescriptor appDescriptor : AppDescriptor.getAll()) {
			doReplicaCycle(appDescriptor, source);
		}
	}

	/**
	 * Runs one app's cycle unless its service is already running. It then writes operation ids,
	 * queues the file cycle, and always schedules the next run, shortening the interval after
	 * failures.
	 */
	private void doReplicaCycle(AppDescriptor appDescriptor, String source) {
		int frecuencia = appDescriptor.getReplicaFrequency();

		try {
			RplService replicator = RplService.getInstance(appDescriptor);

			if (!replicator.isRunning()) {
				if (!runAppCycle(replicator, source)) {
					RplLogger.LogError("Error running replica cycle for application: " +
						appDescriptor.getAppName());

					// Int error_repeat = number of error repeats
					int errorRepeat = RplUtils.getPreferenceValue(ReplicatorIntentService.this, 
						appDescriptor.getAppName(), 
						"com.pelvera.replicator.common", 
						"error_repeat", 
						0);
					// Restarts from zero unless one of the branches below keeps the count
					int newErrorRepeat = 0;

					// Scheduling the next cycle if an error happened
					if ((errorRepeat < 5) && 
						(frecuencia > 5000)) {
						newErrorRepeat = errorRepeat;
						frecuencia = 5000;
					}
					else if ((errorRepeat < 10) && 
						(frecuencia > 120000)) {
						newErrorRepeat = errorRepeat;
						frecuencia = 120000;
					}
					else if ((errorRepeat < 15) && 
						(frecuencia > 5*60*1000)) {
						newErrorRepeat = errorRepeat;
						frecuencia = 5*60*1000;
					}
					else if (!RplUtils.isRadioOn(ReplicatorIntentService.this)) {
						newErrorRepeat = errorRepeat;
					}
					else if (frecuencia > 2*60*1000) {
						frecuencia = 2*60*1000;
					}

					RplLogger.LogError("New replica cycle scheduled in " + 
						frecuencia + " milliseconds after an error happened.");

					newErrorRepeat++;
					RplUtils.saveErrorRepeat(ReplicatorIntentService.this, appDescriptor, newErrorRepeat);
				}
				else {
					// Verify if error_repeat must be changed, then save it in preferences
					if (RplUtils.getPreferenceValue(ReplicatorIntentService.this, 
						appDescriptor.getAppName(), 
						"com.pelvera.replicator.common", 
						"error_repeat", 
						0) > 0) {

						RplUtils.saveErrorRepeat(ReplicatorIntentService.this, appDescriptor, 0);
					}
				}
			}

			// Update the operation ids
			try {
				appDescriptor.writeOperIds();
			}
			catch (Exception e) {
				// Not critical
				e.printStackTrace();
			}

			// Enqueue the file replication cycle
			ReplicatorIntentFiles.enqueueCycle(getApplicationContext(), appDescriptor);
		}
		catch (Exception e) {
			// Caught here so the scheduling call below still runs after a failure.
			RplLogger.LogError("*** RPL: Error running replica cycle:", e);
		}

		// Schedule next replica cycle for this application
		scheduleNextReplicaCycle(appDescriptor, frecuencia);
	}

	/**
	 * Cancels the next cycle of every app under the folder, as createApplicationDescriptors finds
	 * them. A new process has no descriptors loaded yet, so the folders are walked instead.
	 */
	private void cancelAppCycles(File folder) {
		File[] arrayFiles = folder.listFiles();

		if (arrayFiles == null)
			return;

		for (File currentFile : arrayFiles) {
			// Builds the same data-tagged intent as scheduleNextReplicaCycle, so the cancel
			// matches that app's pending alarm.
			if (isXOneApplication(currentFile))
				SafeCancelAlarm(PendingIntent.getService(getApplicationContext(), 0,
					newAppCycleIntent(AppDescriptor.getAppName(currentFile)), PendingIntent.FLAG_ONE_SHOT));
			else if (currentFile.isDirectory())
				cancelAppCycles(currentFile);
		}
	}

	/**
	 * The "replicator" URI with the app name makes each app's intent distinct under
	 * Intent.filterEquals, which ignores extras. That lets the PendingIntents for different apps
	 * coexist.
	 */
	private Intent newAppCycleIntent(String appName) {
		Intent i = new Intent(getApplicationContext(), ReplicatorIntentService.class);
		i.setData(Uri.fromParts("replicator", appName, null));
		return i;
	}

	private NotificationManager getNotificationManager() {
		NotificationManager notificationManager;

		Object androidService = getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		// The instanceof test also rejects null. The thrown exception reaches onHandleIntent's
		// catch and triggers the error retry.
		if (!(androidService instanceof NotificationManager)) {
			throw new NullPointerException("Cannot obtain notification service");
		}

		notificationManager = (NotificationManager) androidService;
		return notificationManager;
	}

	/**
	 * Reads the "locked" flag, defaulting to unlocked. While it is set, only a request whose
	 * source extra equals "replicator-source-secure-provisioning" may proceed, and it gets the
	 * temporary state.
	 */
	private LockState getReplicatorLockStatus(Intent intent) {
		final String PREFERENCES_NAME = "com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING";
		final String LOCKED_PREFERENCE_NAME = "locked";

		final boolean defLocked = false;
		final boolean currentlyLocked = getApplicationContext().getSharedPreferences(PREFERENCES_NAME, 
				Context.MODE_PRIVATE).getBoolean(LOCKED_PREFERENCE_NAME, defLocked);

		if (!currentlyLocked)
			return LockState.UNLOCKED;

		//If the app is locked @ this point, then return Locked,
		//unless the request comes from Secure Provisioning

		final String receivedAction = IntentUtils.SafeGetString(intent, "com.pelvera.android.replicator.source", null);

		if (TextUtils.isEmpty(receivedAction))
			return LockState.LOCKED;

		if (receivedAction.compareTo("replicator-source-secure-provisioning") != 0)
			return LockState.LOCKED;

		return LockState.UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING;
	}

	private PowerManager getPowerManager()  {
		PowerManager powerManager;

		Object androidService = getApplicationContext().getSystemService(Context.POWER_SERVICE);

		if (androidService == null) {
			throw new NullPointerException("Cannot obtain PowerManager instance");
		}

		powerManager = (PowerManager) androidService;
		return powerManager;
	}

	private AlarmManager getAlarmManager() {
		AlarmManager alarmManager;

		Object androidService = getApplicationContext().getSystemService(Context.ALARM_SERVICE);

		if (androidService == null) {
			throw new NullPointerException("Cannot obtain AlarmManager instance");
		}

		alarmManager = (AlarmManager) androidService;
		return alarmManager;
	}

	private void SafeReleaseWakeLock(PowerManager.WakeLock wakeLock) {
		if (wakeLock == null) {
			return;
		}

		try {
			if (wakeLock.isHeld())
				wakeLock.release();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not reference-counted, so the single release in onHandleIntent frees it however many acquire
	 * calls were made. It is acquired without a timeout and held until that release.
	 */
	private PowerManager.WakeLock SafeAdquireWakeLock() {
		PowerManager.WakeLock wakeLock = getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
			getPackageName() +  ":##XONEREPLICATORTAG##");

		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();
		return wakeLock;
	}

	private void SafeCancelAlarm(PendingIntent pi) {
		try {
			getAlarmManager().cancel(pi);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, which is why callers pass
	 * SystemClock.elapsedRealtime() plus a delay.
	 */
	private void SafeSetNewAlarm(long timeInMilliseconds, PendingIntent operation) {
		try {
			getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				timeInMilliseconds, 
				operation);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
