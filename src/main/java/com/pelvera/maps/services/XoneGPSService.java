/*
 * A started Android service that listens for network and GPS location updates, keeps a short
 * history of recent fixes and counts the satellites used in the current fix. It returns that
 * history as an XML-like string through getGpsPosition. onCreate registers the listeners and hands
 * the instance to the application through setGpsInstance. onStartCommand reads the distance and
 * interval extras, and onDestroy unregisters everything. Each fix goes from onLocationChanged to
 * addLocationToList, which filters it by distance and trims the history. The static foreground
 * flag and notification texts only take effect if they are set before the service is created.
 */
package com.pelvera.maps.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IGpsService;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.maps.R;
import com.pelvera.maps.runnables.SearchForProviderRunnable;
import com.pelvera.maps.runnables.ShowLocationSourceSettingsActivity;
import com.pelvera.maps.tracking.TrackingUtils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.IntentUtils;
import xone.utils.StringUtils;

public class XoneGPSService extends Service implements IGpsService, LocationListener, GpsStatus.Listener {

	/**
	 * These names are written as the N attribute of each F element in the position records.
	 */
	private static final String ID_FIELD = "ID";
	private static final String LATITUD_FIELD = "LATITUD";
	private static final String LONGITUD_FIELD = "LONGITUD";
	private static final String ALTITUD_FIELD = "ALTITUD";
	private static final String PRECISION_FIELD = "PRECISION";
	private static final String RUMBO_FIELD = "RUMBO";
	private static final String VELOCIDAD_FIELD = "VELOCIDAD";
	private static final String FGPS_FIELD = "FGPS";
	private static final String HGPS_FIELD = "HGPS";
	private static final String STATUS_FIELD = "STATUS";
	private static final String SATELITES_FIELD = "SATELITES";
	private static final String PROVIDER_FIELD = "FUENTE";

	/**
	 * Extra keys read in onStartCommand; the defaults used are 3 metres and 0 milliseconds.
	 */
	public static final String INTENT_MIN_METERS_DISTANCE_RANGE = "meters_distance_range";
	public static final String INTENT_MIN_TIME_BETWEEN_UPDATES = "time_between_updates";

	/**
	 * Static, so these values outlive any one service instance; onCreate reads the flag once, so
	 * changing it later does not move a running service in or out of the foreground.
	 */
	private static boolean bIsForegroundService;
	private static String sForegroundServiceNotificationTitle;
	private static String sForegroundServiceNotificationText;

	private LocationManager locationManager;
	private ActivityManager activityManager;
	/**
	 * Parallel lists: entry i of lstLastProviders is the provider of entry i of lstLastPositions,
	 * and addLocationToList adds and removes from both together.
	 */
	private CopyOnWriteArrayList<Location> lstLastPositions;
	private CopyOnWriteArrayList<String> lstLastProviders;
	/**
	 * Satellites marked usedInFix at the last satellite-status event; shared by every record in
	 * getFoundGpsPosition.
	 */
	private int nSatellites;

	public int nSearchCounter;

	/**
	 * Distance in metres a fix must move from the same provider's last stored fix to be kept as a
	 * new entry; requestLocationUpdates is always given 0.0f, so this is the only distance filter.
	 */
	private int nMinMetersDistanceRange = 3;
	/**
	 * Interval in milliseconds passed to requestLocationUpdates; 0 asks for updates as often as
	 * the provider gives them.
	 */
	private int nMinTimeBetweenUpdates = 0;

	private static final String NOTIFICATION_CHANNEL_LOCATION_SERVICE  = "LocationServiceNotificationChannel";
	public final int FOREGROUND_NOTIFICATION_ID = 555;

	private static final String CERO_VALUE = "0";

	/**
	 * History cap: once an add brings the list to 10 entries, the oldest is dropped, so at most 9
	 * remain after each call.
	 */
	private static final int LOCATIONS_DEEP = 10;

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is only used in its started form.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// startForeground runs first, before listener setup, using the static title and text.
		if (isForegroundService()) {
			startForeground(FOREGROUND_NOTIFICATION_ID, getForegroundNotification());
		}

		nSatellites = 0;
		nSearchCounter = 0;
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		// Prompts for location settings when GPS hardware exists but is switched off;
		// initProviderListener below repeats this check and also schedules searchForProvider.
		if (Utils.isGpsHardwarePresent(getApplication()) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (Utils.isUiThread()) {
				showLocationSourceSettingsActivity();
			} else {
				Utils.runOnUiThread(new ShowLocationSourceSettingsActivity(this));
			}
		}

