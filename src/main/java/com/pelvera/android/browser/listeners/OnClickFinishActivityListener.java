/*
 * Dialog button handler that closes the dialog and finishes the activity it was created with. It
 * holds the activity weakly, so a lingering dialog does not keep it alive. Finishing is skipped if
 * that activity was collected or is already destroyed.
 */
package com.pelvera.android.browser.listeners;

import android.content.DialogInterface;

import com.pelvera.android.browser.activities.FileBrowserBaseActivity;

import java.lang.ref.WeakReference;

public class OnClickFinishActivityListener implements DialogInterface.OnClickListener {

    private final WeakReference<FileBrowserBaseActivity> weakReferenceActivity;

    public OnClickFinishActivityListener(FileBrowserBaseActivity activity) {
        weakReferenceActivity = new WeakReference<>(activity);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == null) {
            return;
        }

        dialog.dismiss();
        final FileBrowserBaseActivity activity = weakReferenceActivity.get();
        if (activity == null || activity.isDestroyedCompat()) {
            return;
        }

        activity.finish();
    }

}
