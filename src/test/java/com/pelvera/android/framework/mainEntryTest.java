package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.views.MainListCollItem;
import com.pelvera.android.framework.views.MainListViewCustom;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneDateTime;
import com.pelvera.android.framework.views.XOneEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import xone.runtime.core.DemoApp;

/**
 * The program as Android starts it: xoneApp, mainEntry with the launcher intent and the example app
 * (examples/demo) in its app_demo folder; every activity it starts is built in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class mainEntryTest {
    private Application app;
    private File appDir;
    private final List<Activity> stack = new ArrayList<>();

    @Before
    public void installDemo() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A device always has an ANDROID_ID; Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // As the start runs it: a debug build, whose scripts run interpreted.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        appDir = new File(app.getFilesDir().getParentFile(), "app_demo");
        DemoApp.copy(appDir);
    }

    @After
    public void stopViews() {
        DemoApp.stopViewDispatchers();
    }

    @Test
    public void loadsTheDemoAppLogsOnAndShowsItsEntryPoint() throws Exception {
        launch();
        EditViewHyper entry = until(() -> top() instanceof EditViewHyper ? (EditViewHyper) top() : null);
        assertEquals("Clientes", entry.getIntent().getStringExtra("collname"));
        assertTrue(entry.getIntent().getBooleanExtra("newobject", false));
        assertEquals("Administrator", xoneApp.getAppData().getUser().get("NOMBRE"));
        // The entry point edits a new customer: its fields start empty.
        assertEquals("", until(() -> edit(entry, "NOMBRE")).getText().toString());
    }

    @Test
    public void refreshWhileControlsAreQueuedBuildsEachOnce() throws Exception {
        launch();
        EditViewHyper entry = until(() -> top() instanceof EditViewHyper ? (EditViewHyper) top() : null);
        // The view dispatcher posts its controls while the main looper waits; a refresh (as a script's
        // or an ext-formula's) builds them first, then the posted builds run.
        Thread.sleep(300);
        entry.Refresh(null);
        shadowOf(Looper.getMainLooper()).idle();
        for (String sProp : new String[]{"NOMBRE", "TELEFONO", "SALDO", "TOTAL"})
            assertEquals(sProp + ": label and field once", 2, ((ViewGroup) entry.getWindow().getDecorView().findViewWithTag(sProp)).getChildCount());
    }

    @Test
    public void listShowsTheRowsAndOpensTheTappedObject() throws Exception {
        MainListCollectionActivity list = openList();
        MainListViewCustom lv = find(list.getWindow().getDecorView(), MainListViewCustom.class);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++)
            if (lv.getChildAt(i) instanceof MainListCollItem) {
                ViewGroup row = (ViewGroup) lv.getChildAt(i);
                rows.add(row.getTag() + ":" + text(row, "NOMBRE") + "/" + text(row, "TELEFONO") + "/" + text(row, "SALDO"));
            }
        assertEquals("[1:First customer/555 0101/120.5, 2:Second customer/555 0102/0.0]", rows.toString());

        EditViewHyper edit = openRow(list, 1);
        assertEquals("2", edit.getIntent().getStringExtra("ID"));
        assertEquals("Second customer", until(() -> edit(edit, "NOMBRE")).getText().toString());
    }

    @Test
    public void editViewShowsItsControlsAndItsSaveButtonNodeSavesTheChange() throws Exception {
        EditViewHyper edit = openRow(openList(), 0);
        View decor = edit.getWindow().getDecorView();
        EditText phone = until(() -> edit(edit, "TELEFONO"));
        assertEquals("555 0101", phone.getText().toString());
        assertTrue(decor.findViewWithTag("NOMBRE") instanceof XOneEditText);
        assertTrue(decor.findViewWithTag("ALTA") instanceof XOneDateTime);
        // SALDO's disableedit formula (##FLD_SALDO## > 100) holds for 120.5: a touch gives it no focus.
        EditText saldo = until(() -> edit(edit, "SALDO"));
        assertEquals("120.50", saldo.getText().toString());
        assertFalse(saldo.isFocusableInTouchMode());
        assertTrue(until(() -> edit(edit, "NOMBRE")).isFocusableInTouchMode());

        // The button once built (it listens for clicks).
        XOneButton save = until(() -> decor.findViewWithTag("MAP_GUARDAR") instanceof XOneButton
                && decor.findViewWithTag("MAP_GUARDAR").hasOnClickListeners() ? (XOneButton) decor.findViewWithTag("MAP_GUARDAR") : null);
        assertTrue(phone.requestFocus());
        phone.setText("555 0199");
        save.performClick();
        until(() -> "555 0199".equals(phoneInDb(1)) ? Boolean.TRUE : null);
        assertEquals("555 0102", phoneInDb(2));
        // The node's JavaScript then reports the saved balance.
        assertEquals("First customer saved, balance 120.50 (over 100: locked)", until(ShadowToast::getTextOfLatestToast));
    }

    @Test
    public void editViewShowsItsExtFormulaField() throws Exception {
        EditViewHyper edit = openRow(openList(), 1);
        // TOTAL's ext-formula sums SALDO over all customers; the value is no change to save.
        until(() -> edit(edit, "TOTAL") != null && "120.50".equals(edit(edit, "TOTAL").getText().toString()) ? Boolean.TRUE : null);
        assertFalse(edit.getDataObject().getDirty());
    }

    @Test
    public void malformedMappingsStopTheLoadWithTheirMessage() throws Exception {
        Files.write(new File(appDir, "mappings.xml").toPath(),
                "<xone><app name=\"demo\"><collprops></xone>".getBytes(StandardCharsets.UTF_8));
        launch();
        AlertDialog dialog = until(() -> top() instanceof LoadAppActivity && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() ? ShadowAlertDialog.getLatestAlertDialog() : null);
        assertEquals(app.getString(R.string.errorloadingmappings), shadowOf(dialog).getTitle().toString());
        // The parser's message: where the XML breaks.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("expected: /collprops read: xone"));
        // Nothing past the load: mainEntry and LoadAppActivity only.
        assertEquals(2, stack.size());
    }

    @Test
    public void filterDrawerFiltersTheList() throws Exception {
        MainListCollectionActivity list = openList(screensApp(), 2 | 16);
        ((EditText) list.findViewById(R.id.asfiltercontentLayout).findViewWithTag("NOMBRE")).setText("Second");
        list.findViewById(R.id.asfilterbutton).performClick();
        until(() -> names(list).equals("[Second customer]") ? Boolean.TRUE : null);
    }

    @Test
    public void filterCheckBoxFiltersOnlyWhenTicked() throws Exception {
        MainListCollectionActivity list = openList(screensApp(), 2 | 16);
        // Only Second customer's IDEMPRESA is 1; the unticked box (IDEMPRESA = 1) leaves both rows.
        assertEquals("[First customer, Second customer]", names(list));
        CompoundButton box = (CompoundButton) list.findViewById(R.id.asfiltercontentLayout).findViewWithTag("IDEMPRESA");
        box.setChecked(true);
        list.findViewById(R.id.asfilterbutton).performClick();
        until(() -> names(list).equals("[Second customer]") ? Boolean.TRUE : null);
        box.setChecked(false);
        list.findViewById(R.id.asfilterbutton).performClick();
        until(() -> names(list).equals("[First customer, Second customer]") ? Boolean.TRUE : null);
    }

    @Test
    public void sortButtonsReorderTheRows() throws Exception {
        MainListCollectionActivity list = openList(screensApp(), 2);
        list.findViewById(R.id.mainlistheadersort).performClick();
        View nameRow = until(() -> list.findViewById(R.id.sort_list_view).findViewWithTag("NOMBRE"));
        nameRow.findViewById(R.id.sortitemdesc).performClick();
        until(() -> names(list).equals("[Second customer, First customer]") ? Boolean.TRUE : null);
        nameRow.findViewById(R.id.sortitemasc).performClick();
        until(() -> names(list).equals("[First customer, Second customer]") ? Boolean.TRUE : null);
    }

    @Test
    public void linkedFieldTakesTheRowPickedFromItsList() throws Exception {
        MainListCollectionActivity customers = openList(screensApp(), 2);
        EditViewHyper edit = openRow(customers, 0);
        until(() -> underTag(edit, "MAP_EMPRESA", R.id.editmapcollbutton)).performClick();
        MainListCollectionActivity companies = until(() -> top() instanceof MainListCollectionActivity && top() != customers
                && find(top().getWindow().getDecorView(), MainListCollItem.class) != null ? (MainListCollectionActivity) top() : null);
        assertEquals("Empresas", companies.getCollectionName());
        assertNull(field(edit, "IDEMPRESA"));
        openRow(companies, 0);
        until(() -> top() == edit && Long.valueOf(1).equals(field(edit, "IDEMPRESA"))
                && "Demo company".equals(((TextView) underTag(edit, "MAP_EMPRESA", R.id.editmapcolltext)).getText().toString()) ? Boolean.TRUE : null);
    }

    @Test
    public void pickedDateIsStoredAsADate() throws Exception {
        EditViewHyper edit = openRow(openList(screensApp(), 2), 0);
        until(() -> underTag(edit, "ALTA", R.id.editdatebutton)).performClick();
        DatePickerDialog picker = until(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog ? (DatePickerDialog) ShadowDialog.getLatestDialog() : null);
        picker.updateDate(2024, 5, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> field(edit, "ALTA") instanceof Date
                && "2024-06-20".equals(new SimpleDateFormat("yyyy-MM-dd").format(field(edit, "ALTA"))) ? Boolean.TRUE : null);
    }

    @Test
    public void inlineComboListsTheLinkedRowsAndSetsTheChosenOne() throws Exception {
        EditViewHyper edit = openRow(openList(screensApp(), 2), 0);
        Spinner combo = until(() -> {
            View v = edit.getWindow().getDecorView().findViewWithTag("MAP_COMBO");
            Spinner sp = v == null ? null : find(v, Spinner.class);
            return sp != null && sp.getCount() > 1 ? sp : null;
        });
        // The user's tap opens the drop-down (tapped again if a layout pass of the still-building view closed it);
        // its rows show the companies and tapping one picks it.
        ListView rows = until(() -> {
            ListPopupWindow popup = (ListPopupWindow) ReflectionHelpers.getField(combo, "mPopup");
            if (!popup.isShowing())
                combo.performClick();
            ListView lv = popup.getListView();
            return lv != null && lv.getChildCount() > 1 ? lv : null;
        });
        assertEquals("Other company", ((TextView) rows.getChildAt(1).findViewById(R.id.edittext)).getText().toString());
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
        until(() -> Long.valueOf(2).equals(field(edit, "IDEMPRESA")) && combo.getSelectedView() != null
                && "Other company".equals(((TextView) combo.getSelectedView().findViewById(R.id.edittext)).getText().toString()) ? Boolean.TRUE : null);
    }

    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, mainEntry.class.getName());
        stack.add(Robolectric.buildActivity(mainEntry.class, launcher).setup().get());
    }

    private MainListCollectionActivity openList() throws Exception {
        return openList(null, 2);
    }

    /** The demo app, its mappings replaced if given, with Clientes listed under the mask (16: the filter drawer). */
    private MainListCollectionActivity openList(String sMappings, int nMask) throws Exception {
        if (sMappings != null)
            Files.write(new File(appDir, "mappings.xml").toPath(), sMappings.getBytes(StandardCharsets.UTF_8));
        launch();
        until(() -> top() instanceof EditViewHyper ? top() : null);
        // The main menu's item click: Clientes as a list (mode 0) whose rows open for editing (mask 2).
        ((mainEntry) stack.get(0)).doAppWizardItemClick("Clientes", 0, nMask);
        return until(() -> top() instanceof MainListCollectionActivity
                && find(top().getWindow().getDecorView(), MainListCollItem.class) != null ? (MainListCollectionActivity) top() : null);
    }

    private EditViewHyper openRow(MainListCollectionActivity list, int nRow) throws Exception {
        MainListViewCustom lv = find(list.getWindow().getDecorView(), MainListViewCustom.class);
        int nPos = lv.getHeaderViewsCount() + nRow;
        lv.performItemClick(lv.getChildAt(nPos - lv.getFirstVisiblePosition()), nPos, lv.getItemIdAtPosition(nPos));
        return until(() -> top() instanceof EditViewHyper ? (EditViewHyper) top() : null);
    }

    /** Runs the main looper (10 s at most) until the condition gives a value: builds each activity started, returns results. */
    @SuppressWarnings("unchecked")
    private <T> T until(Supplier<T> condition) throws Exception {
        long lEnd = System.currentTimeMillis() + 10000;
        while (true) {
            // The clock moves on with real time, so delayed messages and frames (layout) run too.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Activity top = top();
            if (top != null && top.isFinishing()) {
                stack.remove(top);
                if (top() != null)
                    shadowOf(top()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                stack.add(Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get());
                continue;
            }
            T value = condition.get();
            if (value != null)
                return value;
            assertTrue("timed out waiting", System.currentTimeMillis() < lEnd);
            Thread.sleep(20);
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private static EditText edit(Activity a, String sProp) {
        View v = a.getWindow().getDecorView().findViewWithTag(sProp);
        return v == null ? null : find(v, EditText.class);
    }

    private static String text(ViewGroup row, String sProp) {
        return ((TextView) row.findViewWithTag(sProp)).getText().toString();
    }

    /**
     * The demo's mappings with a filter drawer on Clientes (NOMBRE and IDEMPRESA's check box) and a linked
     * company (IDEMPRESA, a new column, 1 for Second customer; a second company added), shown as a field
     * picked from a list (MAP_EMPRESA) and as an inline combo (MAP_COMBO).
     */
    private String screensApp() throws Exception {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(appDir, "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("ALTER TABLE gen_clientes ADD COLUMN IDEMPRESA INTEGER");
            db.execSQL("UPDATE gen_clientes SET IDEMPRESA = 1 WHERE ID = 2");
            db.execSQL("INSERT INTO gen_empresas (ID, NOMBRE) VALUES (2, 'Other company')");
        }
        String sLinked = " linkedto=\"IDEMPRESA\" linkedfield=\"NOMBRE\" visible=\"1\" group=\"1\"";
        return new String(Files.readAllBytes(new File(appDir, "mappings.xml").toPath()), StandardCharsets.UTF_8)
                .replace("<prop name=\"MAP_GUARDAR\"", "<prop name=\"IDEMPRESA\" type=\"NC\" visible=\"0\" mapcol=\"Empresas\" mapfld=\"ID\"/>"
                        + "<prop name=\"MAP_EMPRESA\" type=\"T\"" + sLinked + "/><prop name=\"MAP_COMBO\" type=\"T\"" + sLinked
                        + " showinline=\"true\" viewmode=\"spinner\"/><prop name=\"MAP_GUARDAR\"")
                .replace("</ext-formula>", "</ext-formula><asfilter><field name=\"NOMBRE\" fldname=\"NOMBRE\"/>"
                        + "<field name=\"IDEMPRESA\" fldname=\"IDEMPRESA\" oper=\"##FLD## = 1\"/></asfilter>");
    }

    private static Object field(EditViewHyper edit, String sProp) {
        try {
            return edit.getDataObject().get(sProp);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static View underTag(Activity a, String sTag, int nId) {
        View v = a.getWindow().getDecorView().findViewWithTag(sTag);
        return v == null ? null : v.findViewById(nId);
    }

    /** The NOMBRE of each row the list shows. */
    private static String names(MainListCollectionActivity list) {
        MainListViewCustom lv = find(list.getWindow().getDecorView(), MainListViewCustom.class);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++)
            if (lv.getChildAt(i) instanceof MainListCollItem)
                names.add(text((ViewGroup) lv.getChildAt(i), "NOMBRE"));
        return names.toString();
    }

    private String phoneInDb(int nId) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(appDir, "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT TELEFONO FROM gen_clientes WHERE ID = ?", new String[]{String.valueOf(nId)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v))
            return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null)
                    return t;
            }
        return null;
    }
}
