/*
 * Builds and shows a DatePickerDialog over an XoneBaseActivity with a given initial date, an
 * optional theme and a title. The user's choice goes to the supplied OnDateSetListener. The
 * constructor only captures these values. run resolves the weakly held activity and stops if it is
 * gone or destroyed, then picks the themed or default dialog constructor. Any failure goes to the
 * activity's handleError.
 */
package com.pelvera.android.framework.runnables;

import android.app.DatePickerDialog;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.ui.runtime.UiUtils;

import java.lang.ref.WeakReference;

public class GlobalUiShowDatePickerDialogRunnable implements Runnable {

    private final WeakReference<XoneBaseActivity> weakReferenceBaseActivity;
    private final DatePickerDialog.OnDateSetListener onDateSetListener;
    private final String sTheme;
    private final String sTitle;
    /**
     * The date follows the DatePickerDialog convention, where months are zero-based, so 0 is
     * January and 11 is December.
     */
    private final int nInitialYear;
    private final int nInitialMonth;
    private final int nInitialDay;

    public GlobalUiShowDatePickerDialogRunnable(XoneBaseActivity baseActivity,
                                                DatePickerDialog.OnDateSetListener onDateSetListener,
                                                String sTheme,
                                                int nInitialYear,
                                                int nInitialMonth,
                                                int nInitialDay,
                                                String sTitle)
    {
        this.weakReferenceBaseActivity = new WeakReference<>(baseActivity);
        this.onDateSetListener = onDateSetListener;
        this.sTheme = sTheme;
        this.nInitialYear = nInitialYear;
        this.nInitialMonth = nInitialMonth;
        this.nInitialDay = nInitialDay;
        this.sTitle = sTitle;
    }

    @Override
    public void run(){
        XoneBaseActivity baseActivity = getBaseActivity();
        if (baseActivity==null)
            return;

        try
        {
            DatePickerDialog datePickerDialog;

            // A non-empty theme name is turned into a style by UiUtils.resolveAlertDialogTheme; a
            // null or empty name uses the constructor without a theme.
            if (!TextUtils.isEmpty(this.sTheme))
            {
                datePickerDialog = new DatePickerDialog(baseActivity,
                        UiUtils.resolveAlertDialogTheme(this.sTheme),
                        this.onDateSetListener,
                        this.nInitialYear,
                        this.nInitialMonth,
                        this.nInitialDay);
            }
            else
            {
                datePickerDialog = new DatePickerDialog(baseActivity,
                        this.onDateSetListener,
                        this.nInitialYear,
                        this.nInitialMonth,
                        this.nInitialDay);
            }

            datePickerDialog.setTitle(this.sTitle);
            datePickerDialog.show();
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
