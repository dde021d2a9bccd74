/*
 * Shows a non-cancelable alert with a given message on the main entry activity. Its single button
 * finishes that activity. The activity is held weakly and is used only while it is not destroyed.
 * Any dialog the activity already stores is dismissed, and the new one is stored in its place, so
 * only one is kept.
 */
package com.pelvera.android.framework.runnables;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.ui.runtime.UiUtils;

import java.lang.ref.WeakReference;

public class ShowNoAppInstalledRunnable implements Runnable {
    private final WeakReference<IMainEntry> weakReferenceMainEntryActivity;
    private final CharSequence sMessage;

    public ShowNoAppInstalledRunnable(IMainEntry mainEntry, CharSequence message){
        this.weakReferenceMainEntryActivity = new WeakReference<>(mainEntry);
        sMessage = message;
    }

    /**
     * Returns null both when the activity was collected and when it still exists but is destroyed.
     */
    IMainEntry getMainEntryActivity(){
        IMainEntry mainEntry = weakReferenceMainEntryActivity.get();
        if (mainEntry == null)
            return null;

        if (mainEntry.isDestroyedCompat())
            return null;

        return mainEntry;
    }

    @Override
    public void run() {
        IMainEntry mainEntry = getMainEntryActivity();
        if (mainEntry == null) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = UiUtils.getNewThemedAlertDialogBuilder((Context)mainEntry, xoneApp.get().getAppTheme());
        alertDialogBuilder.setMessage(sMessage);
        // Non-cancelable, so back presses and outside taps do not close it; only the button does.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The activity is looked up again on click because it may have been destroyed
                // while the dialog was open.
                IMainEntry mainEntry = getMainEntryActivity();
                if (mainEntry == null)
                    return;

                mainEntry.finish("mainEntry.ShowNoAppInstalledRunnable(): Button onClick()");
            }
        });

        // The old dialog is dismissed before the new one is created and stored, so repeated runs
        // do not stack dialogs.
        Utils.SafeDismissDialog(mainEntry.getNoAppInstalledDialog());
        AlertDialog alertDialog = alertDialogBuilder.create();
        mainEntry.setNoAppInstalledDialog(alertDialog);
        alertDialog.show();
        // The message view is looked up only after show(), once the dialog's views exist; if it is
        // absent, the default font stays.
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        if (textView != null)
            textView.setTypeface(mainEntry.getDefaultTypeface());
    }
}
