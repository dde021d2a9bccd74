package com.pelvera.android.calendarlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.runtimeobjects.DemoAppScripts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * ui.addCalendarItem() from a script: with the calendar permissions the event goes into the
 * calendar provider's primary calendar; without them the calendar app's edit screen is opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class XoneCalendarLinkTest extends DemoAppScripts {
    private static final String ADD = "ui.addCalendarItem('Visit', 'Yearly check', 'Clinic', new Date(2025, 2, 10, 9, 0), new Date(2025, 2, 10, 10, 30));";

    /** Device calendar provider: two calendars, the second one primary; records inserts. */
    public static class CalendarProvider extends ContentProvider {
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            c.addRow(new Object[]{3L, "me", "Work", "me", "0"});
            c.addRow(new Object[]{7L, "me", "Personal", "me", "1"});
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return ContentUris.withAppendedId(uri, 42);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUpCalendar() throws Exception {
        appData.setUserInterface(new XoneGlobalUI());
        CalendarProvider.inserted.clear();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // The device knows the calendar permissions (one it does not know counts as granted).
        for (String name : new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            shadowOf(app.getPackageManager()).addPermissionInfo(info);
        }
    }

    @Test
    public void withCalendarPermissionsTheEventGoesIntoThePrimaryCalendar() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        assertEquals(42L, ((Number) run(ADD)).longValue());

        assertEquals(1, CalendarProvider.inserted.size());
        ContentValues event = CalendarProvider.inserted.get(0);
        assertEquals(7L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        assertEquals("Visit", event.getAsString(CalendarContract.Events.TITLE));
        assertEquals("Yearly check", event.getAsString(CalendarContract.Events.DESCRIPTION));
        long start = event.getAsLong(CalendarContract.Events.DTSTART);
        assertEquals(90 * 60 * 1000L, event.getAsLong(CalendarContract.Events.DTEND) - start);
        assertEquals(new GregorianCalendar(2025, 2, 10, 9, 0).getTimeInMillis(), start);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutPermissionsTheCalendarEditScreenOpens() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        assertEquals(1L, ((Number) run(ADD)).longValue());

        assertTrue(CalendarProvider.inserted.isEmpty());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("vnd.android.cursor.item/event", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Visit", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(90 * 60 * 1000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        // A missing end date is refused before anything is opened.
        try {
            run("ui.addCalendarItem('Visit', '', '', new Date(), null);");
            throw new AssertionError("no error");
        } catch (Exception expected) {
            assertTrue(String.valueOf(expected), String.valueOf(expected).contains("AddCalendarItem"));
        }
    }
}
