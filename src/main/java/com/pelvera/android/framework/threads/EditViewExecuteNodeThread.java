package com.pelvera.android.framework.threads;

import com.pelvera.android.framework.runnables.EditViewExecuteNode;

/**
 * Runs a node of an edit view out of the UI thread.
 */
public class EditViewExecuteNodeThread extends Thread {

	public EditViewExecuteNodeThread(EditViewExecuteNode runnable) {
		super(runnable, "EditViewExecuteNodeThread");
	}
}
