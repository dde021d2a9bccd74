/*
 * Sets the progress of a progress bar when run. The bar is held only through a weak reference, so
 * a pending runnable does not keep it alive.
 */
package com.pelvera.android.runnables;

import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

public class UpdateProgressBarRunnable implements Runnable
{
	private final WeakReference<ProgressBar> weakReferenceProgressBar;
	private final int nProgress;
	
	public UpdateProgressBarRunnable(final ProgressBar progressbar, final int nProgress)
	{
		this.weakReferenceProgressBar = new WeakReference<ProgressBar>(progressbar);
		this.nProgress = nProgress;
	}

	@Override
	public void run()
	{
		final ProgressBar progressBar = weakReferenceProgressBar.get();

		// The bar has already been garbage collected, so there is nothing to update.
		if (progressBar == null)
		{
			return;
		}
		
		progressBar.setProgress(nProgress);
	}
}
