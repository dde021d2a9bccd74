package com.pelvera.android.runnables;

import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Sets the text in a TextView. This must be run in the 
 * UI thread. May be called from the non-UI thread by passing this
 * runnable to the Activity.runOnUiThread(java.lang.Runnable) 
 * or View.post(java.lang.Runnable) methods.
 * 
 * It is also possible to set the text programmatically
 * instead of giving a string ID.
 */
public class SetTextRunnable implements Runnable
{
	private final WeakReference<TextView> weakReferenceTextView;
	private final int nStringId;
	private final CharSequence sMessage;
	
	public SetTextRunnable(final TextView textView, final int nStringId)
	{
		this(textView, null, nStringId);
	}
	
	public SetTextRunnable(final TextView textView, final CharSequence sMessage)
	{
		// Zero means no string ID, so run() falls back to sMessage.
		this(textView, sMessage, 0);
	}
	
	private SetTextRunnable(final TextView textView, final CharSequence sMessage, final int nStringId)
	{
		this.weakReferenceTextView = new WeakReference<TextView>(textView);
		this.sMessage = sMessage;
		this.nStringId = nStringId;
	}

	@Override
	public void run()
	{
		final TextView textView = weakReferenceTextView.get();
		
		if (textView == null)
		{
			return;
		}
		
		// A nonzero resource ID wins over sMessage. A null sMessage clears the text.
		if (nStringId != 0)
		{
			textView.setText(nStringId);
		}
		else
		{
			textView.setText(sMessage);
		}
	}
}