		// Created before listeners are registered, because onLocationChanged writes to both lists.
		lstLastPositions = new CopyOnWriteArrayList<>();
		lstLastProviders = new CopyOnWriteArrayList<>();

		initProviderListener();
		
		((IXoneAndroidApp) getApplicationContext()).setGpsInstance(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy(); 

		((IXoneAndroidApp) getApplicationContext()).setGpsInstance(null);
		// Runs after the application's reference has been cleared, so it no longer hands out this
		// instance while listeners are being removed.
		cleanAllLocationListeners();

		if (isForegroundService()) {
			stopForeground(true);
		}
	}

	@Override
	public StringBuilder getGpsPosition() {
		// With at least one stored fix the full history is returned; otherwise it returns a single
		// zeroed record with STATUS 0.
		if (lstLastPositions.size() > 0)
			return getFoundGpsPosition();

		return getFailedGpsPosition();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command overwrites both settings, with 3 and 0 as the fallback values given
		// to SafeGetInteger.
		nMinMetersDistanceRange = IntentUtils.SafeGetInteger(intent, INTENT_MIN_METERS_DISTANCE_RANGE, 3);
		int nOldTimeBetweenUpdates = nMinTimeBetweenUpdates;
		nMinTimeBetweenUpdates = IntentUtils.SafeGetInteger(intent, INTENT_MIN_TIME_BETWEEN_UPDATES, 0);

		// Updates were registered in onCreate, so a changed interval needs a new registration.
		if (nMinTimeBetweenUpdates != nOldTimeBetweenUpdates) {
			// Drops updates for both providers; the GPS status listener stays registered. A change
			// to the distance alone needs no re-registration because it is applied in
			// addLocationToList.
			locationManager.removeUpdates((LocationListener) this);
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, nMinTimeBetweenUpdates, 0.0f, this);
			if (Utils.isGpsHardwarePresent(getApplication()) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, nMinTimeBetweenUpdates, 0.0f, this);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Stores a copy, so the setTime call in addLocationToList changes the stored object rather
		// than the one passed in.
		if (location != null) addLocationToList(new Location(location));
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onGpsStatusChanged(int event) {
		try {
			// this is only one implemented right now
			switch (event) {
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					final GpsStatus gpsStatus = locationManager.getGpsStatus(null);
					// Reset before counting so the value reflects only this event; any exception
					// is printed and ignored.
					nSatellites = 0;
					if (gpsStatus != null) {
						for (final GpsSatellite satellite : gpsStatus.getSatellites()) {
							if (satellite.usedInFix()) {
								nSatellites++;
							}
						}
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cleanAllLocationListeners() {
		// remove gps status listener
		locationManager.removeGpsStatusListener((GpsStatus.Listener)this);
		// remove location update listener
		locationManager.removeUpdates((LocationListener)this);
	}

	/**
	 * Check if an intent for an action is supported by the running device.
	 * 
	 * @return true if device supports that feature
	 */
	public static boolean isIntentAvailable(final Context context, final String action) {
		// True when at least one activity can handle the action under MATCH_DEFAULT_ONLY.
		return (context
			.getPackageManager()
			.queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY)
			.size() > 0);
	}

	public void showLocationSourceSettingsActivity() {

		// Returns early when TrackingUtils reports the location settings window is already
		// showing, which keeps repeated calls from opening it again.
		if (TrackingUtils.isLocationSourcesWindowVisible(activityManager))
			return;

		Intent toMyServices = null;

		// Fallback order: the location source settings when something can handle them; then the
		// setup wizard security intent, but only if a system setting of that name exists (getInt
		// throws SettingNotFoundException otherwise); then the general security settings.
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			&& (isIntentAvailable(
			getApplicationContext(),
			android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
			toMyServices = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

		if (null == toMyServices) {
			try {
				Settings.System.getInt(getContentResolver(),
					"android.settings.SECURITY_SETTINGS_SETUPWIZARD");
				toMyServices = new Intent("android.settings.SECURITY_SETTINGS_SETUPWIZARD");
			} catch (Settings.SettingNotFoundException snfe) {
				snfe.printStackTrace();
			}
		}

		if (null == toMyServices)
			toMyServices = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);

		// NEW_TASK is required because the activity is started from a Service context.
		toMyServices.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(toMyServices);
	}

	private void addGpsListener() {
		locationManager.addGpsStatusListener(this);
	}
	
	public void searchForProvider() {
		// Retries later: SearchForProviderRunnable runs on the UI thread after a 1000 ms delay.
		Utils.runOnUiThreadDelayed(new SearchForProviderRunnable(this), 1000);
	}

	/**
	 * Registers the network provider if it is enabled. GPS is registered only when the hardware
	 * exists and the provider is enabled; otherwise it prompts and schedules a search. The status
	 * listener is added in every case.
	 */
	private void initProviderListener() {

		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, nMinTimeBetweenUpdates, 0.0f, this);

		if (Utils.isGpsHardwarePresent(getApplication())) {
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showLocationSourceSettingsActivity();
				searchForProvider();
			} else
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, nMinTimeBetweenUpdates, 0.0f, this);
		}

		addGpsListener();
	}

	private StringBuilder getFoundGpsPosition() {
		StringBuilder sbPosition = new StringBuilder("<xml>");

		// Walks from newest to oldest, and the ID is the list index, so with three stored fixes
		// the records come out with IDs 2, 1, 0.
		for (int nCounter = lstLastPositions.size() - 1; nCounter >= 0; nCounter--) {
			Location location = lstLastPositions.get(nCounter);
			
			sbPosition.append("<R>");

			addField(sbPosition, ID_FIELD, String.valueOf(nCounter));
			addField(sbPosition, LATITUD_FIELD, String.valueOf(location.getLatitude()));
			addField(sbPosition, LONGITUD_FIELD, String.valueOf(location.getLongitude()));
			addField(sbPosition, ALTITUD_FIELD, String.valueOf(location.getAltitude()));
			addField(sbPosition, PRECISION_FIELD, String.valueOf(location.getAccuracy()));
			addField(sbPosition, RUMBO_FIELD, String.valueOf(location.getBearing()));
			addField(sbPosition, VELOCIDAD_FIELD, String.valueOf(location.getSpeed()));

			GregorianCalendar gcFecha = new GregorianCalendar();
			gcFecha.setTimeInMillis(location.getTime());
			
			// FGPS uses a fixed date-time pattern, while HGPS follows the device's 12 or 24 hour
			// time setting.
			addField(sbPosition, FGPS_FIELD,
					 new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(gcFecha.getTime()));
			addField(sbPosition, HGPS_FIELD, 
					 DateFormat.getTimeFormat(this.getApplicationContext()).format(gcFecha.getTime()));

			addField(sbPosition, STATUS_FIELD, "1");
			addField(sbPosition, SATELITES_FIELD, StringUtils.SafeToString(nSatellites));

			// Falls back to an empty FUENTE when the provider list has no entry at this index.
			if (lstLastProviders != null && lstLastProviders.size() > nCounter) {
				addField(sbPosition, PROVIDER_FIELD, lstLastProviders.get(nCounter));
			} else {
				addField(sbPosition, PROVIDER_FIELD, "");
			}

			sbPosition.append("</R>");
		}

		sbPosition.append("</xml>");
		
		return sbPosition;
	}

	/**
	 * Stamped with the current time instead of a fix time, and has no ID or FUENTE field.
	 */
	private StringBuilder getFailedGpsPosition() {
		StringBuilder sbPosition = new StringBuilder("<xml>");
		sbPosition.append("<R>");

		addField(sbPosition, LATITUD_FIELD, CERO_VALUE);
		addField(sbPosition, LONGITUD_FIELD, CERO_VALUE);
		addField(sbPosition, ALTITUD_FIELD, CERO_VALUE);
		addField(sbPosition, RUMBO_FIELD, CERO_VALUE);
		addField(sbPosition, PRECISION_FIELD, CERO_VALUE);
		addField(sbPosition, VELOCIDAD_FIELD, CERO_VALUE);
		
		GregorianCalendar gcFecha = new GregorianCalendar();
		
		addField(sbPosition, FGPS_FIELD,
				 new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(gcFecha.getTime()));
		addField(sbPosition, HGPS_FIELD, 
					 DateFormat.getTimeFormat(this.getApplicationContext()).format(gcFecha.getTime()));

		addField(sbPosition, STATUS_FIELD, CERO_VALUE);
		addField(sbPosition, SATELITES_FIELD, CERO_VALUE);

		sbPosition.append("</R>");
		sbPosition.append("</xml>");

		return sbPosition;
	}
	
	/**
	 * Appends one element shaped like <F N='name' V='value' />, with the value inserted as given;
	 * a null buffer is ignored.
	 */
	private void addField(StringBuilder buffer, String szName, String szValue) {
		if (null == buffer)
			return;
		
		buffer.append("<F ");
		buffer.append("N='");
		buffer.append(szName);
		buffer.append("' ");
		buffer.append("V='");
		buffer.append(szValue);
		buffer.append("' ");
		buffer.append("/>");
	}

	public static boolean isForegroundService() {
		return bIsForegroundService;
	}

	public static void setForegroundService(boolean bForegroundService) {
		XoneGPSService.bIsForegroundService = bForegroundService;
	}

	public static void setForegroundServiceNotificationTitle(String sText) {
		sForegroundServiceNotificationTitle = sText;
	}

	public static void setForegroundServiceNotificationText(String sText) {
		sForegroundServiceNotificationText = sText;
	}

	private NotificationManager getNotificationManager() {
		Object oService = getApplicationContext()
			.getSystemService(Context.NOTIFICATION_SERVICE);
		if (oService instanceof NotificationManager) {
			return ((NotificationManager) oService);
		} else {
			// Throws instead of returning null, so callers never get a null manager.
			throw new NullPointerException("Cannot get notification manager service");
		}
	}

	private void addNotificationChannels() {

		// Notification channels exist only from API 26; on older versions the channel id given to
		// the builder is not used.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)
			return;

		NotificationChannel nc = null;
		NotificationManager nm = getNotificationManager();

		// The channel is created once and reused afterwards.
		if (null != nm.getNotificationChannel(NOTIFICATION_CHANNEL_LOCATION_SERVICE)) {
			return;
		}

		nc = new NotificationChannel(
			NOTIFICATION_CHANNEL_LOCATION_SERVICE,
			getApplicationContext().getString(R.string.location_service_notification_channel),
			NotificationManager.IMPORTANCE_LOW);
		nm.createNotificationChannel(nc);
	}

	private Notification getForegroundNotification() {

		// Empty texts are replaced by a single space, and that space is written back into the
		// static fields.
		if (TextUtils.isEmpty(sForegroundServiceNotificationText))
			sForegroundServiceNotificationText = " ";

		if (TextUtils.isEmpty(sForegroundServiceNotificationTitle))
			sForegroundServiceNotificationTitle = " ";

		addNotificationChannels();

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
			NOTIFICATION_CHANNEL_LOCATION_SERVICE);
		notificationBuilder.setSmallIcon(R.drawable.iconfornotifications);
		notificationBuilder.setContentTitle(sForegroundServiceNotificationTitle);
		notificationBuilder.setContentText(sForegroundServiceNotificationText);
		// Tapping opens an empty Intent, with request code 0 and no flags.
		notificationBuilder.setContentIntent(PendingIntent.getActivity(
			getApplicationContext(), 0, new Intent(), 0));
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);

		return (notificationBuilder.build());
	}

