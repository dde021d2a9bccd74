package com.pelvera.android.calendarview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The calendar activity over "Citas" of the example app with t5/mappings.xml: its objects are
 * events of the month and day grids, paging reloads the month, a tapped day lists its events and
 * a tapped event opens the edit view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class XoneCalendarViewTest {
    private xoneApp app;
    private XoneApplication appData;
    private final Calendar today = day(0);
    private final Calendar nextMonth = day(1);
    private String dentistId;

    @Before
    public void loadApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        appData = DemoApp.loadT5();
        assertNotNull(appData.LogonUser("admin", "", "Unknown user {0}"));

        dentistId = addEvent("Dentist", "Clinic", today, "09:00", "10:00");
        addEvent("Lunch", "", today, "13:00", "14:00");
        addEvent("Review", "Office", nextMonth, "11:00", "12:00");
    }

    @After
    public void close() throws Exception {
        DemoApp.close(appData);
    }

    @Test
    public void monthGridShowsTheEventsAndPagingReloadsTheMonth() throws Exception {
        XoneCalendarView calendar = start().findViewById(R.id.main_list);
        assertEquals(XoneCalendarView.CALENDAR_MONTH_VIEW, calendar.getViewMode());
        XoneCalendarGridAdapter grid = grid(calendar);
        assertEquals(List.of("Dentist", "Lunch"), subjects(grid, today));
        assertNull(grid.getListItems().get(nextMonth));
        assertEquals(today, cellOf(grid, today).getTag());

        calendar.findViewById(R.id.calendarnext).performClick();
        settle();
        grid = grid(calendar);
        assertEquals(List.of("Review"), subjects(grid, nextMonth));
        assertNull(grid.getListItems().get(today));
        Calendar shown = (Calendar) appData.GetCollection("Citas").getVariables("DATECALENDAR");
        assertEquals(nextMonth.get(Calendar.MONTH), shown.get(Calendar.MONTH));

        calendar.findViewById(R.id.calendarprev).performClick();
        settle();
        assertEquals(List.of("Dentist", "Lunch"), subjects(grid(calendar), today));
    }

    @Test
    public void tappedDayListsItsEventsAndATappedEventOpensTheEditView() throws Exception {
        MainCalendarViewActivity activity = start();
        XoneCalendarView calendar = activity.findViewById(R.id.main_list);
        GridView days = gridView(currentPage(calendar));
        days.performItemClick(cellOf((XoneCalendarGridAdapter) days.getAdapter(), today), 0, 0);
        settle();

        assertEquals(XoneCalendarView.CALENDAR_DAYSEVENTS_VIEW, calendar.getViewMode());
        DayEventsListView events = calendar.findViewById(R.id.calendardayeventview);
        assertEquals(2, events.getListAdapter().getCount());
        View row = events.getListAdapter().getView(0, null, events);
        assertEquals("Dentist", text(row, R.id.dayeventsubject));
        assertEquals("Clinic", text(row, R.id.dayeventplace));
        assertEquals("09:00", text(row, R.id.dayeventtimefrom));

        events.performItemClick(row, 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.pelvera.android.framework.EditView", edit.getComponent().getClassName());
        assertEquals("Citas", edit.getStringExtra("collname"));
        assertEquals(dentistId, edit.getStringExtra("ID"));
    }

    @Test
    public void dayGridPlacesEventsByHourAndOpensTheTappedOne() throws Exception {
        MainCalendarViewActivity activity = start();
        XoneCalendarView calendar = activity.findViewById(R.id.main_list);
        calendar.findViewById(R.id.calendarsel1).performClick();
        settle();
        assertEquals(XoneCalendarView.CALENDAR_DAY_VIEW, calendar.getViewMode());
        GridView dayGrid = gridView(currentPage(calendar));
        assertTrue(dayGrid instanceof XoneCalendarGridView);
        XoneCalendarGridAdapter grid = (XoneCalendarGridAdapter) dayGrid.getAdapter();
        assertEquals(1, grid.getCount());
        assertEquals(List.of("Dentist", "Lunch"), subjects(grid, today));

        // One pixel a minute: 09:00-10:00 spans y 540..600, 13:00-14:00 spans 780..840.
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
        assertEquals(dentistId, shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("ID"));

        // A tap on a free hour asks for a new object.
        touch(cell, 1200);
        assertEquals(-1, cell.getSelectedEvent());
        dayGrid.performItemClick(cell, 0, 0);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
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
        return String.valueOf(obj.getId());
    }

    private MainCalendarViewActivity start() throws Exception {
        Intent intent = new Intent(app, MainCalendarViewActivity.class).putExtra("collname", "Citas");
        MainCalendarViewActivity activity = Robolectric.buildActivity(MainCalendarViewActivity.class, intent).setup().get();
        settle();
        return activity;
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

    private static View currentPage(XoneCalendarView calendar) {
        return ((CurlViewAnimator) calendar.findViewById(R.id.calendarviewport)).getCurrentView();
    }

    private static XoneCalendarGridAdapter grid(XoneCalendarView calendar) {
        return (XoneCalendarGridAdapter) gridView(currentPage(calendar)).getAdapter();
    }

    /** The page's grid of days (the header row is a grid too). */
    private static GridView gridView(View root) {
        if (root instanceof GridView && ((GridView) root).getAdapter() instanceof XoneCalendarGridAdapter)
            return (GridView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            GridView found = gridView(((ViewGroup) root).getChildAt(i));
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
        List<String> result = new ArrayList<>();
        for (ListCalendarItemsProperties item : grid.getListItems().getOrDefault(date, List.of()))
            result.add(item.getSubject());
        return result;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void touch(ViewGroup cell, float y) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 80, y, 0);
        cell.onInterceptTouchEvent(down);
        down.recycle();
    }

    /** Today, or the 20th of a later month, at midnight. */
    private static Calendar day(int months) {
        Calendar c = Calendar.getInstance();
        if (months > 0) {
            c.add(Calendar.MONTH, months);
            c.set(Calendar.DAY_OF_MONTH, 20);
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
