package com.pelvera.android.runnables;

import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * Sets the input type in an edit text. This must be run in the 
 * UI thread. May be called from the non-UI thread by passing this
 * runnable to the Activity.runOnUiThread(java.lang.Runnable) 
 * or View.post(java.lang.Runnable) methods.
 * 
 */
public class SetInputTypeRunnable implements Runnable
{
	/**
	 * Held weakly so that a runnable still queued does not keep a discarded EditText in memory.
	 */
	private final WeakReference<EditText> weakReferenceEditText;
	private final int nInputType;
	private final int nCursorPosition;
	
	public SetInputTypeRunnable(final EditText editText, final int nInputType, final int nCursorPosition)
	{
		this.weakReferenceEditText = new WeakReference<EditText>(editText);
		this.nInputType = nInputType;
		this.nCursorPosition = nCursorPosition;
	}

	@Override
	public void run()
	{
		final EditText editText = weakReferenceEditText.get();
		
		// The view was already collected, so there is nothing to update.
		if (editText == null)
		{
			return;
		}
		
		editText.setInputType(nInputType);
		// The position must lie within the current text length, or setSelection throws.
		editText.setSelection(nCursorPosition);
	}
}