	/**
	 * Searches newest to oldest for the latest stored fix whose provider string equals that of the
	 * given location; returns null if there is none.
	 */
	private Location getLastLocationFromProvider(final Location locationProvider) {
		if (lstLastPositions == null || lstLastPositions.size() == 0)
			return null;

		for (int nCounter = lstLastPositions.size() - 1; nCounter >= 0; nCounter--) {
			if (lstLastPositions.get(nCounter).getProvider().equals(locationProvider.getProvider())) {
				return lstLastPositions.get(nCounter);
			}
		}

		return null;
	}

	/**
	 * Example with a 3 m threshold: if the new GPS fix is 2 m from the last stored GPS fix, only
	 * that fix's time is updated to the new time. At 5 m away it is appended as a new entry, and
	 * the first fix from a provider is always appended.
	 */
	private void addLocationToList(final Location location) {

		Location lastLocation = getLastLocationFromProvider(location);

		if (lastLocation != null) {
			if (lastLocation.distanceTo(location) > nMinMetersDistanceRange) {
				lstLastPositions.add(location);
				lstLastProviders.add(location.getProvider());
			} else {
				lastLocation.setTime(location.getTime());
			}
		} else {
			lstLastPositions.add(location);
			lstLastProviders.add(location.getProvider());
		}

		// Uses == because each call adds at most one entry, so removing one entry is enough to
		// keep the size below 10.
		if (lstLastPositions.size() == LOCATIONS_DEEP) {
			lstLastPositions.remove(0);
			lstLastProviders.remove(0);
		}
	}

	public LocationManager getLocationManager() {
		return locationManager;
	}

	/**
	 * Returns the interval in milliseconds, widened to long.
	 */
	public long getMinTimeBetweenUpdates() {
		return nMinTimeBetweenUpdates;
	}
}
