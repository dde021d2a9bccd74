/*
 * Dialog button handler that finishes a paste by copy once the user agrees to overwrite. It
 * deletes the existing target, copies the source file or folder into its place, then updates the
 * browser's file list. The old target's adapter entry is removed before the copy, and an entry
 * pointing at the target is added and scrolled to. Any exception along the way goes to the
 * activity's error handler.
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

public class ConfirmCopyOverwriteListener implements DialogInterface.OnClickListener {

    private final XoneFileBrowser fileBrowser;
    private final FileItemData fileItemData;
    private final File fSource;
    private final File fTarget;

    public ConfirmCopyOverwriteListener(XoneFileBrowser fileBrowser, FileItemData fileItemData, File fileSource, File fileTarget) {
        this.fileBrowser = fileBrowser;
        this.fileItemData = fileItemData;
        this.fSource = fileSource;
        this.fTarget = fileTarget;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Dismissed first so the dialog closes even when a later step throws.
            dialog.dismiss();

            XoneFilesAdapter filesAdapter = fileBrowser.getFilesAdapter();
            RecyclerView filesRecycler = fileBrowser.getFilesRecycler();

            // Without the adapter or the list view the file list cannot be updated, so nothing is
            // touched on disk either.
            if (filesAdapter == null || filesRecycler == null) {
                return;
            }

            // The target must exist as a file or directory; a path that is neither stops the paste
            // before anything is deleted or copied.
            if (fTarget.isFile()) {
                if (!fTarget.delete()) {
                    throw new IOException("Cannot overwrite target file");
                }
            } else if (fTarget.isDirectory()) {
                Utils.deleteFolderUnsafe(fTarget);
            } else {
                throw new IllegalArgumentException("Unknown path type");
            }

            //Overwrite has been succesfull
            filesAdapter.removeItem(fTarget);

            if (fSource.isFile()) {
                Utils.copyFile(fSource, fTarget);
            } else if (fSource.isDirectory()) {
                Utils.copyDirectory(fSource, fTarget, true);
            } else {
                throw new IllegalArgumentException("Unknown path type");
            }

            // The same item object is repointed at the target and added back; addNewFile returns
            // the position that the list then scrolls to.
            fileItemData.setFile(fTarget);
            filesRecycler.smoothScrollToPosition(filesAdapter.addNewFile(fileItemData));
            // The paste is complete at this point, so the paste button is hidden.
            fileBrowser.hidePasteButton();
        } catch (Exception e) {
            fileBrowser.handleError(e);
        }
    }
}
