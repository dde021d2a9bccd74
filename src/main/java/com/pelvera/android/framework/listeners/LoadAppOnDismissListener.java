/*
 * Ends the load-app activity with an error whenever the attached dialog is dismissed, passing the
 * dialog along. The activity is held through a weak reference, so the listener does not keep it
 * alive, and nothing happens once the activity is collected or destroyed.
 */
package com.pelvera.android.framework.listeners;

import android.content.DialogInterface;

import com.pelvera.android.framework.activities.LoadAppActivity;

import java.lang.ref.WeakReference;

public class LoadAppOnDismissListener implements DialogInterface.OnDismissListener {
    private final WeakReference<LoadAppActivity> weakReferenceLoadAppActivity;

    public LoadAppOnDismissListener(LoadAppActivity loadAppActivity) {
        this.weakReferenceLoadAppActivity = new WeakReference<>(loadAppActivity);
    }

    /**
     * Returns null for a collected or destroyed activity, so finishWithError is only called on a
     * live one.
     */
    private LoadAppActivity getActivity() {
        LoadAppActivity activity = weakReferenceLoadAppActivity.get();
        if(activity == null)
            return null;

        if(activity.isDestroyedCompat())
            return null;

        return activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        LoadAppActivity activity = getActivity();
        if(activity == null)
            return;

        activity.finishWithError(dialogInterface);
    }
}
