package com.pelvera.android.framework.threads;

import java.util.concurrent.ThreadFactory;

/**
 * Threads that rotate the picture of a photo control.
 */
public class OnRotateButtonThreadFactory implements ThreadFactory {

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, "OnRotateButtonThread");
		thread.setDaemon(true);
		return thread;
	}
}
