/*
 * Applies a stored visibility value to a view when run, and does nothing if the view passed in was
 * null.
 */
package com.pelvera.android.runnables;

import android.view.View;

public class SetVisibilityRunnable implements Runnable
{
	private final View view;
	private final int nVisibility;
	
	public SetVisibilityRunnable(final View view, final int nVisibility)
	{
		super();
		this.view = view;		
		this.nVisibility = nVisibility;
	}

	@Override
	public void run()
	{
		if (view == null)
		{
			return;
		}
		
		view.setVisibility(nVisibility);
	}
}
