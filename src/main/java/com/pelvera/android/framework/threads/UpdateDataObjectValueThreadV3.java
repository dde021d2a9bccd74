package com.pelvera.android.framework.threads;

import com.pelvera.android.framework.runnables.UpdateDataObjectValueRunnableV3;

/**
 * Writes a value into a field of a data object out of the UI thread.
 */
public class UpdateDataObjectValueThreadV3 extends Thread {

	public UpdateDataObjectValueThreadV3(UpdateDataObjectValueRunnableV3 runnable) {
		super(runnable, "UpdateDataObjectValueThreadV3");
	}
}
