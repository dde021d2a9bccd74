package com.pelvera.android.browser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.pelvera.android.framework.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The file browser as XoneBaseActivity launches it to pick a file: it lists a folder (folders
 * first, filtered by extension), walks into folders and back, opens text files in the text
 * viewer, copies, moves, renames and deletes through its long-tap menu, and returns the picked
 * file to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneFileBrowserTest {
    private static final int OPEN = 0, DELETE = 1, COPY = 2, MOVE = 3, RENAME = 4;
    private File root;
    private XoneFileBrowser browser;

    @Before
    public void createFolders() throws Exception {
        // Listing tasks run as soon as they are started; their results still pass the UI looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "browse");
        write(new File(root, "docs/notes.txt"), "first notes");
        write(new File(root, "docs/readme.txt"), "read me");
        write(new File(root, "docs/photo.jpg"), "not listed");
        write(new File(root, "pics/a.txt"), "old a");
        write(new File(root, "a.txt"), "new a");
    }

    private void start(boolean bOpenOnSingleTap) {
        // The extras XoneBaseActivity.launchXonePickFile gives, plus the browser's own switches.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .setClass(RuntimeEnvironment.getApplication(), XoneFileBrowser.class)
                .putExtra("extensions", "*.txt").putExtra("pictureonly", false)
                .putExtra("path", root.getAbsolutePath()).putExtra("flags", 0)
                .putExtra("readAllowed", true).putExtra("writeAllowed", true)
                .putExtra(XoneFileBrowser.INTENT_EXTRA_OPEN_ON_SINGLE_TAP, bOpenOnSingleTap)
                .putExtra(XoneFileBrowser.INTENT_EXTRA_SHOW_LONG_TAP_MENU, true);
        ActivityController<XoneFileBrowser> controller = Robolectric.buildActivity(XoneFileBrowser.class, intent).setup();
        browser = controller.get();
        idle();
    }

    @Test
    public void browsesFoldersOpensATextFileAndReturnsThePickedFile() throws Exception {
        start(false);
        assertEquals(List.of("docs", "pics", "a.txt"), names());

        item("docs").performClick();
        idle();
        assertEquals(new File(root, "docs"), browser.getCurrentPath());
        assertEquals(List.of("notes.txt", "readme.txt"), names());

        browser.onBackPressed();
        idle();
        assertEquals(root, browser.getCurrentPath());
        assertEquals(List.of("docs", "pics", "a.txt"), names());

        // "Open" on a text file with no app for it starts the text viewer on that file.
        shadowOf(browser.getApplication()).checkActivities(true);
        longTapMenu("a.txt", OPEN);
        Intent viewer = shadowOf(browser).getNextStartedActivity();
        assertEquals(TextFileViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(root, "a.txt"), viewer.getSerializableExtra("file"));
        TextFileViewerActivity text = Robolectric.buildActivity(TextFileViewerActivity.class, viewer).setup().get();
        TextView textView = text.findViewById(R.id.text_viewer_text_view);
        assertEquals("new a", textView.getText().toString());
        textView.setText("edited a");
        text.findViewById(R.id.text_viewer_save_button).performClick();
        assertEquals("edited a", read(new File(root, "a.txt")));

        // A single tap on a file picks it: the caller gets its file Uri.
        item("a.txt").performClick();
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(Uri.fromFile(new File(root, "a.txt")), shadowOf(browser).getResultIntent().getData());
    }

    @Test
    public void copiesMovesRenamesAndDeletesWithConfirmation() throws Exception {
        start(false);
        View paste = browser.findViewById(R.id.file_browser_paste_button);

        // Copy a.txt into pics, where a.txt exists: nothing is written until the overwrite is confirmed.
        longTapMenu("a.txt", COPY);
        assertEquals(View.VISIBLE, paste.getVisibility());
        paste.performClick();
        assertEquals("File path cannot be the same", ShadowToast.getTextOfLatestToast());
        item("pics").performClick();
        idle();
        paste.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("File already exists", shadowOf(confirm).getMessage().toString());
        assertEquals("old a", read(new File(root, "pics/a.txt")));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("new a", read(new File(root, "pics/a.txt")));
        assertTrue(new File(root, "a.txt").exists());
        assertEquals(View.GONE, paste.getVisibility());
        assertEquals(List.of("a.txt"), names());

        // Move a.txt from pics into docs.
        longTapMenu("a.txt", MOVE);
        browser.onBackPressed();
        idle();
        item("docs").performClick();
        idle();
        paste.performClick();
        idle();
        assertFalse(new File(root, "pics/a.txt").exists());
        assertEquals("new a", read(new File(root, "docs/a.txt")));
        assertTrue(names().contains("a.txt"));

        // Rename notes.txt to minutes.txt.
        longTapMenu("notes.txt", RENAME);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(rename).getView();
        assertEquals("notes.txt", name.getText().toString());
        name.setText("minutes.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("first notes", read(new File(root, "docs/minutes.txt")));
        assertFalse(new File(root, "docs/notes.txt").exists());
        assertTrue(names().contains("minutes.txt"));

        // Delete readme.txt after the confirmation; cancelling keeps it.
        longTapMenu("readme.txt", DELETE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(new File(root, "docs/readme.txt").exists());
        longTapMenu("readme.txt", DELETE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(root, "docs/readme.txt").exists());
        assertFalse(names().contains("readme.txt"));
    }

    private void longTapMenu(String name, int option) {
        item(name).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(option);
        idle();
    }

    private View item(String name) {
        RecyclerView files = laidOut();
        for (int i = 0; i < files.getChildCount(); i++) {
            View child = files.getChildAt(i);
            TextView text = child.findViewById(R.id.file_browser_list_item_text);
            if (name.contentEquals(text.getText()))
                return child;
        }
        throw new AssertionError(name + " not listed in " + names());
    }

    private RecyclerView laidOut() {
        RecyclerView files = browser.findViewById(R.id.file_browser_files_grid_view);
        files.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        files.layout(0, 0, 480, 4000);
        return files;
    }

    private List<String> names() {
        RecyclerView files = laidOut();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < files.getChildCount(); i++)
            result.add(((TextView) files.getChildAt(i).findViewById(R.id.file_browser_list_item_text)).getText().toString());
        return result;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
