/*
 * Recolors a window's status bar when run. It extends RunnableWithException with a Void result,
 * sets no result, and only changes the window's flags and color.
 */
package com.pelvera.android.runnables;

import android.view.Window;
import android.view.WindowManager;

import com.pelvera.android.threading.RunnableWithException;

public class ChangeStatusBarColorRunnable extends RunnableWithException<Void>
{
	private final Window window;
	private final int nColor;
	
	public ChangeStatusBarColorRunnable(final Window window, final int nColor)
	{
		super();
		this.window = window;		
		this.nColor = nColor;
	}

	@Override
	public void run()
	{
		// The translucent status flag is cleared and the system bar backgrounds flag is added
		// because otherwise the window ignores the color set below.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(nColor);
	}
}
