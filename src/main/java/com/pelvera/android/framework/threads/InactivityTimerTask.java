package com.pelvera.android.framework.threads;

import com.pelvera.android.framework.xoneApp;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimerTask;

/**
 * Fires after the inactivity time. When the user has not touched the app for that long, the
 * application is closed; otherwise the check is scheduled again for the time still left.
 */
public class InactivityTimerTask extends TimerTask {

	private final WeakReference<xoneApp> weakReferenceApp;

	public InactivityTimerTask(xoneApp app) {
		this.weakReferenceApp = new WeakReference<>(app);
	}

	@Override
	public void run() {
		xoneApp app = weakReferenceApp.get();
		if (app == null || !app.getHasInactivity())
			return;
		long nLimit = app.getInactivityTime() * 60L * 1000L;
		Calendar dateFrom = app.getDateFrom();
		long nElapsed = dateFrom == null ? nLimit : System.currentTimeMillis() - dateFrom.getTimeInMillis();
		if (nElapsed >= nLimit) {
			try {
				app.closeApplication("InactivityTimerTask", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}
		int nMinutesLeft = (int) Math.ceil((nLimit - nElapsed) / 60000.0);
		app.startTimer(Math.max(1, nMinutesLeft));
	}
}
