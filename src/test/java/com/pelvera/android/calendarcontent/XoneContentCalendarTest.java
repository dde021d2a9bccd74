package com.pelvera.android.calendarcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.properties.PropData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The calendar content of an edit view (Agendas.CAL in t5/mappings.xml, contents Citas): the
 * month page shows the collection's objects on their days and paging loads the next month.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class XoneContentCalendarTest {
    private xoneApp app;
    private XoneApplication appData;

    @Before
    public void loadApp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (xoneApp) RuntimeEnvironment.getApplication();
        appData = DemoApp.loadT5();
        app.setBaseResolution(-1, -1); // as LoadMappingsCallable leaves it without resolution-width/height
        assertNotNull(appData.LogonUser("admin", "", "Unknown user {0}"));
        appData.setUserInterface(new XoneGlobalUI());
    }

    @After
    public void close() throws Exception {
        DemoApp.close(appData);
    }

    @Test
    public void monthPageShowsTheEventsAndPagingLoadsTheNextMonth() throws Exception {
        Calendar today = day(0);
        Calendar nextMonth = day(1);
        addEvent("Dentist", today);
        addEvent("Lunch", today);
        addEvent("Review", nextMonth);

        XoneContentCalendar calendar = openCalendar();
        assertEquals(today.get(Calendar.MONTH), calendar.getMonth());
        assertEquals(List.of("Dentist", "Lunch"), subjects(calendar, today));

        calendar.moveNext();
        idle();
        assertEquals(nextMonth.get(Calendar.MONTH), calendar.getMonth());
        assertEquals(List.of("Review"), subjects(calendar, nextMonth));
        assertTrue(subjects(calendar, today).isEmpty());
    }

    /** Opens the agenda's edit view and waits for its calendar control to be built. */
    private XoneContentCalendar openCalendar() throws Exception {
        EditViewHyper activity = Robolectric.buildActivity(EditViewHyper.class,
                new Intent(app, EditViewHyper.class).putExtra("collname", "Agendas").putExtra("ID", "1")).setup().get();
        // The edit view's dispatcher thread builds the control shortly after the frame.
        XoneContentCalendar calendar = null;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            calendar = find(activity.getWindow().getDecorView());
            if (calendar != null && calendar.isCreated())
                break;
        }
        assertTrue("no calendar in the edit view", calendar != null && calendar.isCreated());
        return calendar;
    }

    private void addEvent(String subject, Calendar date) throws Exception {
        XoneDataObject obj = appData.GetCollection("Citas").CreateObject();
        obj.put("ASUNTO", subject);
        obj.put("FECHA", date.clone());
        obj.put("HORAINI", "10:00");
        obj.put("HORAFIN", "11:00");
        assertTrue(obj.Save());
    }

    private static List<String> subjects(XoneContentCalendar calendar, Calendar date) {
        List<String> result = new ArrayList<>();
        List<ListCalendarItemsProperties> items = calendar.getListAdapter().getListItems().get(date);
        if (items != null)
            for (ListCalendarItemsProperties item : items)
                result.add(item.getSubject());
        return result;
    }

    private static Calendar day(int nMonths) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, nMonths);
        if (nMonths != 0)
            c.set(Calendar.DAY_OF_MONTH, 20);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static XoneContentCalendar find(View root) {
        if (root instanceof XoneContentCalendar)
            return (XoneContentCalendar) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                XoneContentCalendar found = find(((ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void loadOnItsOwnThreadChangesTheShownMapOnlyOnTheUiThread() throws Exception {
        Calendar today = day(0);
        addEvent("Dentist", today);
        HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> shown = new HashMap<>();
        XOneCalendarDataAsyncTask task = new XOneCalendarDataAsyncTask(app, new Handler(Looper.getMainLooper()), null,
                appData.GetCollection("Citas"), shown, null, new ArrayList<PropData>(), "FECHA", null, 100, 100);
        task.executeOnExecutor(r -> {
            Thread loader = new Thread(r);
            loader.start();
            try {
                loader.join(10000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });

        assertTrue(shown.isEmpty());
        idle();
        assertEquals(1, shown.get(today).size());
    }

    @Test
    public void monthGridStartsOnTheLocalesFirstWeekday() throws Exception {
        java.util.Locale previous = java.util.Locale.getDefault();
        java.util.Locale.setDefault(new java.util.Locale("es", "ES"));
        try {
            XoneContentCalendar calendar = openCalendar();
            // Within 12 months one month begins on a Sunday: its grid must still start on Monday.
            for (int i = 0; i < 12; i++) {
                assertEquals(Calendar.MONDAY, calendar.getListAdapter().getDateFrom().get(Calendar.DAY_OF_WEEK));
                calendar.moveNext();
                idle();
            }
        } finally {
            java.util.Locale.setDefault(previous);
        }
    }
}
