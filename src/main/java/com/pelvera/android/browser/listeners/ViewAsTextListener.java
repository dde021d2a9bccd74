/*
 * Dialog button handler that opens the chosen item in the text viewer through
 * FileBrowserTools.launchTextEditor. The activity is kept through a weak reference, so the click
 * does nothing if it has been collected or destroyed.
 */
package com.pelvera.android.browser.listeners;

import android.content.DialogInterface;

import com.pelvera.android.browser.activities.FileBrowserBaseActivity;
import com.pelvera.android.browser.data.FileItemData;
import com.pelvera.android.browser.miscellaneous.FileBrowserTools;

import java.lang.ref.WeakReference;

public class ViewAsTextListener implements DialogInterface.OnClickListener {

    private final WeakReference<FileBrowserBaseActivity> weakReferenceActivity;
    private final FileItemData fileItemData;

    public ViewAsTextListener(FileBrowserBaseActivity activity, FileItemData fileItemData) {
        weakReferenceActivity = new WeakReference<>(activity);
        this.fileItemData = fileItemData;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final FileBrowserBaseActivity activity = weakReferenceActivity.get();

        if (activity == null) {
            return;
        }

        if (activity.isDestroyedCompat()) {
            return;
        }

        // launchTextEditor repeats the null and destroyed checks, so the guards above only return
        // early. The dialog itself is not dismissed here.
        FileBrowserTools.launchTextEditor(activity, fileItemData);
    }
}
