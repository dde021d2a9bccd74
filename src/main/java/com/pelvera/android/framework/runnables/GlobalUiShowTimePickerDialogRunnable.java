/*
 * Builds and shows a TimePickerDialog over an XoneBaseActivity with a given initial time, a 12- or
 * 24-hour mode, an optional theme and a title. The picked time goes to the supplied
 * OnTimeSetListener. The constructor only captures these values. run resolves the weakly held
 * activity and stops if it is gone or destroyed, then picks the themed or default dialog
 * constructor. Any failure goes to the activity's handleError.
 */
package com.pelvera.android.framework.runnables;

import android.app.TimePickerDialog;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.ui.runtime.UiUtils;

import java.lang.ref.WeakReference;

public class GlobalUiShowTimePickerDialogRunnable implements Runnable {

    private final WeakReference<XoneBaseActivity> weakReferenceBaseActivity;
    private final TimePickerDialog.OnTimeSetListener onTimeSetListener;
    private final String sTheme;
    private final String sTitle;
    /**
     * The hour is given in 0–23 form as TimePickerDialog expects, whatever b24HoursMode says about
     * how it is displayed.
     */
    private final int nInitialHour;
    private final int nInitialMinute;
    /**
     * Selects a 24-hour picker when true and an AM/PM picker when false.
     */
    private final boolean b24HoursMode;

    public GlobalUiShowTimePickerDialogRunnable(XoneBaseActivity baseActivity,
                                                TimePickerDialog.OnTimeSetListener onTimeSetListener,
                                                String sTheme,
                                                int nInitialHour,
                                                int nInitialMinute,
                                                boolean b24HoursMode,
                                                String sTitle)
    {
        this.weakReferenceBaseActivity = new WeakReference<>(baseActivity);
        this.onTimeSetListener = onTimeSetListener;
        this.sTheme = sTheme;
        this.nInitialHour = nInitialHour;
        this.nInitialMinute = nInitialMinute;
        this.b24HoursMode = b24HoursMode;
        this.sTitle = sTitle;
    }

    @Override
    public void run(){
        XoneBaseActivity baseActivity = getBaseActivity();
        if (baseActivity==null)
            return;

        try
        {
            TimePickerDialog timePickerDialog;

            // A non-empty theme name is turned into a style by UiUtils.resolveAlertDialogTheme; a
            // null or empty name uses the constructor without a theme.
            if (!TextUtils.isEmpty(this.sTheme))
            {
                timePickerDialog = new TimePickerDialog(baseActivity,
                        UiUtils.resolveAlertDialogTheme(this.sTheme),
                        this.onTimeSetListener,
                        this.nInitialHour,
                        this.nInitialMinute,
                        this.b24HoursMode);
            }
            else
            {
                timePickerDialog = new TimePickerDialog(baseActivity,
                        this.onTimeSetListener,
                        this.nInitialHour,
                        this.nInitialMinute,
                        this.b24HoursMode);
            }

            timePickerDialog.setTitle(this.sTitle);
            timePickerDialog.show();
        }
        catch(Exception e)
        {
            // Failures while building or showing the dialog, such as a window that is no longer
            // valid, go to the activity rather than leaving run.
            baseActivity.handleError(e);
        }
    }

    /**
     * Returns null when the reference has been cleared or when isDestroyedCompat reports the
     * activity destroyed, so no dialog is attached to a dead activity.
     */
    public XoneBaseActivity getBaseActivity()
    {
        XoneBaseActivity activity=weakReferenceBaseActivity.get();
        if (activity==null)
            return null;

        if(activity.isDestroyedCompat())
            return null;
        else
            return activity;
    }
}
