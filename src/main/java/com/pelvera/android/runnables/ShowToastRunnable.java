/*
 * Shows a long toast when run. The constructor used picks the content: a custom view, a string
 * resource id, or a text.
 */
package com.pelvera.android.runnables;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class ShowToastRunnable implements Runnable
{
	private final Context context;	
	private final int nId; 
	private final CharSequence sMessage;
	private final View view;
	
	public ShowToastRunnable(final Context context, final int nId)
	{
		// Only this constructor swaps in the application context; the other two keep the context
		// as given.
		this.context = context.getApplicationContext();
		this.nId = nId;
		this.sMessage = "";
		this.view = null;
	}
	
	public ShowToastRunnable(final Context context, final CharSequence sMessage)
	{
		this.context = context;
		this.nId = 0;
		// A null message becomes empty text, so makeText never receives null.
		this.sMessage = sMessage == null ? "" : sMessage;
		this.view = null;
	}
	
	public ShowToastRunnable(final Context context, final View view)
	{
		this.context = context;
		this.nId = 0;
		this.sMessage = "";
		this.view = view;
	}

	@Override
	public void run()
	{
		// The checks run in order: view first, then a non-zero id, then text. A resource id of 0
		// falls through to the empty text.
		if (view != null)
		{
			final Toast toast = new Toast(context);
			
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(view);
			toast.show();
		}
		else if (nId != 0)
		{
			Toast.makeText(context, nId, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(context, sMessage, Toast.LENGTH_LONG).show();
		}
	}
}
