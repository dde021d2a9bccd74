/*
 * Dialog button handler that deletes one list item's file or folder and then removes that item
 * from the activity's adapter. Existence and write permission are checked first, so each failure
 * carries a message naming the absolute path. Every exception goes to the activity's error handler
 * and leaves the list entry in place.
 */
package com.pelvera.android.browser.listeners;

import android.content.DialogInterface;

import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.data.FileItemData;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class OnClickDeleteFileListener implements DialogInterface.OnClickListener {

    private final XoneFileBrowser activity;
    private final FileItemData fileItemData;

    public OnClickDeleteFileListener(XoneFileBrowser activity, FileItemData fileItemData) {
        this.activity = activity;
        this.fileItemData = fileItemData;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            File file = fileItemData.getFile();

            if (!file.exists()) {
                throw new FileNotFoundException("File " + file.getAbsolutePath() + " does not exist");
            }

            if (!file.canWrite()) {
                throw new IOException("Cannot delete file " + file.getAbsolutePath()+ ", insufficient permissions");
            }

            // File.delete only removes empty directories, so folders go through
            // Utils.deleteFolderUnsafe; plain files use delete and check its boolean.
            if (file.isDirectory()) {
                Utils.deleteFolderUnsafe(file);
            } else {
                if (!file.delete()) {
                    throw new IOException("Cannot delete file " + file.getAbsolutePath());
                }
            }
            // Reached only when the deletion steps returned without throwing.
            activity.getFilesAdapter().removeItem(fileItemData);

        } catch (Exception e) {
            activity.handleError(e);
        }
    }

}
