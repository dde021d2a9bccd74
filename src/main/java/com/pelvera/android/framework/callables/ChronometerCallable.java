/*
 * Ticks a clock shown in a chronometer view once per second. Each call moves the shared calendar
 * on one second, stores it in the view's data object under its property name, and shows the
 * formatted time on the text view. It then sleeps a second and submits a new instance to the
 * view's own executor. The chain ends when the view is collected or its activity is gone or
 * destroyed, or when the text view, data object, property name or executor is missing.
 */
package com.pelvera.android.framework.callables;

import android.text.TextUtils;
import android.widget.TextView;

import com.pelvera.android.runnables.SetTextRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ChronometerView;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ChronometerCallable implements Callable<Void> {
	private final Calendar calendar;
	/**
	 * Weak so a queued tick does not keep the view alive; once it is collected, the chain stops.
	 */
	private final WeakReference<ChronometerView> weakReferenceChronometer;
	private final SimpleDateFormat sdf;
	
	public ChronometerCallable(
			ChronometerView dateTime, 
			Calendar calendar, 
			SimpleDateFormat sdf) {
		this.weakReferenceChronometer =
				new WeakReference<ChronometerView>(dateTime);
		this.calendar = calendar;
		this.sdf = sdf;
	}
	
	@Override
	public Void call() throws Exception {		
		final ChronometerView dateTime = getDateTime();
		if(dateTime == null) {
			return null;
		}
		
		final TextView realTextView = dateTime.getRealTextView();
	    final IXoneObject dataObject = dateTime.getDataObject();
	    final String propName = dateTime.getPropName();		
	    final ExecutorService chronometerExecutor = dateTime.getChronometerExecutor();
	    
	    if((realTextView != null) && 
				(dataObject != null) && 
				(!TextUtils.isEmpty(propName)) &&
				(chronometerExecutor != null)) {
		    final int iSeconds = this.calendar.get(Calendar.SECOND);
		    // With a lenient calendar, the default, setting SECOND to 60 carries into the minute,
		    // e.g. 10:00:59 becomes 10:01:00.
		    this.calendar.set(Calendar.SECOND, iSeconds + 1);

		    dataObject.put(propName, this.calendar);
		    final String sNow = this.sdf.format(this.calendar.getTime());
		    // Text views must be changed on the UI thread, so from any other thread the update is
		    // posted to the view instead.
		    if(Utils.isUiThread()) {
		    	realTextView.setText(sNow);
		    } else {
		    	realTextView.post(new SetTextRunnable(realTextView, sNow));
		    }
		    TimeUnit.SECONDS.sleep(1);
		    chronometerExecutor.submit(
		    		new ChronometerCallable(
		    				dateTime, 
		    				this.calendar, 
		    				this.sdf));
	    }
	    return null;
	}
	
	private ChronometerView getDateTime() {
		final ChronometerView result = this.weakReferenceChronometer.get();
		
		if(result == null) {
			return null;
		}
		
		final IXoneActivity activity = result.getActivity();
		if(activity == null) {
			return null;
		}
		
		if(activity.isDestroyedCompat()) {
			return null;
		}
		
		return result;
	}
}
