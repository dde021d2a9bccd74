/*
 * Carries one location fix to each tracking helper in a list, writing a tracking row through every
 * helper whose accuracy filter accepts the fix.
 */
package com.pelvera.maps.tracking;

import android.location.Location;

import java.util.ArrayList;

public class OnTrackingLocationChangedRunnable implements Runnable
{
	private final ArrayList<UpdateTrackingHelper> lstTrackingEnabledApps;
	private final Location location;
	
	public OnTrackingLocationChangedRunnable(ArrayList<UpdateTrackingHelper> lstTrackingEnabledApps, Location location) {
		this.lstTrackingEnabledApps = lstTrackingEnabledApps;
		this.location = location;
	}
	
	@Override
	public void run()
	{
		if (lstTrackingEnabledApps.size() <= 0)
			return;
		
		// One try wraps the whole loop, so an exception from any helper is printed and the helpers
		// after it get no row for this fix.
		try
		{
			for (UpdateTrackingHelper utdhTrackingEnabledApp : lstTrackingEnabledApps)
			{
				if (utdhTrackingEnabledApp.hasMinimumAccuracy(location) == false)
					continue;

				utdhTrackingEnabledApp.insertTrackingRow(location);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
