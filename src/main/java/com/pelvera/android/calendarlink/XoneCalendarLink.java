/*
 * Adds events to the device calendar and deletes them, all through static helpers. addCalendarItem
 * chooses a route by API level and permission state. It can insert directly through
 * CalendarContract into the calendar picked by getCalendarId, send an ACTION_EDIT intent that
 * opens a calendar editor prefilled from the Bundle, or use the legacy calendar content URIs,
 * which insert one copy of the event into every calendar found. Event fields arrive in a Bundle
 * keyed by the same strings used as column names. deleteCalendarItem turns every key of its Bundle
 * into an equality condition on the events table, and cursors are closed in finally blocks through
 * closeCursorSafely.
 */
package com.pelvera.android.calendarlink;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Set;
import java.util.TimeZone;

public class XoneCalendarLink {
    /**
     * Legacy calendar provider URIs: the calendars URI is used only by the oldest branch of
     * addCalendarItem, and the events URI also by deleteCalendarItem below API 14.
     */
    public static final Uri URI_CALENDAR = Uri.parse("content://calendar/calendars");
    public static final Uri URI_EVENTS = Uri.parse("content://calendar/events");
    /**
     * Each of these strings is both the Bundle key a caller sets and the event column it is
     * written to, so renaming one changes both sides.
     */
    public final static String CALENDAR_ALLDAY    = "allDay";
    public final static String CALENDAR_DESCRIPTION = "description";
    public final static String CALENDAR_TITLE     = "title";
    public final static String CALENDAR_HAS_ALARM = "hasAlarm";
    public final static String CALENDAR_DATE_START= "dtstart";
    public final static String CALENDAR_DATE_END  = "dtend";
    public final static String CALENDAR_EVENTLOCATION    = "eventLocation";
    public final static String CALENDAR_TIMEZONE  = "calendar_timezone";

    public final static String EVENT_CALENDAR_ID  = "calendar_id";
    public final static String EVENT_CALENDAR_TIMEZONE    = "eventTimezone";

    /**
     * Column positions in the projection built by getCalendarId: index 4 is IS_PRIMARY or VISIBLE,
     * index 0 the calendar ID. The legacy branch also reads column 0 of its unprojected query as
     * the ID.
     */
    private final static int GET_CALENDAR_ID_PROJECTION_VISIBLE = 4;
    private final static int GET_CALENDAR_ID_PROJECTION_ID_INDEX = 0;

