/*
 * Turns a provider status code and optional extras into readable status text, then writes that
 * text as a provider status row through each tracking helper in a list.
 */
package com.pelvera.maps.tracking;

import android.location.LocationProvider;
import android.os.Bundle;

import java.util.ArrayList;

import xone.utils.StringUtils;

public class OnTrackingStatusChangedRunnable implements Runnable
{
	private final ArrayList<UpdateTrackingHelper> lstTrackingEnabledApps;
	private final String sProvider;
	private final int nStatus;
	private final Bundle extras;

	public OnTrackingStatusChangedRunnable(ArrayList<UpdateTrackingHelper> lstTrackingEnabledApps, String sProvider, int nStatus, Bundle extras)
	{
		this.lstTrackingEnabledApps = lstTrackingEnabledApps;
		this.sProvider = sProvider;
		this.nStatus = nStatus;
		this.extras = extras;
	}

	@Override
	public void run()
	{		
		if (lstTrackingEnabledApps.size() <= 0)
			return;

		String sStatus = "";
		
		// Known LocationProvider codes become their constant names, and any other code is kept as
		// its decimal text, so 5 becomes "5".
		switch (nStatus)
		{
			case LocationProvider.AVAILABLE:
					sStatus = "AVAILABLE";
				break;
			case LocationProvider.OUT_OF_SERVICE:
					sStatus = "OUT_OF_SERVICE";
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
					sStatus = "TEMPORARILY_UNAVAILABLE";
				break;
			default:
					sStatus = String.valueOf(nStatus);
				break;
		}
		
		// With status AVAILABLE and extras holding satellites 7, the stored text is "AVAILABLE
		// Satellites: 7".
		if (extras != null) {
			sStatus += " Satellites: " + StringUtils.SafeToString(extras.get("satellites"));
		}
		
		// An exception from one helper is printed and stops the loop for the rest.
		try
		{
			for (UpdateTrackingHelper utdhTrackingEnabledApp : lstTrackingEnabledApps)
			{
				utdhTrackingEnabledApp.insertProviderStatusRow(sProvider, sStatus);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
}
