/*
 * Editor-action handler for the rename field. Pressing the keyboard action runs the same
 * FileItemData.doRenameInternal path as the dialog button, reading the new name from the TextView
 * that fired the event, and then dismisses the given dialog.
 */
package com.pelvera.android.browser.listeners;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.adapters.XoneFilesAdapter;
import com.pelvera.android.browser.data.FileItemData;

public class OnEditorActionRenameFile implements TextView.OnEditorActionListener {

    private final XoneFileBrowser activity;
    private final FileItemData fileItemData;
    private final XoneFilesAdapter adapter;
    private final AlertDialog vRenameDialog;

    public OnEditorActionRenameFile(XoneFileBrowser activity, FileItemData fileItemData, XoneFilesAdapter adapter, AlertDialog vRenameDialog) {
        this.activity = activity;
        this.fileItemData = fileItemData;
        this.adapter = adapter;
        this.vRenameDialog = vRenameDialog;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (activity.isDestroyedCompat()) {
            // Returning true marks the action as handled in every case, including a destroyed
            // activity, so the editor's default action does not also run.
            return true;
        }

        try {
            fileItemData.doRenameInternal(adapter, view);
            // Reached only when the rename did not throw; on failure the dialog stays open.
            vRenameDialog.dismiss();
        } catch (Exception e) {
            activity.handleError(e);
        }
        return true;
    }
}
