package com.pelvera.android.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Holds its target weakly, so pending messages do not keep it alive. Messages that arrive after
 * the target is collected are ignored.
 */
public abstract class WeakReferenceHandler<T> extends Handler {

	private final WeakReference<T> weakReference;

	public WeakReferenceHandler(T activity) {
		weakReference = new WeakReference<>(activity);
	}

	@Override
	public void handleMessage(Message message) {
		T t = weakReference.get();

		if (t == null) {
			return;
		}

		handleMessage(t, message);
	}

	protected abstract void handleMessage(T t, Message message);
}
