/*
 * Handles the time chosen in a time picker dialog. If a script callback was given, it runs with
 * hour and minute; otherwise the time is stored as "HH:MM"-style text in the target property of
 * the activity's data object, and that property is refreshed. The activity is held weakly and the
 * result is dropped once it is gone or destroyed; errors go to the activity's error handler.
 */
package com.pelvera.android.framework.listeners;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;

import org.mozilla.javascript.Function;

public class GlobalUiShowTimePickerOnTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    private final WeakReference<XoneBaseActivity> weakReferenceBaseActivity;
    private final Function jsCallback;
    private final String sTargetProperty;

    public GlobalUiShowTimePickerOnTimeSetListener(XoneBaseActivity baseActivity, Function jsCallback, String sTargetProperty) {
        this.weakReferenceBaseActivity = new WeakReference<>(baseActivity);
        this.jsCallback = jsCallback;
        this.sTargetProperty = sTargetProperty;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        XoneBaseActivity baseActivity = getBaseActivity();
        if(baseActivity == null)
            return;

        try {
            // The hour passed to the script is the picker's 24-hour value (0 to 23), and the
            // minute is passed unchanged.
            if(jsCallback != null)
                XOneJavascript.run(jsCallback, Integer.valueOf(hourOfDay), Integer.valueOf(minute));
            else {
                IXoneObject dataObject = baseActivity.getDataObject();
                // Without a data object there is nowhere to store the time, so the method returns
                // without refreshing.
                if(dataObject == null)
                    return;

                String sHourOfDay = String.valueOf(hourOfDay);
                String sMinute = String.valueOf(minute);
                // Each part goes through Utils.ceroLeftPaddingString with width 2, and the two are
                // joined with a colon. Unlike the date listener, the value stored is text, not a
                // Date.
                String time = Utils.ceroLeftPaddingString(sHourOfDay, 2) + ":" + Utils.ceroLeftPaddingString(sMinute, 2);

                dataObject.put(sTargetProperty, time);

                baseActivity.refresh(sTargetProperty);
            }
        } catch(Exception e) {
            baseActivity.handleError(e);
        }
    }
    /**
     * Returns null when the activity has been collected or is destroyed; onTimeSet relies on this
     * to skip the work.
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
