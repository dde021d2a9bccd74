/*
 * Handles the neutral button of a load error dialog: it delegates the click to a bug report
 * listener built from the activity, error message and exception text, then dismisses the dialog.
 */
package com.pelvera.android.framework.listeners;

import android.app.Activity;
import android.content.DialogInterface;

import com.pelvera.android.bugreporter.SendBugReportListener;

public class LoadAppOnNeutralButtonClicked implements DialogInterface.OnClickListener {
    private final SendBugReportListener sendBugReportListener;

    public LoadAppOnNeutralButtonClicked(Activity loadAppActivity, CharSequence errorMessage, CharSequence exceptionXml) {
        // Built once, so the report uses the message and exception captured at construction.
        this.sendBugReportListener = new SendBugReportListener(loadAppActivity, errorMessage, exceptionXml);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        sendBugReportListener.onClick(dialogInterface, i);
        // Runs after the delegate returns; if the delegate throws, the dismiss is skipped.
        dialogInterface.dismiss();
    }
}
