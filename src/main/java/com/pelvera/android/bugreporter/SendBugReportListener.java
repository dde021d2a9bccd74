package com.pelvera.android.bugreporter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Dialog button listener that sends a bug report with the error message and stack trace given at
 * construction. When the context is an Activity its root view goes with the report.
 */
public class SendBugReportListener implements DialogInterface.OnClickListener {

    private final Context context;
    private final CharSequence sErrorMessage;
    private final CharSequence sStackTrace;

    public SendBugReportListener(Context context, CharSequence sErrorMessage, CharSequence sStackTrace) {
        this.context = context;
        this.sErrorMessage = sErrorMessage;
        this.sStackTrace = sStackTrace;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (context == null)
            return;

        WeakReference<View> rootView = null;
        if (context instanceof Activity) {
            View decorView = ((Activity) context).getWindow() == null ? null : ((Activity) context).getWindow().getDecorView();
            if (decorView != null)
                rootView = new WeakReference<>(decorView.getRootView());
        }

        new SendBugReportTask(context, rootView, sErrorMessage == null ? "" : sErrorMessage, sStackTrace).execute();
    }
}
