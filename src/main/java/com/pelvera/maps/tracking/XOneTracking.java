/*
 * A single shared object scans the app's private data directory for sub-app folders whose app.ini
 * turns location tracking on, and builds an UpdateTrackingHelper for each. It then registers two
 * listeners, one for GPS and one for the network provider, that share that list and one background
 * HandlerThread. start() first tears down any earlier session through dispose(), so calling it
 * again rebuilds everything from the current files. The update interval is the smallest interval
 * any enabled app asks for. The watchdog flag is read from the ini files and forced off on
 * Lollipop and later.
 */
package com.pelvera.maps.tracking;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelvera.interfaces.IDisposable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;

@SuppressWarnings("all")
public class XOneTracking implements IDisposable
{
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static XOneTracking instance;

	private LocationManager locationManager;
	private ActivityManager activityManager;

	private ArrayList<UpdateTrackingHelper> lstTrackingEnabledApps;

	/**
	 * -1 means no interval has been read yet; findTrackingEnabledApps replaces it with the first
	 * enabled app's value, then lowers it to any smaller one. dispose does not reset it.
	 */
	private int nLocationTrackingInterval = -1;
	/**
	 * Overwritten for each enabled app, so the last app scanned decides the value.
	 */
	private boolean bLocationTrackingEnabledWatchdog = false;

    private HandlerThread handlerThread;

	private XOneLocationListener gpsLocationListener;
	private XOneLocationListener networkLocationListener;

	private final Context context;

    private XOneTracking(Context context)
	{
		// Keeps the application context, so the shared instance does not hold on to an Activity
		// that was passed in.
		this.context = context.getApplicationContext();
	}

    /**
     * The context matters only on the first call; later calls ignore it and return the existing
     * instance.
     */
    public static XOneTracking getInstance(Context context)
    {
        if (instance != null)
            return instance;

        return instance = new XOneTracking(context);
    }

    public void start()
	{
		// Releases the listeners, thread and list of any earlier start before new ones are made.
		this.dispose();

		lstTrackingEnabledApps = this.findTrackingEnabledApps(this.context);
		// With no enabled apps, nothing is registered and no thread is started.
		if (lstTrackingEnabledApps.size() == 0)
			return;

		LocationManager locationManager = this.getLocationManager();
		if (locationManager == null)
			return;

        //HandlerThread to operate all callbacks
        handlerThread = new HandlerThread("XOneTracking", 1);
        handlerThread.start();
        // Both listeners get this same handler, so all their callbacks run one at a time, in
        // order, on the single XOneTracking thread.
        Handler handler = new Handler(handlerThread.getLooper());

        this.gpsLocationListener = new XOneLocationListener(this.context, handler, this.lstTrackingEnabledApps, this.bLocationTrackingEnabledWatchdog);
        this.networkLocationListener = new XOneLocationListener(this.context, handler, lstTrackingEnabledApps, this.bLocationTrackingEnabledWatchdog);

        // A minimum distance of 0 leaves time as the only limit. The interval is in milliseconds:
        // apps asking for 30000 and 10000 give 10000.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.nLocationTrackingInterval, 0, this.gpsLocationListener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, this.nLocationTrackingInterval, 0, this.networkLocationListener);
	}