    /**
     * The content URI route returns the new event's ID, and the intent route returns a fixed 1.
     * The legacy route returns the ID of the last successful insert, or -1 if none succeeded. On
     * API 14 and up without both calendar permissions it falls through to the intent route.
     */
    public static long addCalendarItem(Context context, Bundle aNewItem) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && areCalendarPermissionsGranted(context)) {
            // Use content URIs.
            return addCalendarItemWithContentUri(context, aNewItem);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Use an intent.
            return addCalendarItemWithIntent(context, aNewItem);
        } else {
            // Use the legacy URIs.
            long nItemID = -1;

            Cursor oCursor = null;

            try {
                oCursor = context.getContentResolver().query(URI_CALENDAR,
                        null, null, null, null );

                // An empty or missing cursor skips all inserts, leaving the result at -1.
                if (oCursor != null && oCursor.moveToFirst()) {
                    // Length of ids & timezones arrays
                    int length = oCursor.getCount();
                    // ids & timezones
                    int[] ids = new int[length];
                    String[] timezones = new String[length];

                    // IDs and timezones are copied out first, so the cursor is read in one forward
                    // pass before any insert runs.
                    for( int i = 0; i < length; i++ ) {
                        ids[i] = oCursor.getInt(GET_CALENDAR_ID_PROJECTION_ID_INDEX);

                        timezones[i] = oCursor.getString(oCursor.getColumnIndex(CALENDAR_TIMEZONE));

                        oCursor.moveToNext();
                    }

                    // One event per calendar: with three calendars, three rows are inserted and
                    // the ID of the last insert that gave a URI is returned.
                    for( int i = 0; i < length; i++ ) {
                        ContentValues cal = new ContentValues();

                        cal.put( EVENT_CALENDAR_ID, ids[i] );
                        cal.put( EVENT_CALENDAR_TIMEZONE, timezones[i] );
                        cal.put( CALENDAR_TITLE, aNewItem.getString(CALENDAR_TITLE) );
                        cal.put( CALENDAR_DESCRIPTION, aNewItem.getString(CALENDAR_DESCRIPTION) );
                        cal.put( CALENDAR_EVENTLOCATION, aNewItem.getString(CALENDAR_EVENTLOCATION) );
                        cal.put( CALENDAR_DATE_START, aNewItem.getLong(CALENDAR_DATE_START) );
                        cal.put( CALENDAR_DATE_END, aNewItem.getLong(CALENDAR_DATE_END) );
                        // The all-day and alarm flags default to 0 when the Bundle lacks them; the
                        // other fields get no defaults here.
                        cal.put( CALENDAR_ALLDAY, aNewItem.getInt (CALENDAR_ALLDAY, 0) );
                        cal.put( CALENDAR_HAS_ALARM, aNewItem.getInt (CALENDAR_HAS_ALARM, 0) );
                        cal.put( "eventStatus", 1 );
                        cal.put( "visibility", 3 );
                        cal.put( "transparency", 0 );

                        Uri uri = context.getContentResolver().insert(URI_EVENTS, cal);

                        if (uri != null) {
                            // Get the ID from the inserted calendar item URI.
                                String sItemID = uri.getLastPathSegment();

                                // Checks whether it exists.
                                if (!TextUtils.isEmpty(sItemID)) {
                                    // The inserted row's URI ends in its numeric ID, e.g.
                                    // ".../events/42" gives 42.
                                    nItemID = Long.parseLong(sItemID);
                                }
                        }
                    }
                }
            } finally {
                // Runs even when the query or an insert throws, so the cursor is closed on every
                // path.
                closeCursorSafely(oCursor);
            }

            return nItemID;
        }
    }

    /**
     * Deletes the events matching every key/value pair in aParams. Returns true when the delete
     * call returns without throwing, whatever number of rows it removed; any exception is printed
     * and yields false.
     */
    public static boolean deleteCalendarItem(Context context, Bundle aParams) {
        boolean bResult = false;

        try {
            Uri uriDelete = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? CalendarContract.Events.CONTENT_URI : URI_EVENTS;

            Set<String> oKeys = aParams.keySet();

            StringBuilder oBuilder = new StringBuilder();

            ArrayList<String> oParameters = new ArrayList<String>();

            // The selection and the argument list are built in the same loop, so the nth "?" pairs
            // with the nth value; keys title and dtstart give "title=? and dtstart=?".
            for (String sKey : oKeys) {
                if( oBuilder.length() > 0 ) {
                    oBuilder.append(" and ");
                }

                oBuilder.append(sKey);
                oBuilder.append("=?");

                // Values are passed as strings, so a null value becomes the text "null".
                oParameters.add(String.valueOf(aParams.get(sKey)));
            }

            context.getContentResolver().delete(uriDelete, oBuilder.toString(), oParameters.toArray(new String[]{}));

            bResult = true;

        } catch( Exception e ) {
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * Returns the ID of the first calendar whose index-4 column (IS_PRIMARY, or VISIBLE below API 17) is
     * "1". Otherwise it returns the last row's ID, or 1 when there are no rows. Throws when the
     * query gives no cursor.
     */
    private static long getCalendarId(Context context) {
        final Cursor calendarCursor = context.getApplicationContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.OWNER_ACCOUNT,
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? CalendarContract.Calendars.IS_PRIMARY : CalendarContract.Calendars.VISIBLE}, null, null, null);
        if (calendarCursor == null) {
            throw new NullPointerException("Cannot obtain calendar ID");
        }
        try {
            if (calendarCursor.moveToFirst()) {
                long result;


                do {
                    result = calendarCursor.getLong(GET_CALENDAR_ID_PROJECTION_ID_INDEX);

                    if( calendarCursor.getString(GET_CALENDAR_ID_PROJECTION_VISIBLE).equals("1") ) {
                        return result;
                    }

                } while (calendarCursor.moveToNext());

                return result;
            }

            return 1;
        } finally {
            closeCursorSafely(calendarCursor);
        }
    }

    /**
     * Returns 1 in every case, because the editor gives back no event ID. The intent is started
     * only for an Activity or Application context; any other context starts nothing yet still gets
     * 1.
     */
    @TargetApi(8)
    private static long addCalendarItemWithIntent(Context context, Bundle aNewItem) {
        Intent oIntent = new Intent(Intent.ACTION_EDIT);

        oIntent.setType("vnd.android.cursor.item/event");

        oIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, aNewItem.getLong("dtstart"));
        // The all-day extra is always false on this route; the Bundle's allDay value is not read.
        oIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
        oIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, aNewItem.getLong("dtend"));

        oIntent.putExtra(CalendarContract.Events.TITLE, aNewItem.getString("title"));
        oIntent.putExtra(CalendarContract.Events.DESCRIPTION, aNewItem.getString("description"));

        if (context instanceof Activity) {
            context.startActivity(oIntent);
        } else if (context instanceof Application) {
            // Starting an activity from a non-Activity context needs a new task.
            oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(oIntent);
        }

        return 1;
    }

    /**
     * Inserts into the calendar chosen by getCalendarId with the device's default timezone and
     * all-day off, and returns the new row's ID. A null insert URI or an empty last segment throws
     * NullPointerException rather than returning a sentinel. Location and alarm fields are not
     * copied on this route.
     */
    @TargetApi(15)
    private static long addCalendarItemWithContentUri(Context context, Bundle aNewItem) {
        Context oContext = context.getApplicationContext();

        // Throws when the calendar query yields no cursor; see getCalendarId.
        long calId = getCalendarId(oContext);

        ContentValues values = new ContentValues();

        values.put(CalendarContract.Events.CALENDAR_ID, calId);

        values.put(CalendarContract.Events.DTSTART, aNewItem.getLong("dtstart"));
        values.put(CalendarContract.Events.DTEND,   aNewItem.getLong("dtend"));

        values.put(CalendarContract.Events.TITLE, aNewItem.getString("title"));
        values.put(CalendarContract.Events.DESCRIPTION, aNewItem.getString("description"));
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.ALL_DAY, false);

        Uri eventsUri = CalendarContract.Events.CONTENT_URI;
        final Uri uri = oContext.getContentResolver().insert(eventsUri, values);

        if (uri == null) {
            throw new NullPointerException("Cannot obtain newly added calendar item URI");
        }
        final String sItemID = uri.getLastPathSegment();

        if (TextUtils.isEmpty(sItemID)) {
            throw new NullPointerException("Cannot obtain newly added calendar item ID");
        }
        return Long.parseLong(sItemID);
    }

    /**
     * True when both READ_CALENDAR and WRITE_CALENDAR pass isPermissionGranted, with the second
     * checked only if the first passes. Below API 23 it returns true at once, as permissions there
     * are granted at install.
     */
    private static boolean areCalendarPermissionsGranted(Context context) {
        final Context appContext = context.getApplicationContext();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (!isPermissionGranted(appContext, Manifest.permission.READ_CALENDAR)) {
            return false;
        }
        return isPermissionGranted(appContext, Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * Reports a permission unknown to the package manager as granted, and otherwise asks
     * ContextCompat.checkSelfPermission. For CHANGE_NETWORK_STATE, a denied result still counts as
     * granted when the release string is exactly "6.0".
     */
    @SuppressWarnings("deprecation")
    private static boolean isPermissionGranted(Context context, String permission) {
        final Context appContext = context.getApplicationContext();
        final PackageManager pm = appContext.getPackageManager();
        try {
            pm.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (permission.equals(Manifest.permission.CHANGE_NETWORK_STATE)) {
            return Build.VERSION.RELEASE.equals("6.0");
        }
        return false;
    }

    /**
     * Ignores null, and prints rather than rethrows a failure on close, so a finally block calling
     * it does not replace an earlier exception.
     */
    private static void closeCursorSafely(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
