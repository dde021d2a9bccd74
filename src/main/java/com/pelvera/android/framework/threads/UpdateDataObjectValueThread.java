package com.pelvera.android.framework.threads;

import com.pelvera.android.framework.runnables.UpdateDataObjectValueRunnable;

/**
 * Writes a value into a field of a data object out of the UI thread.
 */
public class UpdateDataObjectValueThread extends Thread {

	public UpdateDataObjectValueThread(UpdateDataObjectValueRunnable runnable) {
		super(runnable, "UpdateDataObjectValueThread");
	}
}
