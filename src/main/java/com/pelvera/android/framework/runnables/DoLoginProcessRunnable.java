/*
 * Wraps mainEntry.doLoginProcess in a Runnable so that the login process can be posted or
 * scheduled.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.mainEntry;

public class DoLoginProcessRunnable implements Runnable 
{
	private final mainEntry mainEntry; 
	
	public DoLoginProcessRunnable(mainEntry appMainEntry)
	{
		mainEntry = appMainEntry;
	}
	
	@Override
	public void run() 
	{
		mainEntry.doLoginProcess();
	}
}
