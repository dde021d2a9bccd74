/*
 * Lists one directory off the UI thread and feeds its entries to an adapter one at a time.
 * onPreExecute clears the adapter, then doInBackground lists the directory through this class's
 * own accept filter, sorts the result with PathSorter and publishes one FileItemData per entry.
 * onProgressUpdate adds each item back on the UI thread. An exception while listing is returned,
 * not thrown, and passed to the adapter's handleError in onPostExecute. Cancellation is checked
 * between steps, so a cancelled task stops publishing and reporting.
 */
package com.pelvera.android.browser.threading;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvera.android.browser.adapters.XoneFilesAdapter;
import com.pelvera.android.browser.data.FileItemData;
import com.pelvera.android.browser.miscellaneous.PathSorter;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;

public class LoadFilesAsyncTask extends AsyncTask<Void, FileItemData, Exception> implements FilenameFilter {

    /**
     * Weak so the task does not keep the context alive; if it has been collected, the load ends
     * with no items and no error.
     */
    private final WeakReference<Context> weakReferenceContext;
    private final XoneFilesAdapter adapter;
    private final File fPath;
    private final String sExtensions;
    private final CharSequence sFileNameFilter;
    private final boolean bReadAllowed;
    private final boolean bWriteAllowed;
    private final boolean bOpenOnSingleTap;
    private final boolean bShowLongTapMenu;

    /**
     * A null adapter, path or extensions string is rejected with IllegalArgumentException; the
     * name filter may be null or empty, which turns prefix filtering off.
     */
    public LoadFilesAsyncTask(Context context, XoneFilesAdapter adapter, File fPath, String sExtensions, CharSequence sFileNameFilter, boolean bReadAllowed, boolean bWriteAllowed, boolean bOpenOnSingleTap, boolean bShowLongTapMenu) {
        weakReferenceContext = new WeakReference<>(context);
        this.adapter = adapter;
        this.fPath = fPath;
        this.sExtensions = sExtensions;
        this.sFileNameFilter = sFileNameFilter;
        this.bReadAllowed = bReadAllowed;
        this.bWriteAllowed = bWriteAllowed;
        this.bOpenOnSingleTap = bOpenOnSingleTap;
        this.bShowLongTapMenu = bShowLongTapMenu;

        if (adapter == null)
            throw new IllegalArgumentException("Adapter cannot be null");

        if (fPath == null)
            throw new IllegalArgumentException("Path cannot be null");

        if (sExtensions == null)
            throw new IllegalArgumentException("Extensions cannot be null");
    }

    @Override
    protected void onPreExecute() {
        adapter.clearAll();
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            if (isCancelled())
                return null;

            Context context = weakReferenceContext.get();
            if (context == null)
                return null;

            if (this.fPath == null)
                return null;

            if (!this.fPath.exists())
                return null;

            // listFiles calls accept for each entry and returns null when the path is not a
            // readable directory, which ends the load silently.
            File[] arrayFiles = this.fPath.listFiles(this);

            if (arrayFiles == null)
                return null;

            if (isCancelled())
                return null;

            Arrays.sort(arrayFiles, PathSorter.getInstance());

            if (isCancelled())
                return null;

            for (File file : arrayFiles) {

                if (isCancelled())
                    return null;

                boolean bIsDir = file.isDirectory();
                // The position comes from the adapter for this name and directory flag, and it
                // travels inside the item to addNewFile.
                int nPos = adapter.getIndexFromName(file.getName(), bIsDir);

                FileItemData item = new FileItemData(context, nPos, file, bReadAllowed, bWriteAllowed, bOpenOnSingleTap, bShowLongTapMenu);

                publishProgress(item);
            }

            return null;

        } catch (Exception ex) {
            // Returning instead of throwing hands the failure to onPostExecute on the UI thread.
            return ex;
        }
    }

    @Override
    protected void onProgressUpdate(FileItemData... values) {
        if (isCancelled())
            return;

        try {
            for (FileItemData value : values) {

                if (isCancelled())
                    return;

                adapter.addNewFile(value);
            }

        } catch (Exception ex) {
            adapter.handleError(ex);
        }
    }

    @Override
    protected void onPostExecute(Exception result) {
        if (isCancelled())
            return;

        if (result == null)
            return;

        adapter.handleError(result);
    }

    @Override
    public boolean accept(File dir, String filename) {
        if (isCancelled())
            return false;

        File file = new File(dir, filename);
        if (!TextUtils.isEmpty(sFileNameFilter)) {

            if (!filename.toLowerCase(Locale.US).startsWith(sFileNameFilter.toString().toLowerCase(Locale.US)))
                return false;

            if (file.isDirectory())
                return true;

            return isValidExtension(sExtensions, file);
        } else {
            if (file.isDirectory())
                return true;

            return isValidExtension(sExtensions, file);
        }
    }

    /**
     * sExts is a semicolon-separated list. An empty list or "*.*" accepts any file; otherwise each
     * pattern has its asterisks removed and is matched as a case-insensitive suffix. Example:
     * "*.jpg;*.PNG" becomes ".jpg" and ".png", so "photo.Png" passes and "photo.gif" fails.
     * Anything that is not a file always fails.
     */
    private static boolean isValidExtension(String sExts, File file) {

        if (!file.isFile())
            return false;

        if (TextUtils.isEmpty(sExts))
            return true;

        String[] ostr = sExts.split(";");
        for (String exten : ostr) {
            if (exten.equals("*.*"))
                return true;
            else if (file.getName().toLowerCase().endsWith(exten.replace("*", "").toLowerCase()))
                return true;
        }

        return false;
    }
}
