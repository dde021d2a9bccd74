/*
 * Keeps a background location feed running and turns it into an XML text for the rest of the app.
 * The launching intent sets the callback node, interval and flag. Each fused-location fix passes
 * through addLocationToList, which may reuse the previous point and keeps a short history in two
 * parallel lists, then may start an async task that runs the callback node. getGpsPosition returns
 * and empties that history as XML, or a zero-valued record when nothing is stored. The static
 * foreground settings have to be set before the service is created, because onCreate reads them.
 */
package com.pelvera.maps.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.pelvera.interfaces.IGpsService;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.R;
import com.pelvera.maps.async.CheckGpsStatusThread;
import com.pelvera.maps.async.GpsServiceExecuteNodeAsyncTask;
import com.pelvera.maps.callbacks.LocationCallbackWrapper;
import com.pelvera.maps.callbacks.OnLastLocationObtainedCallback;
import com.pelvera.maps.interfaces.LocationCallbackInterface;
import com.pelvera.maps.tracking.TrackingUtils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import xone.utils.BundleUtils;
import xone.utils.IntentUtils;

/**
 * Receives fixes through the LocationCallbackWrapper it owns and registers itself with the
 * application object so others can call getGpsPosition.
 */
public class XoneGPSServiceV2 extends Service implements LocationCallbackInterface, IGpsService {

    //<editor-fold desc="Fields">
    private static final int LOCATIONS_DEEP = 5;
    /**
     * A new fix closer than this many meters to the last fix from the same provider counts as the
     * same place.
     */
    private static final float METERS_VALID = 3.0f;

    public final int FOREGROUND_NOTIFICATION_ID = 555;
    private static final String NOTIFICATION_CHANNEL_LOCATION_SERVICE = "LocationServiceNotificationChannel";

    public static final String INTENT_EXTRA_CALLBACK_NODENAME = "callback_nodename";
    public static final String INTENT_EXTRA_INTERVAL = "gps_interval";
    public static final String INTENT_EXTRA_FLAG = "gps_flag";

    /**
     * Set from the start intent; an empty name disables the node callback in doExecuteNodeAction.
     */
    private String sNodeName;
    private long nInterval;
    /**
     * 2 asks for low power and a single node dispatch, 1 for balanced accuracy, any other value
     * for high accuracy.
     */
    private int nFlag;
    /**
     * Blocks node dispatch and new status threads while true; onStartCommand sets it back to
     * false.
     */
    private boolean bStopLocationUpdates;

    /**
     * Static so it can be configured before the service instance exists; onCreate and onDestroy
     * read it.
     */
    private static boolean bIsForegroundService = false;
    private static String sForegroundServiceNotificationTitle;
    private static String sForegroundServiceNotificationText;

    private FusedLocationProviderClient fusedLocationProviderClient;
    private CheckGpsStatusThread checkGpsStatusThread;

    /**
     * Stored fixes, oldest first; the entry at each index lines up with the provider name at the
     * same index in lstProviders.
     */
    private final CopyOnWriteArrayList<Location> lstPositions = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<String> lstProviders = new CopyOnWriteArrayList<>();

    /**
     * Counts node tasks in flight and is handed to each task; while it is above zero no new task
     * is started.
     */
    private final AtomicInteger nCounter = new AtomicInteger();
    private final LocationCallbackWrapper locationCallback = new LocationCallbackWrapper(this);

    //</editor-fold>

    //<editor-fold desc="Lifecycle">
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (isForegroundService()) {
            // Runs before the Play Services check, so a foreground service still shows its
            // notification when that check fails.
            startForeground(FOREGROUND_NOTIFICATION_ID, getForegroundNotification());
        }

        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
        // On failure no client is created, so the later start and stop calls return early and no
        // fixes arrive.
        if (result != ConnectionResult.SUCCESS) {
            googleAPI.showErrorNotification(getApplicationContext(), result);
            bStopLocationUpdates = true;
            return;
        }

