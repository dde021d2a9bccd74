package com.pelvera.maps.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import xone.runtime.core.DemoApp;

/**
 * Location tracking as the framework starts it: every app folder (app_*) whose app.ini enables
 * tracking gets the fixes from the GPS and network providers written to the tracking table named
 * in its license.ini, and queued for replication.
 */
@RunWith(RobolectricTestRunner.class)
public class XOneTrackingTest {
    private Context context;
    private File db;
    private XOneTracking tracking;

    @Before
    public void createApps() throws Exception {
        context = RuntimeEnvironment.getApplication();
        File dataDir = new File(context.getApplicationInfo().dataDir);
        File app = new File(dataDir, "app_demo");
        db = new File(DemoApp.copy(app), "bd/gestion.db");
        write(new File(app, "app.ini"), "LocationTrackingEnabled=1\nLocationTrackingInterval=5000\n"
                + "LocationTrackingSaveOnLocalDatabase=1\nLocationTrackingMinimumAccuracy=50\n");
        write(new File(app, "license.ini"), "License=ABCDEFGHIJKLMNOPQR004207\nLocationTrackingTableName=gen_tracking\n"
                + "LocationTrackingStatusTableName=gen_tracking_status\n");

        // The framework starts the singleton once per process; each test is a new process here.
        Field instance = XOneTracking.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        tracking = XOneTracking.getInstance(context);
        tracking.start();
    }

    @After
    public void stop() {
        tracking.dispose();
    }

    @Test
    public void fixesAreStoredAndQueuedForReplication() throws Exception {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        int queued = count("master_replica_queue", null);

        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.416775, -3.703790, 12f, 0));
        // Less accurate than the 50 m the app asks for: dropped.
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40.5, -3.5, 80f, 10));
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40.415260, -3.684416, 30f, 20));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("gen_tracking", 2);

        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = sql.rawQuery("SELECT PROVIDER, LATITUDE, LONGITUDE, ACCURACY FROM gen_tracking ORDER BY ID", null)) {
            assertTrue(c.moveToNext());
            assertEquals("gps", c.getString(0));
            assertEquals(40.416775, c.getDouble(1), 1e-6);
            assertEquals(12.0, c.getDouble(3), 1e-6);
            assertTrue(c.moveToNext());
            assertEquals("network", c.getString(0));
            assertEquals(-3.684416, c.getDouble(2), 1e-6);
        }
        assertEquals(queued + 2, count("master_replica_queue", "TBL = 'gen_tracking' AND MID = 42 AND ROWID LIKE '7-42-1-%'"));
        assertEquals(1, count("master_replica_queue", "SQL LIKE 'INSERT INTO gen_tracking(ROWID,PROVIDER,%''gps'',12.0,0.0,40.416775,-3.70379,%'"));

        // A provider switched off is written to the status table.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("gen_tracking_status", 1);
        assertEquals(1, count("gen_tracking_status", "PROVIDER = 'gps' AND STATUS = 'disabled'"));

        tracking.dispose();
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    private static Location fix(String provider, double lat, double lon, float accuracy, int seconds) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() + seconds * 1000L);
        location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime() + seconds * 1000L));
        return location;
    }

    /** The rows are written on the tracking thread. */
    private void waitFor(String table, int rows) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (count(table, null) < rows && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(rows, count(table, null));
    }

    private int count(String table, String where) {
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = sql.rawQuery("SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where), null)) {
            c.moveToFirst();
            return c.getInt(0);
        } catch (android.database.sqlite.SQLiteException noTableYet) {
            return 0;
        }
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
