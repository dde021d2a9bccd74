package com.pelvera.android.runnables;

import android.app.AlertDialog;
import android.app.Dialog;

import java.lang.ref.WeakReference;

/**
 * Shows a dialog. This must be run in the UI thread. 
 * May be called from the non-UI thread by passing this
 * runnable to the Activity.runOnUiThread(java.lang.Runnable) 
 * or View.post(java.lang.Runnable) methods.
 * 
 * Either a dialog or a builder may be passed; a builder
 * creates the dialog when this runnable is run.
 * 
 */
public final class ShowDialogRunnable implements Runnable
{
	private final WeakReference<Dialog> weakReferenceDialog;
	private final AlertDialog.Builder builder;
	
	/**
	 * Exactly one of weakReferenceDialog and builder is set, depending on which constructor was
	 * used.
	 */
	public ShowDialogRunnable(final Dialog dialog)
	{
		this.weakReferenceDialog = new WeakReference<Dialog>(dialog);
		
		this.builder = null;
	}
	
	public ShowDialogRunnable(final AlertDialog.Builder builder)
	{
		this.weakReferenceDialog = null;
		
		this.builder = builder;
	}

	@Override
	public void run()
	{
		final Dialog dialog;
		
		if (weakReferenceDialog != null)
		{
			dialog = weakReferenceDialog.get();
		}
		else if (builder != null)
		{
			// A new dialog is created on each run, so running this twice shows two dialogs.
			dialog = builder.create();
		}
		else
		{
			dialog = null;
		}
		
		// The dialog was collected, or neither source was set, so there is nothing to show.
		if (dialog == null)
		{
			return;
		}
		
		dialog.show();
	}
}
