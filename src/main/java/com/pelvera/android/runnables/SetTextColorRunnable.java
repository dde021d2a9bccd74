package com.pelvera.android.runnables;

import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Sets the text color in a TextView. This must be run in the 
 * UI thread. May be called from the non-UI thread by passing this
 * runnable to the Activity.runOnUiThread(java.lang.Runnable) 
 * or View.post(java.lang.Runnable) methods.
 * 
 */
public class SetTextColorRunnable implements Runnable
{
	/**
	 * Weak reference: a runnable still queued after the view is gone does not keep it in memory.
	 */
	private final WeakReference<TextView> weakReferenceTextView;
	private final int nColor;
	
	public SetTextColorRunnable(final TextView textView, final int nColor)
	{
		this.weakReferenceTextView = new WeakReference<TextView>(textView);
		this.nColor = nColor;
	}

	@Override
	public void run()
	{
		final TextView textView = weakReferenceTextView.get();
		
		// The view was collected before this ran, so it is skipped silently.
		if (textView == null)
		{
			return;
		}
		
		textView.setTextColor(nColor);
	}
}
