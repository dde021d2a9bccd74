/*
 * Activity that browses a folder tree, lists its entries, and lets the user copy, move, rename and
 * delete files. onCreate reads the intent extras, picks a start folder, builds the views, then
 * starts the first load. Each load hands the current folder, the extension filter, the search text
 * and the permission flags to a new LoadFilesAsyncTask that fills the shared XoneFilesAdapter. Up,
 * back and outside callers move through fCurrentPath and historyStack. copyData and moveData hold
 * the pending paste until the paste button commits it.
 */
package com.pelvera.android.browser.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.adapters.PathSpinnerAdapter;
import com.pelvera.android.browser.adapters.XoneFilesAdapter;
import com.pelvera.android.browser.data.FileItemData;
import com.pelvera.android.browser.listeners.ConfirmCopyOverwriteListener;
import com.pelvera.android.browser.listeners.ConfirmMoveOverwriteListener;
import com.pelvera.android.browser.listeners.OnClickDeleteFileListener;
import com.pelvera.android.browser.listeners.OnClickRenameFileListener;
import com.pelvera.android.browser.listeners.OnEditorActionRenameFile;
import com.pelvera.android.browser.threading.LoadFilesAsyncTask;
import com.pelvera.android.listeners.OnClickDialogDismissListener;
import com.pelvera.android.listeners.OnDialogCancelAndDismiss;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

import xone.utils.BundleUtils;
import xone.utils.IntentUtils;

/**
 * Handles its own button clicks and search-box edits. Listeners, dialogs and the load task call
 * its public methods to reach the adapter, the path, the history and the flags.
 */
public class XoneFileBrowser extends FileBrowserBaseActivity implements View.OnClickListener, TextWatcher {
    /**
     * Extra keys read by getParameters. Each missing extra falls back to its default there.
     */
    public static final String INTENT_EXTRA_FLAGS = "flags";
    public static final String INTENT_EXTRA_PICTURE_ONLY = "pictureonly";
    public static final String INTENT_EXTRA_PATH = "path";
    public static final String INTENT_EXTRA_EXTENSIONS = "extensions";
    public static final String INTENT_EXTRA_READ_ALLOWED = "readAllowed";
    public static final String INTENT_EXTRA_WRITE_ALLOWED = "writeAllowed";
    public static final String INTENT_EXTRA_OPEN_ON_SINGLE_TAP = "openOnSingleTap";
    public static final String INTENT_EXTRA_SHOW_LONG_TAP_MENU = "showLongTapMenu";

    /**
     * Filled once from the intent in getParameters and not changed afterwards.
     */
    private String sExtensions;
    private String sPath;
    private boolean bPictureOnly;
    private boolean bReadAllowed;
    private boolean bWriteAllowed;
    private int nFlags;
    private boolean bOpenOnSingleTap;
    private boolean bShowLongTapMenu;

    /**
     * Start folder, fixed by initPaths. Flag bit 2 compares against it when deciding whether going
     * up is allowed.
     */
    private File fInitialPath;
    /**
     * Folder being shown. Up, back and setCurrentPath replace it, and every load reads it.
     */
    private File fCurrentPath;

    /**
     * Only one of copyData and moveData is set at a time. setCopyData and setMoveData each clear
     * the other, and a successful paste clears both.
     */
    private FileItemData copyData;
    private FileItemData moveData;

    /**
     * Latest load only. runNewLoadFilesTask cancels it before starting the next one.
     */
    private LoadFilesAsyncTask loadFilesTask;

    private AppCompatSpinner vPathSpinner;
    private PathSpinnerAdapter pathSpinnerAdapter;

    private AppCompatAutoCompleteTextView vSearchText;
    private AppCompatImageButton vPasteButton;
    private View vPasteButtonMargin;
    private RecyclerView vFilesRecycler;

    /**
     * Thumbnail edge in pixels, exposed through getThumbnailSize. Each view-mode button resets it
     * together with bIsInGridMode.
     */
    private int nThumbnailSize;
    private boolean bIsInGridMode;

    private XoneFilesAdapter filesAdapter;

