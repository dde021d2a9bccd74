/*
 * Dialog button handler that applies a rename, passing the dialog's EditText and the given adapter
 * to FileItemData.doRenameInternal.
 */
package com.pelvera.android.browser.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.adapters.XoneFilesAdapter;
import com.pelvera.android.browser.data.FileItemData;

public class OnClickRenameFileListener implements DialogInterface.OnClickListener {

    private final XoneFileBrowser activity;
    private final EditText vEditText;
    private final FileItemData fileItemData;
    private final XoneFilesAdapter adapter;

    public OnClickRenameFileListener(XoneFileBrowser activity, EditText editText, FileItemData fileItemData, XoneFilesAdapter adapter) {
        this.activity = activity;
        this.vEditText = editText;
        this.fileItemData = fileItemData;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A destroyed activity means the dialog is stale, so the click is ignored and the dialog
        // is left as is.
        if (activity.isDestroyedCompat()) {
            return;
        }

        try {
            fileItemData.doRenameInternal(adapter, vEditText);
            // Dismissed only after the rename returns. On an error the dialog stays open for
            // another try while handleError reports the problem.
            dialog.dismiss();
        } catch (Exception e) {
            activity.handleError(e);
        }
    }
}
