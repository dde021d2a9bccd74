/*
 * Handles the date chosen in a date picker dialog in one of two ways. If a script callback was
 * given, it is run with year, month and day. Otherwise the date is written as a Date into the
 * target property of the activity's data object, and that property is refreshed. The activity is
 * held weakly, and the result is dropped if the activity is gone or destroyed; errors go to the
 * activity's error handler.
 */
package com.pelvera.android.framework.listeners;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.mozilla.javascript.Function;

public class GlobalUiShowDatePickerOnDateSetListener implements DatePickerDialog.OnDateSetListener {
    private final WeakReference<XoneBaseActivity> weakReferenceBaseActivity;
    private final Function jsCallback;
    private final String sTargetProperty;

    public GlobalUiShowDatePickerOnDateSetListener(XoneBaseActivity baseActivity, Function jsCallback, String sTargetProperty) {
        this.weakReferenceBaseActivity = new WeakReference<>(baseActivity);
        this.jsCallback = jsCallback;
        this.sTargetProperty = sTargetProperty;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        XoneBaseActivity baseActivity = getBaseActivity();
        if(baseActivity == null)
            return;

        try {
            if(jsCallback != null) {
                // The picker's month is zero-based, so one is added for the script: picking the
                // third month gives 2 here and passes 3.
                XOneJavascript.run(jsCallback, Integer.valueOf(year), Integer.valueOf(month + 1), Integer.valueOf(dayOfMonth));
            } else {
                IXoneObject dataObject = baseActivity.getDataObject();
                // Without a data object there is nowhere to store the date, so nothing is written
                // or refreshed.
                if(dataObject == null)
                    return;

                // The calendar starts from the current instant and only year, month and day are
                // replaced, so the stored Date keeps the current time of day. The month stays
                // zero-based here, as Calendar expects.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                dataObject.put(sTargetProperty, calendar.getTime());

                baseActivity.refresh(sTargetProperty);
            }
        } catch(Exception e) {
            baseActivity.handleError(e);
        }
    }
    /**
     * Returns null when the activity has been collected or is destroyed, so every caller must
     * check before using it.
     */
    public XoneBaseActivity getBaseActivity() {
        XoneBaseActivity baseActivity = weakReferenceBaseActivity.get();
        if(baseActivity == null)
            return null;

        if(baseActivity.isDestroyedCompat())
            return null;

        return baseActivity;
    }
}
