/*
 * Dialog button handler that finishes a paste by move once the user agrees to overwrite. It
 * deletes the existing target file or folder, renames the source onto the target path, and then
 * refreshes the browser's file list. The old target is cleared and its list entry removed before
 * the rename. Errors from any step go to the activity's error handler.
 */
package com.pelvera.android.browser.listeners;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.adapters.XoneFilesAdapter;
import com.pelvera.android.browser.data.FileItemData;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.IOException;

public class ConfirmMoveOverwriteListener implements DialogInterface.OnClickListener {

    private final XoneFileBrowser fileBrowser;
    private final FileItemData fileItemData;
    private final File fSource;
    private final File fTarget;

    public ConfirmMoveOverwriteListener(XoneFileBrowser fileBrowser, FileItemData fileItemData, File fileSource, File fileTarget) {
        this.fileBrowser = fileBrowser;
        this.fileItemData = fileItemData;
        this.fSource = fileSource;
        this.fTarget = fileTarget;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            dialog.dismiss(); //Dismiss dialog

            XoneFilesAdapter filesAdapter = fileBrowser.getFilesAdapter();
            RecyclerView filesRecycler = fileBrowser.getFilesRecycler();

            // Without the adapter or the list view the list cannot be refreshed, so the move is
            // not attempted.
            if (filesAdapter == null || filesRecycler == null) {
                return;
            }

            // A target that is neither a file nor a directory ends the move before any deletion.
            if (fTarget.isFile()) {
                if (!fTarget.delete()) {
                    throw new IOException("Cannot overwrite target file");
                }
            } else if (fTarget.isDirectory()) {
                Utils.deleteFolderUnsafe(fTarget);
            } else {
                throw new IllegalArgumentException("Unknown path type");
            }

            //Overwrite has been succesfull - just move file now
            filesAdapter.removeItem(fTarget);
            // renameTo reports failure only through its boolean result, so false is turned into an
            // IOException for handleError.
            if (!fSource.renameTo(fTarget)) {
                throw new IOException("Error moving file");
            }

            // The existing item is repointed at the new path and added back; the returned position
            // is used for the scroll.
            fileItemData.setFile(fTarget);
            filesRecycler.smoothScrollToPosition(filesAdapter.addNewFile(fileItemData));
            fileBrowser.hidePasteButton();
        } catch (Exception e) {
            fileBrowser.handleError(e);
        }
    }
}
