package com.pelvera.android.script.other;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads that run script HTTP requests.
 */
public class HttpThreadFactory implements ThreadFactory {

	private final AtomicInteger nThreadCount = new AtomicInteger(0);

	@Override
	public Thread newThread(@NonNull Runnable runnable) {
		Thread thread = new Thread(runnable, "HttpThread-" + nThreadCount.incrementAndGet());
		// Background work must not keep the process alive on its own.
		thread.setDaemon(true);
		return thread;
	}
}