    @Override
    public boolean dispose()
	{
		// Every step checks for null, so dispose can run before start or twice in a row; an
		// exception is printed and reported as false.
		try
		{
			if (this.gpsLocationListener != null)
			{
				// Disposing a listener clears the shared handler's queue before the thread is quit
				// below.
				this.gpsLocationListener.dispose();
                this.gpsLocationListener = null;
			}

			if (this.networkLocationListener != null)
			{
				this.networkLocationListener.dispose();
                this.networkLocationListener = null;
			}

            if (this.handlerThread != null)
            {
                this.handlerThread.quit();
                this.handlerThread = null;
            }

			if (lstTrackingEnabledApps != null)
			{
				// The listeners hold this same list, so clearing it empties theirs too.
				this.lstTrackingEnabledApps.clear();
				this.lstTrackingEnabledApps = null;
			}

			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * Checks each direct child of the app's data directory. A folder counts when
	 * isXOneApplicationFolder accepts it and its app.ini has locationtrackingenabled true.
	 * listFiles returns null when the directory cannot be listed, and that gives an empty list.
	 */
	private
	ArrayList<UpdateTrackingHelper> findTrackingEnabledApps(Context context)
	{
		ArrayList<UpdateTrackingHelper> lstAppsLocationEnabled = new ArrayList<UpdateTrackingHelper>();

        ApplicationInfo appInfo = context.getApplicationInfo();

		File dataDir = new File(appInfo.dataDir);
		File[] dataDirList = dataDir.listFiles();
		if (dataDirList == null)
			return lstAppsLocationEnabled;

		for (File dataDirChild : dataDirList)
		{
			if (!isXOneApplicationFolder(dataDirChild))
				continue;

			File application = dataDirChild;
			File appIni = new File(application, "app.ini");

			IniFileHandler appIniHandler = new IniFileHandler();
			appIniHandler.LoadFile(appIni);

			// A missing or unparsable value counts as false, and the folder is skipped.
			if (!NumberUtils.SafeToBool(appIniHandler.getValue("locationtrackingenabled"), false))
				continue;

			// A missing or unparsable interval defaults to 10000 ms. If the first app gives 15000
			// and the second gives none, the result is 15000, then min(15000, 10000) = 10000.
			if (this.nLocationTrackingInterval == -1)
                nLocationTrackingInterval = NumberUtils.SafeToInt(appIniHandler.getValue("locationtrackinginterval"), 10 * 1000); //default is 10 seconds
			else
			{
				int nApplicationInterval = NumberUtils.SafeToInt(appIniHandler.getValue("locationtrackinginterval"), 10 * 1000);
				if (nApplicationInterval < nLocationTrackingInterval)
                    nLocationTrackingInterval = nApplicationInterval;
			}

			//location tracking watchdog is set? (only valid on OS < 21 (pre lollipop))
            this.bLocationTrackingEnabledWatchdog = NumberUtils.SafeToBool(appIniHandler.getValue("locationtrackingenabledwatchdog"), false);

            if (this.bLocationTrackingEnabledWatchdog && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				TrackingUtils.DebugLog("TrackingUtils, running on Android Lollipop or higher. Cannot enable watchdog.");
                this.bLocationTrackingEnabledWatchdog = false;
			}

			File licenseIni = new File(application, "license.ini");
			IniFileHandler licenseIniHandler = new IniFileHandler();
			licenseIniHandler.LoadFile(licenseIni);

			File gestionDb = new File(application, "bd/gestion.db");
			// When bd/gestion.db is missing, the constructor throws FileNotFoundException; that
			// app is logged and left out while the scan goes on.
			try
			{
				UpdateTrackingHelper updateTrackingHelper = new UpdateTrackingHelper(context, gestionDb, appIniHandler, licenseIniHandler);
				lstAppsLocationEnabled.add(updateTrackingHelper);
			}
			catch (FileNotFoundException e)
			{
				TrackingUtils.DebugLog("findTrackingEnabledApps(): Error, " + gestionDb.getAbsolutePath() + " does not exist");
			}
		}

		return lstAppsLocationEnabled;
	}

    /**
     * Accepts directories named app_* that contain app.ini, except names starting with app_data or
     * app_webview. For example, app_sales with an app.ini passes, while app_database fails on the
     * app_data prefix.
     */
    private static
	boolean isXOneApplicationFolder(File file)
	{
		if (!file.isDirectory())
			return false;

		String fileName = file.getName();
		if (!fileName.startsWith("app_"))
			return false;

		if (fileName.startsWith("app_data"))
			return false;

		if (fileName.startsWith("app_webview"))
			return false;

		return new File(file, "app.ini").exists();
	}

	/**
	 * Cached lazily; a null result is not stored, so the next call asks the system again.
	 */
	public LocationManager getLocationManager()
	{
		if (locationManager != null)
			return locationManager;

		return this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public ActivityManager getActivityManager()
	{
		if (activityManager != null)
			return activityManager;

		return this.activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
	}
}
