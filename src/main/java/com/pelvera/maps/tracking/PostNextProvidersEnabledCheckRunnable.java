/*
 * Checks whether both the GPS and the network location providers are on. While either is off, it
 * shows a toast naming what to enable and opens the system location settings, unless a location
 * settings screen already looks to be in front. It reposts itself on the given handler every ten
 * seconds after each check that finds a provider off. It stops rescheduling only once both
 * providers are on or no LocationManager can be obtained, and it fetches and caches the managers
 * lazily.
 */
package com.pelvera.maps.tracking;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.pelvera.maps.R;

public class PostNextProvidersEnabledCheckRunnable implements Runnable
{
	private final Context context;
	private final Handler handler;
	
	private LocationManager locationManager;
	private ActivityManager activityManager;
	
	public PostNextProvidersEnabledCheckRunnable(Context context, Handler handler)
	{
		this.context = context;
		this.handler = handler;
	}
	
	@Override
	public void run() 
	{
		final LocationManager lm = getLocationManager();
		
		if (lm == null)
			return;

		final boolean bIsNetworkLocationProviderEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		final boolean bIsGpsLocationProviderEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		if (bIsGpsLocationProviderEnabled && bIsNetworkLocationProviderEnabled)
			return;
		
		int nToastMessageResId = 0;
		
		// The else branch runs only when exactly one provider is off, so only one of its
		// assignments takes effect: GPS off gives the GPS message, and network off gives the wifi
		// message.
		if ((bIsGpsLocationProviderEnabled == false) && (bIsNetworkLocationProviderEnabled == false))
		{
			nToastMessageResId = R.string.please_enable_all_location_services;
		}
		else
		{
			if (bIsGpsLocationProviderEnabled == false)
				nToastMessageResId = R.string.please_enable_gps_location_services;

			if (bIsNetworkLocationProviderEnabled == false)
				nToastMessageResId = R.string.please_enable_wifi_location_services;
		}

		final boolean bLocationSourcesWindowVisible = TrackingUtils.isLocationSourcesWindowVisible(getActivityManager());

		if (bLocationSourcesWindowVisible == false)
		{
			if (nToastMessageResId != 0)
				Toast.makeText(context, nToastMessageResId, Toast.LENGTH_LONG).show();
						
			final Intent intentLocationSettingsWindow = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			
			// This flag is needed because the context may not be an Activity, and starting an
			// activity from outside one requires a new task.
			intentLocationSettingsWindow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			context.startActivity(intentLocationSettingsWindow);
		}

		// The check is reposted even when the settings screen is already showing, so it repeats
		// until both providers are on.
		handler.postDelayed(this, 10000L);
	}
	
	public LocationManager getLocationManager()
	{
		if (locationManager != null)
			return locationManager;
		
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		return locationManager;
	}

	public ActivityManager getActivityManager()
	{
		if (activityManager != null)
			return activityManager;
		
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		return activityManager;
	}
}
