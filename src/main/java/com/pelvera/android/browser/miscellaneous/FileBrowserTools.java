/*
 * Static helpers that start the text viewer activity for a file. The FileBrowserBaseActivity
 * overload checks that the activity is present and not destroyed. It then forwards the item's File
 * to the Activity overload, which builds an explicit Intent carrying the file under the "file"
 * extra.
 */
package com.pelvera.android.browser.miscellaneous;

import android.app.Activity;
import android.content.Intent;

import com.pelvera.android.browser.activities.FileBrowserBaseActivity;
import com.pelvera.android.browser.activities.TextFileViewerActivity;
import com.pelvera.android.browser.data.FileItemData;

import java.io.File;

public class FileBrowserTools {

    private FileBrowserTools() {
    }

    public static void launchTextEditor(FileBrowserBaseActivity activity, FileItemData fileItemData) {
        if (activity == null) {
            return;
        }

        if (activity.isDestroyedCompat()) {
            return;
        }

        launchTextEditor(activity, fileItemData.getFile());
    }

    public static void launchTextEditor(Activity activity, File file) {
        // start new Text Activity in order to parse the file
        final Intent intent = new Intent();
        intent.setClass(activity.getApplicationContext(), TextFileViewerActivity.class);
        // File is Serializable, so the Serializable form of putExtra is used; the viewer must read
        // the file back under the same key.
        intent.putExtra("file", file);
        // Fire the intent to start the Text Viewer
        activity.startActivity(intent);
    }
}
