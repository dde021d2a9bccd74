/*
 * Static helpers for the tracking code. They detect whether a location settings or location
 * consent screen is the top activity of a running task, check Google Play services and the GPS
 * provider, and log under a fixed tag. isLocationSourcesWindowVisible compares each task's top
 * activity against fixed package and class pairs through isWindowVisible.
 */
package com.pelvera.maps.tracking;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.pelvera.android.utils.Utils;

import java.util.List;

public class TrackingUtils
{
	public static final String LATITUD_FIELD = "LATITUD";
	public static final String LONGITUD_FIELD = "LONGITUD";
	public static final String ALTITUD_FIELD = "ALTITUD";
	public static final String PRECISION_FIELD = "PRECISION";
	public static final String VELOCIDAD_FIELD = "VELOCIDAD";
	public static final String RUMBO_FIELD = "RUMBO";
	public static final String SATELITES_FIELD = "SATELITES";
	public static final String HGPS_FIELD = "HGPS";
	
	public static final String PROVIDER_FIELD = "FUENTE";
	public static final String STATUS_FIELD = "STATUS";
	public static final String FGPS_FIELD = "FGPS";
	public static final String ID_FIELD = "ID";
	
	/**
	 * DebugLog uses this tag for every message.
	 */
	private static final String TAG_TRACKING = "TrackingService";
	
	public static final String CERO_VALUE = "0";
	
	/**
	 * Returns true as soon as any of up to ten running tasks has one of the listed screens on top.
	 * Null tasks and tasks without a top activity are skipped, and a null manager or a null task
	 * list gives false.
	 */
	public static boolean isLocationSourcesWindowVisible(ActivityManager am)
	{
		if (am == null)
			return false;
		
		final List<RunningTaskInfo> lstRunningTaskInfo = am.getRunningTasks(10);
		
		if (lstRunningTaskInfo == null)
			return false;

		// Loop over all running tasks, and check if location sources window is visible to the user.
    	for (RunningTaskInfo runningTaskInfo : lstRunningTaskInfo)
    	{
    		if (runningTaskInfo == null)
    			continue;

    		final ComponentName cn = runningTaskInfo.topActivity;
    		
    		if (cn == null)
    			continue;

			if (isWindowVisible(cn, "com.google.android.location", "com.google.android.location.ConfirmAlertActivity"))
    			return true;
			
    		if (isWindowVisible(cn, "com.google.android.gms", "com.google.android.location.network.ConfirmAlertActivity"))
    			return true;
    		
        	if (isWindowVisible(cn, "com.android.settings", "com.android.settings.SubSettings"))
        		return true;
        	
        	if (isWindowVisible(cn, "com.android.settings", "com.android.settings.Settings$LocationSettingsActivity"))
        		return true;
    	}

    	// On Lollipop and later the window is always reported as visible.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    	{
    		Utils.DebugLog("XOneAndroidFramework", "TrackingUtils, running on Android Lollipop or higher. Skipping checks.");
    		return true;
    	}

    	return false;
    }

    /**
     * cn must be non-null. The package and class must both equal the given names exactly, case
     * included, and an empty package or class name never matches.
     */
    public static boolean isWindowVisible(final ComponentName cn, final String sPackageName, final String sClassName)
    {    	
    	final String cnPackageName = cn.getPackageName();
    	
    	if (TextUtils.isEmpty(cnPackageName))
    		return false;
    	
    	if (cnPackageName.compareTo(sPackageName) != 0)
    		return false;
    	
    	final String cnClassName = cn.getClassName();
    	
    	if (TextUtils.isEmpty(cnClassName))
    		return false;

    	if (cnClassName.compareTo(sClassName) != 0)
			return false;

    	return true;
    }
    
	/**
	 * Uses the application context and accepts only ConnectionResult.SUCCESS, so any other result
	 * code gives false.
	 */
	public static boolean isGooglePlayServicesOK(Context context)
	{
	    final Context appContext = context.getApplicationContext();
		final GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
		
		return (gaa.isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS);
	}

	/**
	 * When no LocationManager can be obtained, this throws NullPointerException instead of
	 * returning false.
	 */
	public static boolean isGpsProviderEnabled(Context context)
	{
		final LocationManager lm = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);

		if (lm == null) {
			throw new NullPointerException("Cannot obtain LocationManager instance");
		}
		
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Null or empty messages are dropped before they reach Utils.DebugLog.
	 */
	public static void DebugLog(CharSequence csMessage) 
	{
		if (TextUtils.isEmpty(csMessage))
			return;
		
		Utils.DebugLog(TAG_TRACKING, csMessage);
	}
}