    /**
     * initPaths pushes the start folder, and doUpOneFolder pushes each folder it enters.
     * popFromHistoryStack drops the current folder from the top before returning the one below it.
     */
    private final Stack<File> historyStack = new Stack<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser_activity_layout);

        // Order matters: initPaths reads bPictureOnly and sPath, and the first load needs the
        // filesAdapter from initViews and the fCurrentPath from initPaths.
        getParameters();
        initPaths();
        initViews();

        runNewLoadFilesTask();
    }

    @Override
    public void onBackPressed() {
        try {
            // Any error goes to handleError instead of crashing the activity.
            doOnBack();
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a load that may still be running once the activity is gone.
        stopLoadFileTask();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        try {
            // Worked cases for the up rule below: flags 0 always go up; flags 1 never do; flags 3
            // go up only while fCurrentPath differs from fInitialPath. With flags 1 the button has
            // no listener at all.
            if (id == R.id.file_browser_up_one_folder_button) {

                // Flag bit 1 blocks going up; with bit 2 it is allowed while away from the initial folder
                if (((nFlags & 1) == 0)
                        || (((nFlags & 2) > 0)
                        && (!fInitialPath.equals(fCurrentPath))))
                    doUpOneFolder();

            } else if (id == R.id.file_browser_list_mode_button) {

                // List mode uses one column with 72dp thumbnails. The adapter can tell it apart
                // from the 4-column mode only through isInGridMode.
                bIsInGridMode = false;
                nThumbnailSize = getSizeInPixels(72);

                final GridLayoutManager vLayoutManager = getGridLayoutManager();

                // The transition has to start before the span count changes so the relayout is
                // animated.
                TransitionManager.beginDelayedTransition(vFilesRecycler);
                vLayoutManager.setSpanCount(1);

                // Rebinds every item so the new nThumbnailSize is applied.
                filesAdapter.notifyDataSetChanged();

            } else if (id == R.id.file_browser_small_grid_mode_button) {

                // Two columns at 144dp. At density 2.0 that is 288px per thumbnail.
                bIsInGridMode = true;
                nThumbnailSize = getSizeInPixels(144);

                final GridLayoutManager vLayoutManager = getGridLayoutManager();

                TransitionManager.beginDelayedTransition(vFilesRecycler);
                vLayoutManager.setSpanCount(2);

                filesAdapter.notifyDataSetChanged();

            } else if (id == R.id.file_browser_medium_grid_mode_button) {

                // Three columns at 96dp.
                bIsInGridMode = true;
                nThumbnailSize = getSizeInPixels(96);

                final GridLayoutManager vLayoutManager = getGridLayoutManager();

                TransitionManager.beginDelayedTransition(vFilesRecycler);
                vLayoutManager.setSpanCount(3);

                filesAdapter.notifyDataSetChanged();

            } else if (id == R.id.file_browser_big_grid_mode_button) {

                // Four columns at 72dp, the same size as list mode but laid out in a grid.
                bIsInGridMode = true;
                nThumbnailSize = getSizeInPixels(72);

                final GridLayoutManager vLayoutManager = getGridLayoutManager();

                TransitionManager.beginDelayedTransition(vFilesRecycler);
                vLayoutManager.setSpanCount(4);

                filesAdapter.notifyDataSetChanged();

            } else if (id == R.id.file_browser_back_button) {

                doOnBack();

            } else if (id == R.id.file_browser_paste_button) {

                // Copy is tried first, but only one of the two is ever set. A false result, from a
                // same-path toast or an overwrite dialog, keeps the pending data and leaves the
                // paste button visible.
                boolean bOk = false;
                if (copyData != null)
                    bOk = doCopyData(copyData);
                else if (moveData != null)
                    bOk = doMoveData(moveData);
                if (bOk) {
                    copyData = null;
                    moveData = null;
                    hidePasteButton();
                }

            } else if (id == R.id.file_browser_exit_button) {

                finish();

            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // A null text becomes empty so the reload still runs without a filter.
        if (charSequence == null)
            charSequence = "";

        // Every keystroke cancels the previous load and starts a new one with the full current
        // text.
        runNewLoadFilesTask(charSequence.toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    private GridLayoutManager getGridLayoutManager() {
        return (GridLayoutManager) vFilesRecycler.getLayoutManager();
    }

    private int getSizeInPixels(int nDp) {
        // Converts dp to pixels, and the cast truncates the result. For example, 72dp at density
        // 2.75 gives 198.0, so 198px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nDp, getResources().getDisplayMetrics());
    }

    private void getParameters() {
        Intent intent = getIntent();
        // Defaults: extensions "*.*", no path, flags 0, and every boolean false.
        Bundle extras = IntentUtils.SafeGetExtras(intent);

        sExtensions = BundleUtils.SafeGetString(extras, XoneFileBrowser.INTENT_EXTRA_EXTENSIONS, "*.*");
        bPictureOnly = BundleUtils.SafeGetBoolean(extras, XoneFileBrowser.INTENT_EXTRA_PICTURE_ONLY, false);
        sPath = BundleUtils.SafeGetString(extras, XoneFileBrowser.INTENT_EXTRA_PATH, null);
        nFlags = BundleUtils.SafeGetInteger(extras, XoneFileBrowser.INTENT_EXTRA_FLAGS, 0);
        bReadAllowed = BundleUtils.SafeGetBoolean(extras, XoneFileBrowser.INTENT_EXTRA_READ_ALLOWED, false);
        bWriteAllowed = BundleUtils.SafeGetBoolean(extras, XoneFileBrowser.INTENT_EXTRA_WRITE_ALLOWED, false);
        bOpenOnSingleTap = BundleUtils.SafeGetBoolean(extras, XoneFileBrowser.INTENT_EXTRA_OPEN_ON_SINGLE_TAP, false);
        bShowLongTapMenu = BundleUtils.SafeGetBoolean(extras, XoneFileBrowser.INTENT_EXTRA_SHOW_LONG_TAP_MENU, false);
    }

    private void initViews() {
        vFilesRecycler = findViewById(R.id.file_browser_files_grid_view);

        filesAdapter = new XoneFilesAdapter(getContext());

        // Starts in the same layout the small grid button sets: 2 columns at 144dp.
        bIsInGridMode = true;
        nThumbnailSize = getSizeInPixels(144);

        vFilesRecycler.setLayoutManager(new GridLayoutManager(getContext(), 2));
        vFilesRecycler.setAdapter(filesAdapter);

        // Same test as the click rule without the folder comparison. The listener is attached only
        // when going up can ever be allowed.
        if (((nFlags & 1) == 0) || ((nFlags & 2) > 0)) {
            final ImageButton vBackButton = findViewById(R.id.file_browser_up_one_folder_button);
            vBackButton.setOnClickListener(this);
        }

        ImageButton vImageButton = findViewById(R.id.file_browser_list_mode_button);
        vImageButton.setOnClickListener(this);

        vImageButton = findViewById(R.id.file_browser_small_grid_mode_button);
        vImageButton.setOnClickListener(this);

        vImageButton = findViewById(R.id.file_browser_medium_grid_mode_button);
        vImageButton.setOnClickListener(this);

        vImageButton = findViewById(R.id.file_browser_big_grid_mode_button);
        vImageButton.setOnClickListener(this);

        vImageButton = findViewById(R.id.file_browser_back_button);
        vImageButton.setOnClickListener(this);

        vImageButton = findViewById(R.id.file_browser_exit_button);
        vImageButton.setOnClickListener(this);

        vPathSpinner = findViewById(R.id.file_browser_current_path_text);
        pathSpinnerAdapter = new PathSpinnerAdapter(vPathSpinner);
        vPathSpinner.setAdapter(pathSpinnerAdapter);
        vPathSpinner.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // With one entry or none there is nothing to pick, so the dropdown background is removed.
        if (pathSpinnerAdapter.getCount() <= 1)
            vPathSpinner.setBackgroundDrawable(null);

        vSearchText = findViewById(R.id.file_browser_search_text);
        vSearchText.addTextChangedListener(this);

        vPasteButton = findViewById(R.id.file_browser_paste_button);
        vPasteButtonMargin = findViewById(R.id.file_browser_paste_button_margin);
        vPasteButton.setOnClickListener(this);
    }

    private void initPaths() {
        File externalStorageDirectory = null;

        // Priority: an existing directory from sPath, then DCIM/Camera when pictures only, then
        // the external storage root.
        if (bPictureOnly) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            if (file.exists())
                externalStorageDirectory = file;
        }

        if (!TextUtils.isEmpty(sPath)) {
            File file = new File(sPath);
            if (file.exists() && file.isDirectory())
                externalStorageDirectory = file;
        }

        if (externalStorageDirectory == null)
            externalStorageDirectory = Environment.getExternalStorageDirectory();

        // Current and initial folders start as the same File, and that folder becomes the first
        // history entry.
        fCurrentPath = externalStorageDirectory;
        fInitialPath = fCurrentPath;

        addToHistoryStack(fInitialPath);
    }

    private void updateCurrentPathText() {
        if (vPathSpinner == null)
            return;
        if (fCurrentPath == null)
            return;

        String sCurrentPath = fCurrentPath.getAbsolutePath();
        if (TextUtils.isEmpty(sCurrentPath))
            return;

        // A note is appended after the path. For example, a missing folder shows its absolute
        // path, a space, then the "does not exist" string.
        if (!fCurrentPath.exists())
            sCurrentPath += " " + getString(R.string.file_browser_path_does_not_exist);
        else if (!fCurrentPath.canRead())
            sCurrentPath += " " + getString(R.string.file_browser_no_read_permissions);

        pathSpinnerAdapter.setCurrentPath(sCurrentPath);
    }

    /**
     * cancel(true) also allows the task's running thread to be interrupted.
     */
    private void stopLoadFileTask() {
        if (loadFilesTask != null)
            loadFilesTask.cancel(true);
    }

    public void runNewLoadFilesTask() {
        // Reuses the search box's text, or an empty filter before the box exists.
        CharSequence filterText = "";

        if (vSearchText != null)
            filterText = vSearchText.getText();

        if (TextUtils.isEmpty(filterText))
            filterText = "";

        runNewLoadFilesTask(filterText);
    }

    public void runNewLoadFilesTask(CharSequence filterText) {
        stopLoadFileTask();

        // Runs on the serial executor, so loads execute one after another in the order they were
        // started.
        loadFilesTask = new LoadFilesAsyncTask(this, filesAdapter, fCurrentPath, sExtensions, filterText, bReadAllowed, bWriteAllowed, bOpenOnSingleTap, bShowLongTapMenu);

        loadFilesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // The path label updates at once, without waiting for the load to finish.
        updateCurrentPathText();
    }

    private void doUpOneFolder() {
        File aux;
        // With no current folder, up goes to the root.
        if (fCurrentPath == null)
            fCurrentPath = new File("/");
        else {
            aux = fCurrentPath.getParentFile();

            // getParentFile is null at the root or for a single-segment relative path. For "/",
            // the fallback equals the current folder and returns without pushing a duplicate. For
            // "foo", the path becomes "/".
            if (aux == null) {
                aux = new File("/");
                if (isSamePath(aux, fCurrentPath))
                    return;
            }

            fCurrentPath = aux;
        }

        // History example: with [A, B] and the current folder B, back pops B (the current folder),
        // then pops and returns A. The stack is then empty, so the next back finishes the
        // activity.
        addToHistoryStack(fCurrentPath);

        runNewLoadFilesTask();
    }

    private void doOnBack() {
        File file;

        // Null means there is no earlier existing folder, so back leaves the activity.
        file = popFromHistoryStack();
        if (file == null) {
            finish();
            return;
        }

        fCurrentPath = file;

        runNewLoadFilesTask();
    }

    /**
     * Compares absolute path strings after null checks. Paths are not canonicalised, so "/a/../a"
     * and "/a" count as different.
     */
    public boolean isSamePath(File first, File second) {
        if ((first == null) && (second == null))
            return true;
        else if (first == null)
            return false;
        else if (second == null)
            return false;

        String path1 = first.getAbsolutePath();
        String path2 = second.getAbsolutePath();

        if (TextUtils.isEmpty(path1) && TextUtils.isEmpty(path2))
            return true;
        else if (TextUtils.isEmpty(path1))
            return false;
        else if (TextUtils.isEmpty(path2))
            return false;

        return path1.equals(path2);
    }

    public int getFlags() {
        return nFlags;
    }

    /**
     * Only replaces the field. It neither pushes history nor reloads; the list changes on the next
     * runNewLoadFilesTask.
     */
    public void setCurrentPath(File fCurrentPath) {
        this.fCurrentPath = fCurrentPath;
    }

    /**
     * Replaces every entry equal to fileOld, keeping its position. Entries for folders inside a
     * renamed folder keep their old paths.
     */
    public void renameOnHistoryStack(File fileOld, File fileNew) {
        if (historyStack.empty())
            return;

        ArrayList<Integer> indexes = getIndexesToReplace(fileOld);

        for (int index : indexes) {
            // index is a primitive int, so remove(int) removes by position rather than by value.
            // Removing and reinserting at the same index keeps the size and order.
            historyStack.remove(index);
            historyStack.add(index, fileNew);
        }
    }

    /**
     * Returns matching positions in ascending order. The list is empty when nothing matches.
     */
    private ArrayList<Integer> getIndexesToReplace(File fileOld) {
        ArrayList<Integer> indexes = new ArrayList<>();

        int nSize;
        File fileAux;

        nSize = historyStack.size();

        for (int i = 0; i < nSize; i++) {
            fileAux = historyStack.get(i);

            if (fileAux.equals(fileOld))
                indexes.add(i);
        }

        return indexes;
    }

    /**
     * Pops until it finds an existing folder other than the current one. It returns null once the
     * stack runs out.
     */
    private File popFromHistoryStack() {
        File file;

        if (historyStack.empty())
            return null;

        file = historyStack.pop();
        if (file == null)
            return null;

        // The top entry is normally the current folder, so it is skipped and the entry beneath is
        // taken.
        if (fCurrentPath.equals(file)) {
            if (historyStack.empty())
                return null;

            file = historyStack.pop();
        }

        if (file != null && file.exists())
            return file;

        // Skip entries that no longer exist
        return popFromHistoryStack();
    }

    public void addToHistoryStack(File file) {
        historyStack.push(file);
    }

    public boolean isStackEmpty() {
        return historyStack.empty();
    }

    public File getCurrentPath() {
        return fCurrentPath;
    }

    public int getThumbnailSize() {
        return nThumbnailSize;
    }

    public boolean isInGridMode() {
        return bIsInGridMode;
    }

    private DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * Remembers the item for a later paste and shows the paste button.
     */
    public void setCopyData(FileItemData data) {
        copyData = data;
        moveData = null;

        showPasteButton();
    }

    public void setMoveData(FileItemData data) {
        copyData = null;
        moveData = data;

        showPasteButton();
    }

    private void showPasteButton() {
        vPasteButton.setVisibility(View.VISIBLE);
        vPasteButtonMargin.setVisibility(View.VISIBLE);
    }

    public void hidePasteButton() {
        vPasteButton.setVisibility(View.GONE);
        vPasteButtonMargin.setVisibility(View.GONE);
    }

    public XoneFilesAdapter getFilesAdapter() {
        return filesAdapter;
    }

    public RecyclerView getFilesRecycler() {
        return vFilesRecycler;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean doCopyData(FileItemData data) throws IOException {
        File fileSrc = data.getFile();
        // The destination keeps the source name in the current folder, so pasting into the
        // source's own folder hits the same-path check.
        File fileDest = new File(getCurrentPath(), fileSrc.getName());
        int nIndex;

        if (fileSrc.equals(fileDest)) {
            Utils.showToast(this, R.string.file_path_cannot_be_the_same);
            return false;
        } else if (fileDest.exists()) {
            // An existing destination is left to ConfirmCopyOverwriteListener. Returning false
            // keeps copyData until a paste succeeds.
            showDialog(R.string.message, R.string.file_already_exists, new OnClickDialogDismissListener(), new ConfirmCopyOverwriteListener(this, data, fileSrc, fileDest));

            return false;
        }

        filesAdapter.removeItem(fileDest);

        // Regular files and directories are copied. Anything else, such as a source that no longer
        // exists, throws, and onClick routes the exception to handleError.
        if (fileSrc.isFile())
            Utils.copyFile(fileSrc, fileDest);
        else if (fileSrc.isDirectory())
            Utils.copyDirectory(fileSrc, fileDest, true);
        else
            throw new IllegalArgumentException("Unknown path type");

        // The same FileItemData now points at the copy. Its returned position is used to scroll
        // the list to it.
        data.setFile(fileDest);
        nIndex = filesAdapter.addNewFile(data);

        vFilesRecycler.smoothScrollToPosition(nIndex);

        return true;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean doMoveData(FileItemData data) throws IOException {
        File fileSrc = data.getFile();
        File fileDest = new File(getCurrentPath(), fileSrc.getName());
        int nIndex;

        if (fileSrc.equals(fileDest)) {
            Utils.showToast(this, R.string.file_path_cannot_be_the_same);
            return false;
        } else if (fileDest.exists()) {
            // As with copy, overwriting is left to the confirm listener, and moveData stays set.
            showDialog(R.string.message, R.string.file_already_exists, new OnClickDialogDismissListener(), new ConfirmMoveOverwriteListener(this, data, fileSrc, fileDest));

            return false;
        }

        // File.renameTo reports failure by returning false, for example across file systems. The
        // IOException keeps moveData set and reaches handleError.
        if (!fileSrc.renameTo(fileDest))
            throw new IOException("Error moving file");

        data.setFile(fileDest);
        nIndex = filesAdapter.addNewFile(data);

        vFilesRecycler.smoothScrollToPosition(nIndex);

        return true;
    }

    public void deleteFile(final FileItemData data) {
        // Nothing is deleted here. OnClickDeleteFileListener acts only if the user confirms.
        showDialog(R.string.delete, R.string.are_you_sure, new OnClickDialogDismissListener(), new OnClickDeleteFileListener(this, data));
    }

    public void renameFile(final FileItemData data) throws IOException {
        // Returns silently, without an error, when the item is null or lacks read or write
        // permission.
        if ((data == null) || !data.isReadAllowed() || !data.isWriteAllowed())
            return;

        File file = data.getFile();
        if (!file.exists())
            throw new FileNotFoundException("File " + file.getAbsolutePath() + " does not exist");
        if (!file.canWrite())
            throw new IOException("Cannot delete file " + file.getAbsolutePath() + ", insufficient permissions");

        final Typeface typeFace = getDefaultTypeface();
        // 15dp side margins for the edit box, applied after the dialog is shown.
        final int nMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getDisplayMetrics());

        AppCompatEditText editText = new AppCompatEditText(this);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setSingleLine(true);
        editText.setTypeface(typeFace);
        // The field starts with the current name so the user edits it rather than retyping it.
        editText.setText(file.getName());

        AlertDialog.Builder dialogBuilder = UiUtils.getNewThemedAlertDialogBuilder(this);
        dialogBuilder.setTitle(R.string.rename);
        dialogBuilder.setView(editText);
        dialogBuilder.setPositiveButton(android.R.string.ok, new OnClickRenameFileListener(this, editText, data, filesAdapter));
        dialogBuilder.setOnCancelListener(new OnDialogCancelAndDismiss());
        AlertDialog dialog = dialogBuilder.create();

        // Attached after create() because the editor-action listener needs the dialog instance.
        editText.setOnEditorActionListener(new OnEditorActionRenameFile(this, data, filesAdapter, dialog));

        dialog.setOwnerActivity(this);
        dialog.show();

        // editText gets layout params only once show() has placed it in the dialog, so the margins
        // are set afterwards.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) editText.getLayoutParams();
        marginLayoutParams.setMargins(nMargin, 0, nMargin, 0);
        editText.setLayoutParams(marginLayoutParams);

        // No message was set, so the message view may be absent; hence the null check.
        TextView vMessage = dialog.findViewById(android.R.id.message);
        if (vMessage != null)
            vMessage.setTypeface(typeFace);
    }
}
