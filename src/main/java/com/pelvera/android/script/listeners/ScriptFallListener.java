/*
 * Watches a three-axis sensor and calls a script function when the size of the reading vector
 * reaches standard gravity times the sensitivity factor. onSensorChanged computes that magnitude
 * and, above the threshold, submits the callback to the given executor. It skips new readings
 * while the previous callback has not finished. The callable wraps the raw event in a
 * ScriptSensorEvent when it is created, and the sensor manager invokes the function with that
 * wrapper.
 */
package com.pelvera.android.script.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.pelvera.android.script.runtimeobjects.ScriptSensorEvent;
import com.pelvera.android.script.runtimeobjects.ScriptSensorManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.mozilla.javascript.Function;

public class ScriptFallListener implements SensorEventListener {
	private final ScriptSensorManager scriptSensorManager;
	private final ExecutorService fallListenerExecutor;
	private final Function jsOnFallDetected;
	private final float nSensitivity;
	private Future<Void> lastFuture;

	public ScriptFallListener(final ScriptSensorManager scriptSensorManager, final ExecutorService fallListenerExecutor,
			final Function jsOnFallDetected, final float nSensitivity) {
		this.scriptSensorManager = scriptSensorManager;
		this.fallListenerExecutor = fallListenerExecutor;
		this.jsOnFallDetected = jsOnFallDetected;
		this.nSensitivity = nSensitivity;
	}

	@Override
	public void onSensorChanged(final SensorEvent sensorEvent) {
		if (sensorEvent == null)
			return;

		final float x = sensorEvent.values[0];
		final float y = sensorEvent.values[1];
		final float z = sensorEvent.values[2];

		// Magnitude of (x, y, z): a reading of (0, 0, 9.81) gives about 9.81. With nSensitivity 2
		// the threshold is about 19.6, so only readings of at least twice standard gravity submit
		// a callback.
		final double g = Math.sqrt(x * x + y * y + z * z);
		if (g >= SensorManager.GRAVITY_EARTH * nSensitivity) {
			// At most one callback is pending or running at a time; readings that cross the
			// threshold meanwhile are dropped, not queued.
			if (lastFuture != null && !lastFuture.isDone())
				return;

			lastFuture = fallListenerExecutor.submit(new ScriptCallbackCallable(this.scriptSensorManager, jsOnFallDetected, sensorEvent));
		}
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		// Does nothing
	}

	static class ScriptCallbackCallable implements Callable<Void> {
		private final ScriptSensorManager scriptSensorManager;
		private final Function jsOnFallDetected;
		private final SensorEvent sensorEvent;
		private final ScriptSensorEvent scriptSensorEvent;

		ScriptCallbackCallable(final ScriptSensorManager scriptSensorManager, final Function jsOnFallDetected, final SensorEvent sensorEvent) {
			this.scriptSensorManager = scriptSensorManager;
			this.jsOnFallDetected = jsOnFallDetected;
			this.sensorEvent = sensorEvent;
			this.scriptSensorEvent = new ScriptSensorEvent(sensorEvent);
		}

		@Override
		public Void call() {
			this.scriptSensorManager.invokeCallback(jsOnFallDetected, scriptSensorEvent);
			return null;
		}
	}
}
