/*
 * Positive-button handler that closes the dialog and finishes the main entry activity. The
 * activity is held weakly and treated as absent when it has been collected or reports itself
 * destroyed. In either case the click does nothing, and the dialog is not dismissed.
 */
package com.pelvera.android.framework.listeners;

import android.content.DialogInterface;

import com.pelvera.android.framework.mainEntry;

import java.lang.ref.WeakReference;

public class OnSendLogPositiveButtonClicked implements DialogInterface.OnClickListener
{
    private final WeakReference<mainEntry> weakReferenceMainEntryActivity;

    public OnSendLogPositiveButtonClicked(mainEntry activity)
    {
        weakReferenceMainEntryActivity = new WeakReference<>(activity);
    }

    private mainEntry getMainEntry()
    {
        mainEntry activity = weakReferenceMainEntryActivity.get();
        if(activity == null)
        {
            return null;
        }

        // A destroyed activity can still be reachable through the reference until collected, so
        // this check keeps finish from being called on it.
        if(activity.isDestroyedCompat())
        {
            return null;
        }

        return activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        mainEntry activity = getMainEntry();
        if(activity == null)
        {
            return;
        }

        dialog.dismiss();
        activity.finish("mainEntry.OnSendLogPositiveButtonClicked.onClick()");
    }
}
