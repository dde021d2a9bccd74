/*
 * Binds one FileItemData into a file browser row and turns taps, long taps and permission checkbox
 * changes into actions on the hosting XoneFileBrowser. The icon and name are shown by setData, and
 * every handler returns early until setData has stored an item. A tap enters a folder, opens a
 * file, or returns the file to the caller as the activity result. A long tap shows an options
 * dialog whose chosen position comes back through doLongPressAction, or opens the file directly.
 * Navigation, deletion, renaming, copy/move bookkeeping and error reporting are all handed to the
 * activity, which is found through the row view's context.
 */
package com.pelvera.android.browser.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.exceptions.AppNotFoundException;
import com.pelvera.android.browser.listeners.OnLongPressItemClick;
import com.pelvera.android.browser.miscellaneous.FileBrowserTools;
import com.pelvera.android.listeners.OnClickDialogDismissListener;
import com.pelvera.android.listeners.OnDialogCancelAndDismiss;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class FileViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener, View.OnLongClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * These values are positions in the list built by getLongTapMenuItems, and doLongPressAction
     * maps the tapped position back to an action through them, so both must keep the same order.
     */
    private static final int OPTION_LAUNCH_FILE = 0;
    private static final int OPTION_DELETE_FILE = 1;
    private static final int OPTION_COPY = 2;
    private static final int OPTION_MOVE = 3;
    private static final int OPTION_RENAME_FILE = 4;
    private static final int OPTION_SHARE_FILE = 5;
    private static final int OPTION_SHOW_FILE_DETAILS = 6;
    private static final int OPTION_PERMISSIONS = 7;

    private final LinearLayout vContainer;
    private final ImageView vImageView;
    private final TextView vTextView;
    /**
     * Set on each bind; the holder is reused for other rows, so it always reflects the item bound
     * most recently.
     */
    private FileItemData fileItemData;

    /**
     * Requires a row layout containing both the image and text ids and throws NullPointerException
     * if either is missing; the container itself becomes itemView and receives the click
     * listeners.
     */
    public FileViewHolder(LinearLayout container) {
        super(container);
        if (container == null) throw new NullPointerException("Container cannot be null");

        this.vContainer = container;
        this.vImageView = container.findViewById(R.id.file_browser_list_item_image);
        this.vTextView = container.findViewById(R.id.file_browser_list_item_text);

        if (vImageView == null) throw new NullPointerException("Cannot find image view in list item");
        if (vTextView == null) throw new NullPointerException("Cannot find text view in list item");

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Three outcomes: a folder is entered, a readable file marked open-on-single-tap is
        // launched, and anything else is returned as this activity's result.
        final XoneFileBrowser xoneFileBrowser = getActivity();

        if (xoneFileBrowser == null || fileItemData == null) return;

        try {
            if (fileItemData.isFolder()) {
                int mFlags = xoneFileBrowser.getFlags();

                // Folder navigation goes ahead unless bit 1 is set without bit 2: flags 0 or 3
                // navigate, flags 1 ignores the tap.
                if ((mFlags & 1) == 0
                        || (mFlags & 2) > 0) {

                    // When the history is empty the current folder is pushed before switching, so
                    // the stack keeps the starting folder under the one being entered.
                    if (xoneFileBrowser.isStackEmpty()) xoneFileBrowser.addToHistoryStack(xoneFileBrowser.getCurrentPath());

                    xoneFileBrowser.setCurrentPath(fileItemData.getFile());

                    xoneFileBrowser.addToHistoryStack(fileItemData.getFile());

                    xoneFileBrowser.runNewLoadFilesTask();
                }
            } else if (fileItemData.isReadAllowed() && fileItemData.isOpenOnSingleTap()) {
                launchFile();
            } else {
                // Picker path: the file URI is handed back with RESULT_OK and the browser closes.
                Intent data = new Intent();
                data.setData(Uri.fromFile(fileItemData.getFile()));
                xoneFileBrowser.setResult(Activity.RESULT_OK, data);
                xoneFileBrowser.finish();
            }
        } catch (Exception ex) {
            // Failures from navigation or launching are shown by the activity instead of being
            // raised out of the click callback.
            xoneFileBrowser.handleError(ex);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Always returns true, which consumes the long press so no ordinary click follows it;
        // unreadable items do nothing.
        final XoneFileBrowser xoneFileBrowser = getActivity();
        if (xoneFileBrowser == null || fileItemData == null || !fileItemData.isReadAllowed())
            return true;

        try {
            if (fileItemData.isShowLongTapMenu()) {
                doShowLongTapMenu();
            } else {
                launchFile();
            }
        } catch (Exception ex) {
            xoneFileBrowser.handleError(ex);
        }

        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // File permission setters are unavailable before API 9
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) return;

        // Only the permission checkboxes from getPermissionsView carry a File tag, so any other
        // compound button is ignored here.
        Object o = compoundButton.getTag();
        if (!(o instanceof File)) return;

        final File file = (File) o;
        final int checkBoxId = compoundButton.getId();

        // The box id picks which permission setter runs; when the setter reports failure the box
        // is flipped back so it matches the file again.
        if (checkBoxId == R.id.file_browser_read_permission_checkbox) {
            if (!file.setReadable(isChecked)) {
                undoCheckBoxValue(compoundButton);
            }
        } else if (checkBoxId == R.id.file_browser_write_permission_checkbox) {
            if (!file.setWritable(isChecked)) {
                undoCheckBoxValue(compoundButton);
            }
        } else if (checkBoxId == R.id.file_browser_execute_permission_checkbox) {
            if (!file.setExecutable(isChecked)) {
                undoCheckBoxValue(compoundButton);
            }
        }
    }

    /**
     * The listener is removed while the box is flipped back, otherwise setChecked would re-enter
     * onCheckedChanged and try to apply the opposite permission.
     */
    private void undoCheckBoxValue(CompoundButton compoundButton) {
        final boolean isChecked = compoundButton.isChecked();

        compoundButton.setOnCheckedChangeListener(null);
        compoundButton.setChecked(!isChecked);
        compoundButton.setOnCheckedChangeListener(this);
    }

    /**
     * Same history and reload steps as the folder branch of onClick, used when launchFile meets a
     * directory.
     */
    private void openFolder(final File file) {
        final XoneFileBrowser xoneFileBrowser = getActivity();
        if (xoneFileBrowser == null) return;

        int mFlags = xoneFileBrowser.getFlags();
        if ((mFlags & 1) == 0
                || (mFlags & 2) > 0) {
            if (xoneFileBrowser.isStackEmpty())
                xoneFileBrowser.addToHistoryStack(xoneFileBrowser.getCurrentPath());

            xoneFileBrowser.setCurrentPath(file);

            xoneFileBrowser.addToHistoryStack(file);

            xoneFileBrowser.runNewLoadFilesTask();
        }
    }

    /**
     * Each map holds only a "title" key, which the SimpleAdapter in doShowLongTapMenu binds to
     * text1; list order defines the OPTION_ indexes.
     */
    private ArrayList<HashMap<String, Object>> getLongTapMenuItems(@NonNull Context context) {
        final ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        HashMap<String, Object> option = new HashMap<>();
        option.put("title", context.getString(R.string.open));
        items.add(option);

        option = new HashMap<>();
        option.put("title", context.getString(R.string.delete));
        items.add(option);

        option = new HashMap<>();
        option.put("title", context.getString(R.string.copy));
        items.add(option);

        option = new HashMap<>();
        option.put("title", context.getString(R.string.move));
        items.add(option);

        option = new HashMap<>();
        option.put("title", context.getString(R.string.rename));
        items.add(option);

        option = new HashMap<>();
        option.put("title", context.getString(R.string.share));
        items.add(option);

        option = new HashMap<>();
        option.put("title", context.getString(R.string.file_details));
        items.add(option);

        option = new HashMap<>();
        option.put("title", context.getString(R.string.permissions));
        items.add(option);

        return items;
    }

    /**
     * Builds a single-choice list dialog with nothing preselected (-1) and hands this holder to
     * OnLongPressItemClick.
     */
    private void doShowLongTapMenu() {
        final XoneFileBrowser xoneFileBrowser = getActivity();

        if (xoneFileBrowser == null) return;

        ArrayList<HashMap<String, Object>> items = getLongTapMenuItems(xoneFileBrowser);

        final AlertDialog.Builder adb = UiUtils.getNewThemedAlertDialogBuilder(xoneFileBrowser);
        adb.setTitle(R.string.file_browser_long_press_options_title);

        ListAdapter listAdapter = new SimpleAdapter(xoneFileBrowser, items, R.layout.file_browser_simple_list_item,
                new String[]{"title"}, new int[]{android.R.id.text1});

        adb.setSingleChoiceItems(listAdapter, -1, new OnLongPressItemClick(this));
        adb.setOnCancelListener(new OnDialogCancelAndDismiss());
        final AlertDialog dialog = adb.create();
        dialog.setOwnerActivity(xoneFileBrowser);
        dialog.show();

        // Apply custom typeface
        final TextView messageText = dialog.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setTypeface(xoneFileBrowser.getDefaultTypeface());
        }
    }

    /**
     * Example: position 5 runs launchShareFile; a position with no matching constant throws
     * UnsupportedOperationException. IOException can come from launching, renaming or sharing.
     */
    public void doLongPressAction(int longPressIndex) throws IOException {
        if (getActivity() == null || fileItemData == null) return;

        switch (longPressIndex) {
            case OPTION_LAUNCH_FILE: {
                launchFile();
                break;
            }
            case OPTION_DELETE_FILE: {
                deleteFile();
                break;
            }
            case OPTION_COPY: {
                setCopyData();
                break;
            }
            case OPTION_MOVE: {
                setMoveData();
                break;
            }
            case OPTION_RENAME_FILE: {
                renameFile();
                break;
            }
            case OPTION_SHARE_FILE: {
                launchShareFile();
                break;
            }
            case OPTION_SHOW_FILE_DETAILS: {
                showFileDetails();
                break;
            }
            case OPTION_PERMISSIONS: {
                showFilePermissions();
                break;
            }
            default: {
                throw new UnsupportedOperationException("Not implemented");
            }
        }
    }

    /**
     * Directories are tested on the actual File, not the item's folder flag, and are opened in
     * place; other files go to an ACTION_VIEW intent.
     */
    private void launchFile() throws IOException {
        final XoneFileBrowser xoneFileBrowser = getActivity();

        if (xoneFileBrowser == null || fileItemData == null || !fileItemData.isReadAllowed())
            return;

        final File file = fileItemData.getFile();

        if (file.isDirectory()) {
            openFolder(file);
            return;
        }

        // At this point it's a file
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The grant flags below follow the item's allowed permissions; read is always granted here
        // because unreadable items have already returned.
        intent.setData(Utils.getFileUri(xoneFileBrowser, file));

        if (fileItemData.isReadAllowed()) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (fileItemData.isWriteAllowed()) intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            xoneFileBrowser.startActivity(intent);
        } catch (ActivityNotFoundException anfEx) {
            String extension = fileItemData.getExtension();
            switch (extension) {
                case "js":
                case "css":
                case "ini":
                case "java":
                case "log":
                case "properties":
                case "txt":
                case "vbs":
                case "xml":
                case "xne":
                case "json":
                    FileBrowserTools.launchTextEditor(xoneFileBrowser, fileItemData);
                    break;
                default:
                    throw new AppNotFoundException(xoneFileBrowser.getString(R.string.app_not_found), fileItemData);
            }
        }
    }

    /**
     * Deletion needs the item to allow both reading and writing; the activity does the actual
     * removal.
     */
    private void deleteFile() {
        XoneFileBrowser xoneFileBrowser = getActivity();
        if (xoneFileBrowser == null) return;

        if (fileItemData == null || !fileItemData.isReadAllowed() || !fileItemData.isWriteAllowed()) return;

        xoneFileBrowser.deleteFile(fileItemData);
    }

    /**
     * Does not check fileItemData itself; doLongPressAction has already returned when it is null.
     */
    private void renameFile() throws IOException {
        XoneFileBrowser xoneFileBrowser = getActivity();
        if (xoneFileBrowser == null) return;

        xoneFileBrowser.renameFile(fileItemData);
    }

    /**
     * Sends the file with ACTION_SEND as an EXTRA_STREAM URI; a missing target app becomes
     * AppNotFoundException.
     */
    private void launchShareFile() throws IOException {
        final XoneFileBrowser xoneFileBrowser = getActivity();
        if (xoneFileBrowser == null) return;

        if (fileItemData == null || !fileItemData.isReadAllowed()) return;

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);

            if (fileItemData.isReadAllowed()) intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (fileItemData.isWriteAllowed()) intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            File fileToShare = fileItemData.getFile();

            // A database at a path ending in bd/gestion.db may be swapped for a zip that also
            // carries its -shm and -wal files.
            if (fileToShare.getAbsolutePath().endsWith("bd/gestion.db")) {
                fileToShare = getDatabaseZipIfNeeded(fileToShare);
            }

            intent.putExtra(Intent.EXTRA_STREAM,
                    Utils.getFileUri(xoneFileBrowser, fileToShare));

            // The MIME type is text/plain for every shared file, zipped database included.
            intent.setType("text/plain");

            xoneFileBrowser.startActivity(intent);
        } catch (ActivityNotFoundException anfEx) {
            throw new AppNotFoundException(xoneFileBrowser.getString(R.string.app_not_found), fileItemData);
        }
    }

    /**
     * Permissions shown here are read live from the file system, not from the item's allowed
     * flags; execute is reported false below API 9.
     */
    private void showFileDetails() {
        final XoneFileBrowser xoneFileBrowser = getActivity();
        if (xoneFileBrowser == null) return;

        if (fileItemData == null || !fileItemData.isReadAllowed()) return;

        File file = fileItemData.getFile();
        if (file == null) return;

        String sizeLabel;

        sizeLabel = getSizeLabel(file);

        boolean canRead = file.canRead();
        boolean canWrite = file.canWrite();
        boolean canExecute;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            canExecute = file.canExecute();
        } else {
            canExecute = false;
        }

        final AlertDialog.Builder adb = UiUtils.getNewThemedAlertDialogBuilder(xoneFileBrowser);

        adb.setTitle(R.string.file_details);
        // The format resource receives the absolute path, the size label and the three permission
        // booleans, in that order.
        adb.setMessage(xoneFileBrowser.getString(R.string.file_details_message,
                file.getAbsolutePath(), sizeLabel, canRead, canWrite, canExecute));
        adb.setPositiveButton(android.R.string.ok, new OnClickDialogDismissListener());
        adb.setOnCancelListener(new OnDialogCancelAndDismiss());

        final AlertDialog dialog = adb.create();
        dialog.setOwnerActivity(xoneFileBrowser);
        dialog.show();

        // Apply custom typeface
        TextView messageText = dialog.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setTypeface(xoneFileBrowser.getDefaultTypeface());
        }
    }

    /**
     * The dialog body is the checkbox layout from getPermissionsView, so toggling a box changes
     * the file immediately through onCheckedChanged.
     */
    private void showFilePermissions() {
        XoneFileBrowser xoneFileBrowser = getActivity();
        if (xoneFileBrowser == null) return;

        if (fileItemData == null) return;

        File file = fileItemData.getFile();
        if (file == null) return;

        ViewGroup layout = getPermissionsView(file);

        final AlertDialog.Builder adb = UiUtils.getNewThemedAlertDialogBuilder(xoneFileBrowser);
        adb.setTitle(R.string.permissions);
        adb.setView(layout);
        adb.setPositiveButton(android.R.string.ok, new OnClickDialogDismissListener());
        final AlertDialog dialog = adb.create();
        dialog.setOwnerActivity(xoneFileBrowser);
        dialog.show();

        // Apply custom typeface
        TextView messageText = dialog.findViewById(android.R.id.message);
        if (messageText != null) {
            messageText.setTypeface(xoneFileBrowser.getDefaultTypeface());
        }
    }

    /**
     * Only records the item on the activity as the copy source; no file is copied here.
     */
    private void setCopyData() {
        final XoneFileBrowser xoneFileBrowser = getActivity();
        if (xoneFileBrowser == null) return;

        if (fileItemData == null) return;

        final File file = fileItemData.getFile();
        if (file == null) return;

        xoneFileBrowser.setCopyData(fileItemData);
    }

    /**
     * Only records the item on the activity as the move source; no file is moved here.
     */
    private void setMoveData() {
        final XoneFileBrowser xoneFileBrowser = getActivity();
        if (xoneFileBrowser == null) return;

        if (fileItemData == null) return;

        final File file = fileItemData.getFile();
        if (file == null) return;

        xoneFileBrowser.setMoveData(fileItemData);
    }

    /**
     * Checkbox ids must match the ones tested in onCheckedChanged, and each box is tagged with the
     * file it controls.
     */
    private ViewGroup getPermissionsView(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File argument cannot be null");
        }

        XoneFileBrowser xoneFileBrowser = getActivity();

        if (xoneFileBrowser == null) {
            throw new NullPointerException("No activity found");
        }

        boolean canRead = file.canRead();
        boolean canWrite = file.canWrite();
        boolean canExecute;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            canExecute = file.canExecute();
        } else {
            canExecute = false;
        }

        final Typeface defaultTypeFace = xoneFileBrowser.getDefaultTypeface();
        final AppCompatCheckBox readCheckBox = new AppCompatCheckBox(xoneFileBrowser);
        final AppCompatCheckBox writeCheckBox = new AppCompatCheckBox(xoneFileBrowser);
        final AppCompatCheckBox executeCheckBox = new AppCompatCheckBox(xoneFileBrowser);

        readCheckBox.setId(R.id.file_browser_read_permission_checkbox);
        writeCheckBox.setId(R.id.file_browser_write_permission_checkbox);
        executeCheckBox.setId(R.id.file_browser_execute_permission_checkbox);
        readCheckBox.setText(R.string.read);
        writeCheckBox.setText(R.string.write);
        executeCheckBox.setText(R.string.execute);

        readCheckBox.setTypeface(defaultTypeFace);
        writeCheckBox.setTypeface(defaultTypeFace);
        executeCheckBox.setTypeface(defaultTypeFace);

        // Initial states are set before the listeners are attached, so filling the boxes does not
        // call the permission setters.
        readCheckBox.setChecked(canRead);
        writeCheckBox.setChecked(canWrite);
        executeCheckBox.setChecked(canExecute);

        readCheckBox.setTag(file);
        writeCheckBox.setTag(file);
        executeCheckBox.setTag(file);

        readCheckBox.setOnCheckedChangeListener(this);
        writeCheckBox.setOnCheckedChangeListener(this);
        executeCheckBox.setOnCheckedChangeListener(this);

        LinearLayout checkBoxesLayout = new LinearLayout(getActivity());
        checkBoxesLayout.setOrientation(LinearLayout.VERTICAL);
        checkBoxesLayout.addView(readCheckBox);
        checkBoxesLayout.addView(writeCheckBox);
        checkBoxesLayout.addView(executeCheckBox);

        return checkBoxesLayout;
    }

    /**
     * Uses decimal units with strict comparisons: 1,500,000 gives "1.50 MBs", 2,048 gives "2.05
     * KBs", exactly 1,000 gives "1000 bytes" and exactly 1,000,000 gives "1000.00 KBs".
     */
    private static String getSizeLabel(File file) {
        long totalSize;

        if (file.isDirectory()) {
            totalSize = getDirectorySize(file);
        } else {
            totalSize = file.length();
        }

        if (totalSize > 1000000) {
            return divideAndRound(totalSize, 1000000.0) + " MBs";
        } else if (totalSize > 1000) {
            return divideAndRound(totalSize, 1000.0) + " KBs";
        } else {
            return String.valueOf(totalSize) + " bytes";
        }
    }

    /**
     * Recursively sums regular file lengths; a directory whose listing returns null, such as an
     * unreadable one, adds 0, and directory entries add nothing themselves.
     */
    private static long getDirectorySize(File directory) {
        long totalSize = 0;

        File[] contents = directory.listFiles();

        if (contents == null) return totalSize;

        for (File o : contents) {
            // Entries that are not regular files are treated as directories; for a non-directory,
            // listFiles returns null and the entry adds 0.
            totalSize += o.isFile() ? o.length() : getDirectorySize(o);
        }

        return totalSize;
    }

    /**
     * "#.00" always prints two decimals with DecimalFormat's default HALF_EVEN rounding and the
     * default locale's decimal separator.
     */
    private static String divideAndRound(double dividend, double divisor) {
        DecimalFormat twoDecimalPlaces = new DecimalFormat("#.00");
        return twoDecimalPlaces.format(dividend / divisor);
    }

    /**
     * The item is stored before the activity check, so click handling still sees the new item even
     * when the views cannot be updated.
     */
    public void setData(FileItemData fileItemData) {
        this.fileItemData = fileItemData;
        XoneFileBrowser activity = getActivity();
        if (activity == null) return;

        // Display file name in text view
        vTextView.setText(this.fileItemData.getFileName());
        LinearLayout.LayoutParams ivParams = (LinearLayout.LayoutParams) vImageView.getLayoutParams();
        LinearLayout.LayoutParams tvParams = (LinearLayout.LayoutParams) vTextView.getLayoutParams();

        // Set image view size
        if (ivParams == null) {
            // The thumbnail is square, with both sides set to the activity's thumbnail size.
            ivParams = new LinearLayout.LayoutParams(activity.getThumbnailSize(), activity.getThumbnailSize());
        } else {
            ivParams.width = activity.getThumbnailSize();
            ivParams.height = activity.getThumbnailSize();
        }
        vImageView.setLayoutParams(ivParams);

        // Change container orientation
        if (activity.isInGridMode()) {
            vContainer.setOrientation(LinearLayout.VERTICAL);
            tvParams.weight = 0;
        } else {
            vContainer.setOrientation(LinearLayout.HORIZONTAL);
            tvParams.weight = 1;
        }
        vTextView.setLayoutParams(tvParams);

        // An icon of 0 means no icon resource; then the item's thumbnail is used, and the generic
        // file icon when there is none.
        if (this.fileItemData.getIcon() == 0) {
            Drawable thumbnailDrawable = this.fileItemData.getThumbnail();

            if (thumbnailDrawable != null) {
                vImageView.setBackgroundDrawable(thumbnailDrawable);
            } else {
                vImageView.setBackgroundResource(R.drawable.ic_file_browser_file_icon);
            }
        } else {
            vImageView.setBackgroundResource(this.fileItemData.getIcon());
        }
    }

    /**
     * Casts the row's context, so a row inflated with any other context throws ClassCastException.
     */
    private XoneFileBrowser getActivity() {
        if (itemView == null) return null;

        return (XoneFileBrowser) itemView.getContext();
    }

    /**
     * Without an activity the error is only printed to the stack trace.
     */
    public void handleError(Throwable ex) {
        XoneFileBrowser activity = getActivity();
        if (activity == null) {
            ex.printStackTrace();
            return;
        }

        activity.handleError(ex);
    }

    /**
     * True only when every given file exists and is a regular file; null or empty input throws.
     * The loop calls the single-argument overload, because Java prefers it over varargs.
     */
    private static boolean fileExists(File... files) {
        if (files == null || files.length <= 0) {
            throw new IllegalArgumentException("File argument cannot be null");
        }

        for (File file : files) {
            if (!fileExists(file)) return false;
        }

        return true;
    }

    private static boolean fileExists(File file) {
        if (file == null) throw new IllegalArgumentException("File argument cannot be null");

        return (file.exists() && file.isFile());
    }

    /**
     * Returns db unchanged unless both companions exist; otherwise it zips db, -shm and -wal into
     * name.zip beside it. Example: gestion.db becomes gestion.db.zip.
     */
    @NonNull
    private static File getDatabaseZipIfNeeded(File db) throws IOException {
        final File dbZipFile = new File(db.getParentFile(), db.getName() + ".zip");
        final File shmFile = new File(db.getParentFile(), db.getName() + "-shm");
        final File walFile = new File(db.getParentFile(), db.getName() + "-wal");

        if (!fileExists(shmFile, walFile)) return db;

        ArrayList<File> filesToZip = new ArrayList<>();
        filesToZip.add(db);
        if (shmFile.exists() && shmFile.isFile()) filesToZip.add(shmFile);
        if (walFile.exists() && walFile.isFile()) filesToZip.add(walFile);

        // An earlier zip is removed first, and IOException is thrown if it cannot be deleted.
        if (dbZipFile.exists() && !dbZipFile.delete()) {
            throw new IOException("Cannot delete previous zip file");
        }

        Utils.zipFiles(dbZipFile, filesToZip);

        return dbZipFile;
    }
}
