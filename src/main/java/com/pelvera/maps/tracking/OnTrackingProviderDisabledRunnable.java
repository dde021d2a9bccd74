/*
 * Runs as a Runnable and records a "disabled" status row for one named location provider through
 * each tracking helper in a list.
 */
package com.pelvera.maps.tracking;

import java.util.ArrayList;

public class OnTrackingProviderDisabledRunnable implements Runnable
{
	private final ArrayList<UpdateTrackingHelper> lstTrackingEnabledApps;
	private final String sProvider;
	
	public OnTrackingProviderDisabledRunnable(ArrayList<UpdateTrackingHelper> lstTrackingEnabledApps, String sProvider) {
		this.lstTrackingEnabledApps = lstTrackingEnabledApps;
		this.sProvider = sProvider;
	}
	
	@Override
	public void run()
	{
		if (lstTrackingEnabledApps.size() <= 0)
			return;
		
		// Because the try wraps the loop, an exception from one helper ends the pass for every
		// helper after it.
		try
		{
			for (UpdateTrackingHelper utdhTrackingEnabledApp : lstTrackingEnabledApps)
			{
				utdhTrackingEnabledApp.insertProviderStatusRow(sProvider, 
						"disabled");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
