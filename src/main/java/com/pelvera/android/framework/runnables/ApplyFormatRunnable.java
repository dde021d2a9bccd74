/*
 * Applies the frame page's format with the disable-visible flag and routes any exception to the
 * page's own handleError, so none escapes the task.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.views.EditFramePage;

public class ApplyFormatRunnable implements Runnable 
{
	private final EditFramePage vEditFramePage;
	private final boolean bDisableVisible;
	
	public ApplyFormatRunnable(EditFramePage view, boolean disableVisible)
	{
		 vEditFramePage = view;
		 bDisableVisible = disableVisible;
	}
	
	@Override
	public void run() {
		try
		{
			vEditFramePage.applyFormatToFrame(bDisableVisible);
		}
		catch (Exception e)
		{
			vEditFramePage.handleError(e);
		}
	}
}
