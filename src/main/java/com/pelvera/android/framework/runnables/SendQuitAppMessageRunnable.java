/*
 * Asks the main entry activity to send its quit-app message when run. If the activity has been
 * collected or destroyed, it only writes a debug log and returns.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;

public class SendQuitAppMessageRunnable implements Runnable {
    private final WeakReference<mainEntry> weakReferenceMainEntryActivity;

    public SendQuitAppMessageRunnable(mainEntry mainEntry){
        this.weakReferenceMainEntryActivity = new WeakReference<>(mainEntry);
    }

    @Override
    public void run() {
        mainEntry mainEntry = weakReferenceMainEntryActivity.get();
        // Both a collected reference and an activity that still exists but is destroyed count as
        // gone.
        if ((mainEntry == null) || mainEntry.isDestroyedCompat()) {
            Utils.DebugLog("XOneAndroidFramework", "SendQuitAppMessageRunnable.run() invoked, but mainEntry is already destroyed");
            return;
        }

        // The boolean argument is passed as false, exactly as written.
        mainEntry.sendQuitAppMessage(false);
    }
}
