/*
 * Displays a message box on the main entry activity once run. Options, title, message and sound
 * settings are captured at construction. At run time the activity is fetched through a weak
 * reference. Unless it has been collected or reports itself destroyed, it supplies a new dialog,
 * which is refreshed with those values before show.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;

import java.lang.ref.WeakReference;

public class MainEntryShowMessageBoxRunnable implements Runnable {
    /**
     * Weak reference, so a runnable waiting to execute does not stop the activity from being
     * collected.
     */
    private final WeakReference<mainEntry> weakReferenceMainEntryActivity;
    private final int nOptions;
    private final CharSequence sTitle;
    private final CharSequence sMessage;
    private final SoundManagerSettings settings;

    public MainEntryShowMessageBoxRunnable(mainEntry baseActivity, int options, String title,
                                         String message, SoundManagerSettings soundManagerSettings) {
        weakReferenceMainEntryActivity = new WeakReference<>(baseActivity);
        nOptions = options;
        sTitle = title;
        sMessage = message;
        settings = soundManagerSettings;
    }

    /**
     * Null means the activity was either collected or reports isDestroyedCompat as true; in both
     * cases run shows no dialog.
     */
    private mainEntry getActivity() {
        final mainEntry baseActivity = weakReferenceMainEntryActivity.get();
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
        mainEntry baseActivity = getActivity();
        if (baseActivity == null) {
            return;
        }
        final MessageBoxDialog messageBoxDialog = baseActivity.getNewMessageBoxDialog();
        messageBoxDialog.refresh(nOptions, false, settings, sTitle, sMessage);
        messageBoxDialog.show();
    }
}
