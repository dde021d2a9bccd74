package com.pelvera.android.framework.threads;

import java.util.concurrent.ThreadFactory;

/**
 * Daemon threads that tick a chronometer field.
 */
public class ChronometerThreadFactory implements ThreadFactory {

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, "ChronometerThread");
		thread.setDaemon(true);
		return thread;
	}
}
