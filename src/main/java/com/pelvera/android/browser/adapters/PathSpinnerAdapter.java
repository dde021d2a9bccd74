/*
 * Builds the list behind a folder-picker spinner. Slot 0 is reserved for the browser's current
 * folder. It is followed by readable shared storage folders (internal memory, camera pictures,
 * downloads) and any removable volume roots found. Each row is a TextView tagged with its
 * FileBrowserPath, and one click handler serves both the closed spinner face and the dropdown
 * entries: a click opens the popup if it is closed, and otherwise asks the hosting XoneFileBrowser
 * to load the chosen folder. The popup's open state is read and dismissed by reflection.
 */
package com.pelvera.android.browser.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.activities.FileBrowserBaseActivity;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.data.FileBrowserPath;
import com.pelvera.android.utils.WrapReflection;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class PathSpinnerAdapter extends BaseAdapter implements SpinnerAdapter, View.OnClickListener {
    private final Context context;
    private final AppCompatSpinner vPathSpinner;
    /**
     * Index 0 always holds the placeholder that addEmptyPath adds first, and setCurrentPath
     * overwrites it later, so the default folders start at index 1.
     */
    private final LinkedList<FileBrowserPath> lstPaths;

    public PathSpinnerAdapter(AppCompatSpinner vPathSpinner) {
        this.vPathSpinner = vPathSpinner;
        this.context = vPathSpinner.getContext();
        this.lstPaths = new LinkedList<>();
        addDefaultPaths();
    }

    private Context getContext() {
        return context;
    }

    private Resources getResources() {
        return getContext().getResources();
    }

    private DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    private String getString(int resId) {
        return getContext().getString(resId);
    }

    private String getString(int resId, Object ... arguments) {
        return getContext().getString(resId, arguments);
    }

    private void addDefaultPaths () {
        addEmptyPath();
        File path;

        // Memoria interna
        path = Environment.getExternalStorageDirectory();
        // A folder is offered only when it is non-null and readable, so an unmounted or denied
        // volume is left out.
        if (path != null && path.canRead())
            addPath (path, R.string.file_browser_internal_memory);

        // Galería
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (path != null && path.canRead())
            addPath (path, R.string.file_browser_gallery);

        // Descargas
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (path != null && path.canRead())
            addPath (path, R.string.file_browser_downloads);

        // Tarjeta SD
        for (FileBrowserPath item: getRemovableStorageDirectories()) {
            // Removable roots arrive with an empty label, so the FileBrowserPath overload fills in
            // the SD card text and wraps it as removable.
            addPath(item, R.string.file_browser_sdcard);
        }
    }

    /**
     * Returns an empty list below Lollipop, because isExternalStorageRemovable(File) is only
     * available from that level.
     */
    public ArrayList<FileBrowserPath> getRemovableStorageDirectories () {
        ArrayList<FileBrowserPath> paths = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return paths;
        
        // ContextCompat gives one app-specific files directory per volume, and a null entry marks
        // a volume that is not available.
        for (File path : ContextCompat.getExternalFilesDirs(context, null)) {
            if (path != null && Environment.isExternalStorageRemovable(path)) {
                // Climbs from a folder such as .../Android/data/<package>/files toward the top
                // until it reaches a directory that holds a standard downloads subfolder, and
                // takes that directory as the volume root.
                File rootPath = findRemovableRootPath(path.getParentFile());
                if (rootPath != null) {
                    paths.add(new FileBrowserPath(rootPath.getAbsolutePath(), ""));
                }
            }
        }

        return paths;
    }

    /**
     * Recursive: returns the first directory, starting at path itself, that contains a child named
     * DIRECTORY_DOWNLOADS, or null once it passes the filesystem root, in which case the volume is
     * dropped.
     */
    private File findRemovableRootPath (final File path) {
        if (path == null)
            return null;

        File testPath = new File(path, Environment.DIRECTORY_DOWNLOADS);
        if (testPath.exists())
            return path;
        else
            return findRemovableRootPath(path.getParentFile());
    }

    private void addEmptyPath() {
        FileBrowserPath fbp = new FileBrowserPath("", "");
        if (this.lstPaths.contains(fbp))
            return;

        this.lstPaths.add(fbp);
    }

    private void addPath (File path, int nResId) {
        String label = getString(nResId);
        // The removable label is the R.string.removable format string with the base label as its
        // argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Environment.isExternalStorageRemovable(path))
            label = getString(R.string.removable, label);
        FileBrowserPath fbp = new FileBrowserPath(path.getAbsolutePath(), label);
        if (this.lstPaths.contains(fbp))
            return;

        this.lstPaths.add(fbp);
    }

    /**
     * Only an empty label is replaced by the resource text. The label is set on the passed object
     * before the duplicate check, so an entry that is already listed still gets relabelled.
     */
    private void addPath (FileBrowserPath path, int nResId) {
        String label = path.getLabel();
        if (TextUtils.isEmpty(label))
            label = getString(nResId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Environment.isExternalStorageRemovable(path.getFile()))
            label = getString(R.string.removable, label);
        path.setLabel(label);
        if (this.lstPaths.contains(path))
            return;

        this.lstPaths.add(path);
    }

    @Override
    public int getCount() {
        return this.lstPaths.size();
    }

    @Override
    public FileBrowserPath getItem(int position) {
        return this.lstPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileBrowserPath item = getItem(position);
        // Builds a fresh TextView on every call and ignores convertView. BaseAdapter's default
        // getDropDownView delegates here, so dropdown rows and the closed face look and click
        // alike.
        TextView vTxt = new TextView(this.context);
        final Typeface tf = FileBrowserBaseActivity.getDefaultTypeface(this.context);
        vTxt.setTypeface(tf);
        vTxt.setText(item.getLabel());
        vTxt.setGravity(Gravity.CENTER_VERTICAL);
        // 40dp converted for the screen density, e.g. 80px at a density of 2.0.
        int cellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0F, getDisplayMetrics());
        vTxt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight));
        vTxt.setOnClickListener(this);
        vTxt.setTag(item);
        addRippleEffect(vTxt);
        return vTxt;
    }

    @Override
    public void onClick(View v) {
        // Null means reflection could not report the popup state, and such a click is handled as a
        // pick from an open list.
        Boolean bIsOpened = isSpinnerShown();

        if (bIsOpened != null && !bIsOpened) {
            vPathSpinner.performClick();
            return;
        }

        FileBrowserPath selPath = (FileBrowserPath) ((TextView) v).getTag();

        if (selPath == null) {
            hideSpinner();
            return;
        }

        XoneFileBrowser xFB = (XoneFileBrowser) context;
        File currentPath = xFB.getCurrentPath();
        File newPath = new File(selPath.getPath());
        // Picking the folder already shown only closes the popup, with no reload.
        if (xFB.isSamePath(currentPath, newPath)) {
            hideSpinner();
            return;
        }

        xFB.setCurrentPath(newPath);
        xFB.runNewLoadFilesTask();
        hideSpinner();
    }

    /**
     * Overwrites the index-0 placeholder and uses the path as its own label. remove(0) cannot
     * fail, because the constructor always adds the placeholder first.
     */
    public void setCurrentPath (String path) {
        FileBrowserPath fbp = new FileBrowserPath(path, path);
        lstPaths.remove(0);
        lstPaths.add(0, fbp);
        notifyDataSetChanged();
    }

    private static void addRippleEffect(View v) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        
        // Reads the theme's press feedback drawable and layers it over any existing background;
        // below Lollipop the view is left unchanged.
        TypedArray array = v.getContext().getTheme().obtainStyledAttributes(new int[] {
              android.R.attr.selectableItemBackground 
        });
        try {
              Drawable selectableItem = array.getDrawable(0);
              Drawable orgBackground = v.getBackground();
              if (orgBackground != null) {
                  // when pressed we want to have this selectableItem on top
                  Drawable[] layers = {orgBackground, selectableItem};
                  v.setBackgroundDrawable(new LayerDrawable(layers));
              } else {
                  // there's nothing to have selectableItem drawn on top of, so draw it directly
                  v.setBackgroundDrawable(selectableItem);
              }
        } finally {
            // Recycled in finally, so the TypedArray is returned even when reading the drawable
            // throws.
            array.recycle();
        }
    }

    private Boolean isSpinnerShown () {
        // Reaches AppCompatSpinner's private field by its name, mPopup; a Boolean is returned only
        // when both reflective steps yield one.
        Object spinnerPopup = WrapReflection.SafeInvokeGetField(vPathSpinner, "mPopup");
        Object isOpen = WrapReflection.SafeInvoke(spinnerPopup, "isShowing");
        if (isOpen instanceof Boolean)
            return (Boolean) isOpen;
        return null;
    }

    private void hideSpinner () {
        Object spinnerPopup = WrapReflection.SafeInvokeGetField(vPathSpinner, "mPopup");
        WrapReflection.SafeInvoke(spinnerPopup, "dismiss");
    }
}
