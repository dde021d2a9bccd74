package com.pelvera.android.calendarview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.jaltemex.db.DriverManager;
import com.pelvera.android.controls.curl.CurlViewAnimator;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.MainCalendarViewActivity;
import com.pelvera.android.framework.xoneApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * The calendar activity over the "Citas" collection of the example app (t5/mappings.xml): its
 * objects become events of the month and day grids, paging reloads the month, a tapped day lists
 * its events and a tapped event opens the edit view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class XoneCalendarViewTest {
    private xoneApp app;
    private XoneApplication appData;
    private Calendar today;
    private Calendar nextMonth;
    private String dentistId;

    @Before
    public void loadApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        app.initAllApp();
        app.setAppName("demo");
        File exec = new File(app.getExecutionPath());
        new File(exec, "bd").mkdirs();
        for (String name : new String[]{"license.ini", "app.ini", "bd/gestion.db"})
            Files.copy(new File("examples/demo", name).toPath(), new File(exec, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (InputStream in = getClass().getResourceAsStream("/t5/mappings.xml")) {
            Files.copy(in, new File(exec, "mappings.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(exec, "bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try (InputStream in = getClass().getResourceAsStream("/t5/tables.sql")) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\n"))
                if (!sql.trim().isEmpty())
                    db.execSQL(sql);
        }
        db.close();
        appData = (XoneApplication) app.appData();
        appData.setDatemask("ymd");
        try (InputStream in = new FileInputStream(new File(exec, "license.ini"))) {
            assertEquals(0, appData.InitMasterData(in));
        }
        try (InputStream in = new FileInputStream(new File(exec, "mappings.xml"))) {
            appData.LoadConfigFile(exec.getAbsolutePath(), null, in, false, 1);
        }
        appData.setObjectPrefix("gen");
        assertTrue(appData.Initialize("sqlite:" + new File(exec, appData.getDataBasePath()).getAbsolutePath()));
        assertNotNull(appData.LogonUser("admin", "", "Unknown user {0}"));

        today = day(Calendar.getInstance());
        nextMonth = day(Calendar.getInstance());
        nextMonth.add(Calendar.MONTH, 1);
        nextMonth.set(Calendar.DAY_OF_MONTH, 20);
        dentistId = addEvent("Dentist", "Clinic", today, "09:00", "10:00");
        addEvent("Lunch", "", today, "13:00", "14:00");
        addEvent("Review", "Office", nextMonth, "11:00", "12:00");
    }

    @After
    public void close() throws Exception {
        appData.TerminateApp();
        DriverManager.disposeConnection(new File(app.getExecutionPath(), "bd/gestion.db"));
    }

    @Test
    public void monthGridShowsTheEventsAndPagingReloadsTheMonth() throws Exception {
        XoneCalendarView calendar = startCalendar();
        assertEquals(XoneCalendarView.CALENDAR_MONTH_VIEW, calendar.getViewMode());
        XoneCalendarGridAdapter grid = currentGrid(calendar);
        assertEquals(list("Dentist", "Lunch"), subjects(grid, today));
        assertNull(grid.getListItems().get(nextMonth));
        // The cell of today is bound to today's date and shows as the selected one.
        XoneCalendarCellView cell = cellOf(grid, today);
        assertEquals(today, cell.getTag());

        calendar.findViewById(R.id.calendarnext).performClick();
        settle();
        grid = currentGrid(calendar);
        assertEquals(list("Review"), subjects(grid, nextMonth));
        assertNull(grid.getListItems().get(today));
        assertEquals(nextMonth.get(Calendar.MONTH), ((Calendar) calendarVariable("DATECALENDAR")).get(Calendar.MONTH));

        calendar.findViewById(R.id.calendarprev).performClick();
        settle();
        assertEquals(list("Dentist", "Lunch"), subjects(currentGrid(calendar), today));
    }

    @Test
    public void tappedDayListsItsEventsAndATappedEventOpensTheEditView() throws Exception {
        MainCalendarViewActivity activity = startActivity();
        XoneCalendarView calendar = activity.findViewById(R.id.main_list);
        GridView gridView = grid(currentPage(calendar));
        XoneCalendarCellView cell = cellOf((XoneCalendarGridAdapter) gridView.getAdapter(), today);
        gridView.performItemClick(cell, 0, 0);
        settle();

        assertEquals(XoneCalendarView.CALENDAR_DAYSEVENTS_VIEW, calendar.getViewMode());
        DayEventsListView events = calendar.findViewById(R.id.calendardayeventview);
        assertEquals(2, events.getListAdapter().getCount());
        View row = events.getListAdapter().getView(0, null, events);
        assertEquals("Dentist", ((TextView) row.findViewById(R.id.dayeventsubject)).getText().toString());
        assertEquals("Clinic", ((TextView) row.findViewById(R.id.dayeventplace)).getText().toString());
        assertEquals("09:00", ((TextView) row.findViewById(R.id.dayeventtimefrom)).getText().toString());

        events.performItemClick(row, 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.pelvera.android.framework.EditView", edit.getComponent().getClassName());
        assertEquals("Citas", edit.getStringExtra("collname"));
        assertEquals(dentistId, edit.getStringExtra("ID"));
    }

    @Test
    public void dayGridPlacesEventsByHourAndOpensTheTappedOne() throws Exception {
        MainCalendarViewActivity activity = startActivity();
        XoneCalendarView calendar = activity.findViewById(R.id.main_list);
        calendar.findViewById(R.id.calendarsel1).performClick();
        settle();
        assertEquals(XoneCalendarView.CALENDAR_DAY_VIEW, calendar.getViewMode());

        GridView dayGrid = grid(currentPage(calendar));
        assertTrue(dayGrid instanceof XoneCalendarGridView);
        XoneCalendarGridAdapter grid = (XoneCalendarGridAdapter) dayGrid.getAdapter();
        assertEquals(1, grid.getCount());
        assertEquals(list("Dentist", "Lunch"), subjects(grid, today));

        // One pixel a minute: the 09:00-10:00 event spans y 540..600, 13:00-14:00 spans 780..840.
        XoneCalendarCellView cell = (XoneCalendarCellView) grid.getView(0, null, dayGrid);
        cell.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY));
        cell.layout(0, 0, 400, 1440);
        cell.draw(new Canvas(Bitmap.createBitmap(400, 1440, Bitmap.Config.ARGB_8888)));

        touch(cell, 800);
        assertEquals(1, cell.getSelectedEvent());
        assertEquals(13, cell.getSelectedHour());
        touch(cell, 570);
        assertEquals(0, cell.getSelectedEvent());
        dayGrid.performItemClick(cell, 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(dentistId, edit.getStringExtra("ID"));

        // A tap on a free hour asks for a new object.
        touch(cell, 1200);
        assertEquals(-1, cell.getSelectedEvent());
        dayGrid.performItemClick(cell, 0, 0);
        edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(edit.getBooleanExtra("newobject", false));
        assertFalse(edit.hasExtra("ID"));
    }

    private String addEvent(String subject, String place, Calendar date, String from, String to) throws Exception {
        XoneDataObject obj = appData.GetCollection("Citas").CreateObject();
        obj.put("ASUNTO", subject);
        obj.put("LUGAR", place);
        obj.put("FECHA", date.clone());
        obj.put("HORAINI", from);
        obj.put("HORAFIN", to);
        assertTrue(obj.Save());
        com.pelvera.db.commons.ResultSet rs = appData.GetConnection().CreateRecordset("SELECT MAX(ID) AS N FROM gen_citas");
        try {
            assertTrue(rs.next());
            return String.valueOf(rs.getInt("N"));
        } finally {
            rs.close();
        }
    }

    private MainCalendarViewActivity startActivity() throws Exception {
        Intent intent = new Intent(app, MainCalendarViewActivity.class).putExtra("collname", "Citas");
        ActivityController<MainCalendarViewActivity> controller = Robolectric.buildActivity(MainCalendarViewActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    private XoneCalendarView startCalendar() throws Exception {
        return startActivity().findViewById(R.id.main_list);
    }

    /** Waits for the calendar's loading threads, then runs what they posted to the UI. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread t : Thread.getAllStackTraces().keySet())
                if ("XoneCalendarDataThread".equals(t.getName()))
                    t.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object calendarVariable(String name) throws Exception {
        XoneDataCollection citas = appData.GetCollection("Citas");
        return citas.getVariables(name);
    }

    private static View currentPage(XoneCalendarView calendar) {
        return ((CurlViewAnimator) calendar.findViewById(R.id.calendarviewport)).getCurrentView();
    }

    private static XoneCalendarGridAdapter currentGrid(XoneCalendarView calendar) {
        return (XoneCalendarGridAdapter) grid(currentPage(calendar)).getAdapter();
    }

    /** The page's grid of days (the header row is a grid too). */
    private static GridView grid(View root) {
        if (root instanceof GridView && ((GridView) root).getAdapter() instanceof XoneCalendarGridAdapter)
            return (GridView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                GridView found = grid(((ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static XoneCalendarCellView cellOf(XoneCalendarGridAdapter grid, Calendar date) {
        for (int i = 0; i < grid.getCount(); i++) {
            XoneCalendarCellView cell = (XoneCalendarCellView) grid.getView(i, null, null);
            if (date.equals(cell.getDate()))
                return cell;
        }
        throw new AssertionError("no cell for " + date.getTime());
    }

    private static List<String> subjects(XoneCalendarGridAdapter grid, Calendar date) {
        List<ListCalendarItemsProperties> items = grid.getListItems().get(date);
        List<String> result = new ArrayList<>();
        if (items != null)
            for (ListCalendarItemsProperties item : items)
                result.add(item.getSubject());
        return result;
    }

    private static void touch(View cell, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 80, y, 0);
        ((ViewGroup) cell).onInterceptTouchEvent(down);
        down.recycle();
    }

    private static Calendar day(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static List<String> list(String... values) {
        return java.util.Arrays.asList(values);
    }
}
