/*
 * Turns the keep-screen-on flag of a window on or off when run, depending on the boolean given at
 * construction.
 */
package com.pelvera.android.runnables;

import android.view.Window;
import android.view.WindowManager;

public class SetKeepScreenOnRunnable implements Runnable
{
	private final Window window;
	private final boolean bKeepOn;
	
	public SetKeepScreenOnRunnable(final Window window, final boolean bKeepOn)
	{
		super();
		this.window = window;		
		this.bKeepOn = bKeepOn;
	}

	@Override
	public void run()
	{
		// True adds the flag so the screen stays lit while this window is visible, and false
		// clears it so the normal timeout applies again.
		if (bKeepOn)
		{
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
