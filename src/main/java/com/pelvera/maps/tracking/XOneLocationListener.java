/*
 * Receives location and provider events from the Android LocationManager and wraps each one, with
 * the list of tracking-enabled apps, in a runnable posted to a Handler, so the work runs on that
 * handler's thread rather than the caller's. Disabling a provider also posts an extra check when
 * the watchdog flag is set. dispose() unregisters this listener and clears the handler's queue.
 */
package com.pelvera.maps.tracking;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;

@SuppressWarnings("all")
public class XOneLocationListener implements LocationListener
{
	/**
	 * Held by reference, not copied, so the owner and every runnable built here work on the same
	 * list.
	 */
	private final ArrayList<UpdateTrackingHelper> lstTrackingEnabledApps;
	private final boolean bLocationTrackingEnabledWatchdog;
    /**
     * Every event is posted here, so the handler's looper decides which thread runs the work.
     */
    private final Handler handler;
    private final Context context;

	private ActivityManager activityManager;
	private LocationManager locationManager;

	public XOneLocationListener(Context context, Handler handler, ArrayList<UpdateTrackingHelper> lstTrackingEnabledApps, boolean bLocationTrackingEnabledWatchdog)
	{
        this.context = context;
        this.handler = handler;
		this.lstTrackingEnabledApps = lstTrackingEnabledApps;
		this.bLocationTrackingEnabledWatchdog = bLocationTrackingEnabledWatchdog;
	}

    /**
     * Null runnables are ignored; the others are queued in arrival order on the handler.
     */
    private void postToHandlerThread(Runnable runnable)
    {
        if (runnable == null)
            return;

        handler.post(runnable);
    }

    @Override
	public void onLocationChanged(Location location)
	{
        postToHandlerThread(new OnTrackingLocationChangedRunnable(lstTrackingEnabledApps, location));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
        postToHandlerThread(new OnTrackingStatusChangedRunnable(lstTrackingEnabledApps, provider, status, extras));
	}

	@Override
	public void onProviderEnabled(String provider)
	{
        postToHandlerThread(new OnTrackingProviderEnabledRunnable(lstTrackingEnabledApps, provider));
	}

	@Override
	public void onProviderDisabled(String provider)
	{
        postToHandlerThread(new OnTrackingProviderDisabledRunnable(lstTrackingEnabledApps, provider));

        // Posted after the disabled event, so on the same queue it runs behind that event.
        postNextProvidersEnabledCheck();
	}

    private void postNextProvidersEnabledCheck()
    {
        // Fixed at construction, so changing the watchdog setting takes a new listener.
        if (!bLocationTrackingEnabledWatchdog)
            return;

        handler.post(new PostNextProvidersEnabledCheckRunnable(context, handler));
    }

    /**
     * Fetches the LocationManager lazily and caches it; a null from getSystemService is not
     * cached, so the next call tries again.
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

	/**
	 * Removes location updates first, then clears the handler queue so no event already posted
	 * runs afterwards. If the same handler is passed to other listeners, their pending runnables
	 * are removed as well.
	 */
	public void dispose()
	{
		LocationManager locationManager = this.getLocationManager();
		if (locationManager != null)
			locationManager.removeUpdates(this);

		this.handler.removeCallbacksAndMessages(null);
	}
}
