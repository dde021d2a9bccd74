/*
 * Runs as a Runnable and records an "enabled" status row for one named location provider through
 * each tracking helper in a list.
 */
package com.pelvera.maps.tracking;

import java.util.ArrayList;

public class OnTrackingProviderEnabledRunnable implements Runnable
{
	private final ArrayList<UpdateTrackingHelper> lstTrackingEnabledApps;
	private final String sProvider;
	
	public OnTrackingProviderEnabledRunnable(ArrayList<UpdateTrackingHelper> lstTrackingEnabledApps, String sProvider) {
		this.lstTrackingEnabledApps = lstTrackingEnabledApps;
		this.sProvider = sProvider;
	}
	
	@Override
	public void run()
	{
		if (lstTrackingEnabledApps.size() <= 0)
			return;
		
		// The try wraps the loop, so one helper's exception is printed and the remaining helpers
		// are skipped.
		try
		{
			for (UpdateTrackingHelper utdhTrackingEnabledApp : lstTrackingEnabledApps)
			{
				utdhTrackingEnabledApp.insertProviderStatusRow(sProvider, 
						"enabled");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