        bStopLocationUpdates = false;
        startGpsStatusCheckThread();

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());

        // Hands the last cached fix to OnLastLocationObtainedCallback with this service, so a
        // value may be stored before periodic updates begin.
        fusedLocationProviderClient
                .getLastLocation()
                .addOnCompleteListener(new OnLastLocationObtainedCallback(this));

        final IXoneAndroidApp app = (IXoneAndroidApp) getApplicationContext();
        app.setGpsInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without Play Services the extras are not read and no updates are requested.
        if (!TrackingUtils.isGooglePlayServicesOK(getApplicationContext())) {
            return super.onStartCommand(intent, flags, startId);
        }

        final Bundle bundle = IntentUtils.SafeGetExtras(intent);
        // With no extras the values from an earlier start stay in place; a missing key gives null,
        // 0 or 0L, and a flag of 0 means high accuracy.
        if (bundle != null) {
            sNodeName = bundle.getString(INTENT_EXTRA_CALLBACK_NODENAME);
            nInterval = bundle.getLong(INTENT_EXTRA_INTERVAL);
            nFlag = bundle.getInt(INTENT_EXTRA_FLAG);
        }

        bStopLocationUpdates = false;

        startGpsStatusCheckThread();
        // Clears any earlier request first, so a repeated start replaces the request instead of
        // adding a second one.
        startLocationUpdates();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        final IXoneAndroidApp app = (IXoneAndroidApp) getApplicationContext();
        app.setGpsInstance(null);

        interruptThreadSafely(checkGpsStatusThread);

        // The flag is set before the updates are removed, so a callback that is still queued
        // stores its fix but starts no node task.
        bStopLocationUpdates = true;
        stopLocationUpdates();

        if (isForegroundService()) {
            stopForeground(true);
        }
    }
    //</editor-fold>

    //<editor-fold desc="LocationCallbackInterface">
    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Only the newest fix in each batch is stored.
        addLocationToList(locationResult.getLastLocation());
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {

    }
    //</editor-fold>

    @Override
    public StringBuilder getGpsPosition() {
        // Returns the stored fixes as XML and empties the lists; with none stored it returns a
        // placeholder record with STATUS 0.
        return (lstPositions.size() > 0)
                ? getFoundGpsPosition()
                : getFailedGpsPosition();
    }

    /**
     * Walks from the newest entry back and returns the first one whose provider equals that of the
     * given fix, or null if there is none.
     */
    private Location getLastLocationFromSameProvider(final Location location) {
        if (location == null) {
            return null;
        }

        if (this.lstPositions.size() == 0) {
            return null;
        }

        for (int i = this.lstPositions.size() - 1; i >= 0; i--) {
            final Location loc = this.lstPositions.get(i);
            if (loc == null) {
                continue;
            }

            final String sLocationProvider = loc.getProvider();
            if (sLocationProvider == null) {
                continue;
            }

            if (!sLocationProvider.equals(location.getProvider())) {
                continue;
            }

            return loc;
        }

        return null;
    }

    /**
     * Synchronized with getFoundGpsPosition, so adding and draining never interleave. If the fix
     * is 3 m or less from the last fix of the same provider, a copy of that earlier point is
     * stored with the new time, which keeps small jitter out of the track.
     */
    public synchronized void addLocationToList(final Location location) {
        if (location == null) {
            return;
        }

        // Fixes with no provider are dropped because the match on provider needs it.
        if (TextUtils.isEmpty(location.getProvider())) {
            return;
        }

        final Location lastLocation = getLastLocationFromSameProvider(location);
        if (lastLocation != null) {
            if (lastLocation.distanceTo(location) > METERS_VALID) {
                // Added location is actually new...
                lstPositions.add(location);
                lstProviders.add(location.getProvider());

            } else {
                // If new Location is not actually new, we'll add last location, but with fixed time.
                final Location newLocation = new Location(lastLocation);

                newLocation.setTime(location.getTime());
                lstPositions.add(newLocation);
                lstProviders.add(newLocation.getProvider());
            }

        } else {
            // No other location was added from this provider
            lstPositions.add(location);
            lstProviders.add(location.getProvider());
        }

        // The list is trimmed after the add, so it never holds more than four entries: the fifth
        // add makes the size 5 and this removes the oldest, leaving 4.
        if (lstPositions.size() == LOCATIONS_DEEP) {
            lstPositions.remove(0);
            lstProviders.remove(0);
        }

        // Runs for every stored fix, including the copy made when the position did not change.
        doExecuteNodeAction();
    }

    private void doExecuteNodeAction() {
        // Returns early when no node is set or when dispatch has been stopped.
        if (TextUtils.isEmpty(sNodeName) || bStopLocationUpdates) {
            return;
        }

        // Only 1 location at a time to be processed
        if (nCounter.get() > 0) {
            return;
        }

        // Flag 2 allows one dispatch: later calls return at the first check until onStartCommand
        // clears the flag again. Location updates keep running.
        if (nFlag == 2) {
            bStopLocationUpdates = true;
        }

        final Application application = this.getApplication();
        if (!(application instanceof IXoneAndroidApp)) {
            return;
        }

        final IXoneAndroidApp app = (IXoneAndroidApp) application;
        final IXoneApp xoneApp = app.appData();
        if (xoneApp == null) {
            return;
        }

        final IXoneObject company = xoneApp.getCurrentCompany();
        if (company == null) {
            return;
        }

        // Counted before the task is built so that a fix arriving in between cannot start a second
        // task.
        nCounter.incrementAndGet();

        final GpsServiceExecuteNodeAsyncTask asyncTask = new GpsServiceExecuteNodeAsyncTask(app, company, sNodeName, nCounter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The serial executor runs these tasks one at a time, in order.
            asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    private LocationRequest getNewLocationRequest() {
        final LocationRequest locationRequest = LocationRequest.create();

        locationRequest.setInterval(nInterval);
        // The fastest interval is the same as the normal one, so fixes are not delivered more
        // often than nInterval.
        locationRequest.setFastestInterval(nInterval);

        if (nFlag == 2) {
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        } else if (nFlag == 1) {
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        } else {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        return locationRequest;
    }

    private void startLocationUpdates() {
        // Removing first keeps a single registration even when onStartCommand runs again.
        stopLocationUpdates();

        if (fusedLocationProviderClient == null) {
            return;
        }

        // Callbacks arrive on the main looper, so addLocationToList runs on the main thread.
        fusedLocationProviderClient
                .requestLocationUpdates(getNewLocationRequest(),
                        locationCallback,
                        Looper.getMainLooper());
    }

    private void stopLocationUpdates() {
        if (fusedLocationProviderClient == null) {
            return;
        }

        fusedLocationProviderClient
                .removeLocationUpdates(locationCallback);
    }

    private void startGpsStatusCheckThread() {
        // Called from both onCreate and onStartCommand; the checks here stop a second thread from
        // starting while one is alive or after updates were stopped.
        if (bStopLocationUpdates) {
            return;
        }

        if (checkGpsStatusThread != null && checkGpsStatusThread.isAlive()) {
            return;
        }

        checkGpsStatusThread = new CheckGpsStatusThread(getApplicationContext());
        checkGpsStatusThread.start();
    }

    //<editor-fold desc="Foreground service">
    private static boolean isForegroundService() {
        return bIsForegroundService;
    }

    public static void setForegroundService(boolean b) {
        bIsForegroundService = b;
    }

    public static void setForegroundServiceNotificationTitle(final String sTitle) {
        sForegroundServiceNotificationTitle = sTitle;
    }

    public static void setForegroundServiceNotificationText(final String sText) {
        sForegroundServiceNotificationText = sText;
    }

    private NotificationManager getNotificationManager() {
        final Object object = getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (!(object instanceof NotificationManager)) {
            // Stops notification setup with an exception when the service cannot be fetched.
            throw new NullPointerException("Cannot get notification manager service");

        } else {
            return (NotificationManager) object;
        }
    }

    private void addNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // NotificationChannels were introduced in Oreo (api >= 26)
            return;
        }

        final NotificationManager notificationManager = getNotificationManager();

        // The channel is created only once; later calls find it and return.
        final NotificationChannel locationServiceNotificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_LOCATION_SERVICE);
        if (locationServiceNotificationChannel != null) {
            // Already created
            return;
        }

        notificationManager.createNotificationChannel(new NotificationChannel(
                NOTIFICATION_CHANNEL_LOCATION_SERVICE,
                getApplicationContext().getString(R.string.location_service_notification_channel),
                NotificationManager.IMPORTANCE_LOW));
    }

    private Notification getForegroundNotification() {
        // An empty title or text is replaced with a single space and that space is kept in the
        // static fields.
        if (TextUtils.isEmpty(sForegroundServiceNotificationText)) {
            sForegroundServiceNotificationText = " ";
        }

        if (TextUtils.isEmpty(sForegroundServiceNotificationTitle)) {
            sForegroundServiceNotificationTitle = " ";
        }

        addNotificationChannels();

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_LOCATION_SERVICE);
        builder.setSmallIcon(R.drawable.iconfornotifications);
        builder.setContentTitle(sForegroundServiceNotificationTitle);
        builder.setContentText(sForegroundServiceNotificationText);
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0));
        // Minimum priority and a low-importance channel keep the notification unobtrusive.
        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        return builder.build();
    }
    //</editor-fold>

    //<editor-fold desc="Utilities">
    private static void interruptThreadSafely(final Thread thread) {
        if (thread == null) {
            return;
        }

        // A null or finished thread is skipped, so this is safe to call from onDestroy even when
        // no thread was started.
        if (!thread.isAlive()) {
            return;
        }

        try {
            thread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one R record for each stored fix, newest first. ID is the list index at the time, so
     * the newest of four fixes gets ID 3. Each entry is removed once it is written, so the next
     * call sees only fixes that arrived afterwards.
     */
    private synchronized StringBuilder getFoundGpsPosition() {
        final StringBuilder str = new StringBuilder("<xml>");
        for (int i = lstPositions.size() - 1; i >= 0; i--) {
            try {
                final Location location = lstPositions.get(i);

                str.append("<R>");

                addField(str, "ID", String.valueOf(i));
                addField(str, "LATITUD", String.valueOf(location.getLatitude()));
                addField(str, "LONGITUD", String.valueOf(location.getLongitude()));
                addField(str, "ALTITUD", String.valueOf(location.getAltitude()));
                addField(str, "PRECISION", String.valueOf(location.getAccuracy()));
                addField(str, "RUMBO", String.valueOf(location.getBearing()));
                addField(str, "VELOCIDAD", String.valueOf(location.getSpeed()));

                final GregorianCalendar cal = new GregorianCalendar();
                cal.setTimeInMillis(location.getTime());

                final String sFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
                // FGPS uses a fixed date-time pattern, while HGPS uses the device's time format
                // and so depends on locale and 12 or 24 hour settings.
                final String sHora = android.text.format.DateFormat.getTimeFormat(getApplicationContext()).format(cal.getTime());

                addField(str, "FGPS", sFecha);
                addField(str, "HGPS", sHora);
                addField(str, "STATUS", "1");

                final Bundle bundle = location.getExtras();
                if (bundle != null) {
                    // The satellite count is added only when the provider put it in the fix
                    // extras.
                    if (bundle.containsKey("satellites")) {
                        addField(str, "SATELITES", BundleUtils.SafeGetString(bundle, "satellites", ""));
                    }
                }

                // The lists are removed at the same index, which keeps them aligned for the lower
                // indexes still to be written.
                if (lstProviders.size() > i) {
                    addField(str, "FUENTE", lstProviders.get(i));
                    lstProviders.remove(i);
                } else {
                    addField(str, "FUENTE", "");
                }

                str.append("</R>");

                lstPositions.remove(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return str.append("</xml>");
    }

    /**
     * Uses the current time, no ID or FUENTE field, and zero for every numeric field.
     */
    private StringBuilder getFailedGpsPosition() {
        final StringBuilder str = new StringBuilder("<xml>");

        str.append("<R>");
        addField(str, "LATITUD", "0");
        addField(str, "LONGITUD", "0");
        addField(str, "ALTITUD", "0");
        addField(str, "RUMBO", "0");
        addField(str, "VELOCIDAD", "0");
        addField(str, "PRECISION", "0");

        final GregorianCalendar cal = new GregorianCalendar();

        final String sFecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal.getTime());
        final String sHora = android.text.format.DateFormat.getTimeFormat(getApplicationContext()).format(cal.getTime());

        addField(str, "FGPS", sFecha);
        addField(str, "HGPS", sHora);
        addField(str, "STATUS", "0");
        addField(str, "SATELITES", "0");

        return str.append("</R>").append("</xml>");
    }

    /**
     * Appends one self-closing field element; for example, name ID with value 0 gives <F N='ID'
     * V='0' />.
     */
    private void addField(final StringBuilder builder, final String sName, final String sValue) {
        builder.append("<F ");
        builder.append("N='").append(sName);
        builder.append("' ");
        builder.append("V='").append(sValue);
        builder.append("' ");
        builder.append("/>");
    }
    //</editor-fold>
}
