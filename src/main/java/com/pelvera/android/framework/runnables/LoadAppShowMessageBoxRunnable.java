/*
 * Shows a message box from a loading activity when the runnable executes. The constructor stores
 * the options, title, message and sound settings. run looks the activity up through getActivity
 * and quits if it is gone; otherwise it takes a new dialog from the activity, refreshes it with
 * the stored values and shows it.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;

import java.lang.ref.WeakReference;

public class LoadAppShowMessageBoxRunnable implements Runnable {
    /**
     * Held weakly so a queued runnable does not keep the activity alive.
     */
    private final WeakReference<LoadAppActivity> weakReferenceLoadAppActivity;
    private final int nOptions;
    private final CharSequence sTitle;
    private final CharSequence sMessage;
    private final SoundManagerSettings settings;

    public LoadAppShowMessageBoxRunnable(LoadAppActivity baseActivity, int options, String title,
                                         String message, SoundManagerSettings soundManagerSettings) {
        weakReferenceLoadAppActivity = new WeakReference<>(baseActivity);
        nOptions = options;
        sTitle = title;
        sMessage = message;
        settings = soundManagerSettings;
    }

    /**
     * Turns both a collected activity and a destroyed one into null, so run needs only one check.
     */
    private LoadAppActivity getActivity() {
        final LoadAppActivity baseActivity = weakReferenceLoadAppActivity.get();
        if (baseActivity == null) {
            return null;
        }
        if (baseActivity.isDestroyedCompat()) {
            return null;
        }
        return baseActivity;
    }

    @Override
    public void run() {
        LoadAppActivity baseActivity = getActivity();
        if (baseActivity == null) {
            return;
        }
        final MessageBoxDialog messageBoxDialog = baseActivity.getNewMessageBoxDialog();
        messageBoxDialog.refresh(nOptions, false, settings, sTitle, sMessage);
        messageBoxDialog.show();
    }
}
