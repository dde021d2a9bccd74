package com.pelvera.maps.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelvera.android.debug.ReplicaDebug;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Location tracking for an app folder that turns it on. With the licence check in force, a
 * license.ini without a licence number stops the start; from just behind the check, fixes and
 * provider changes go through the listener's handler thread into the tracking tables and the
 * replica queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XOneTrackingTest {
    private File db;

    @After
    public void resetTracking() {
        XOneTracking tracking = ReflectionHelpers.getStaticField(XOneTracking.class, "instance");
        if (tracking != null)
            tracking.dispose();
        ReflectionHelpers.setStaticField(XOneTracking.class, "instance", null);
    }

    @Test
    @Config(application = xoneApp.class)
    public void withoutALicenceNumberTheStartThrowsAndNoListenerIsRegistered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        makeApp(app);
        resetTracking(); // the instance xoneApp.onCreate made before the folder existed

        NullPointerException e = assertThrows(NullPointerException.class, () -> ReflectionHelpers.callInstanceMethod(app, "initSingletons"));
        assertEquals("sLicenseNumber == null", e.getMessage());
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void behindTheLicenceCheckAFixIsWrittenAndQueuedUnlessTooInaccurate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        makeApp(context);
        HandlerThread thread = new HandlerThread("XOneTrackingTest", 1);
        thread.start();
        XOneLocationListener listener = new XOneLocationListener(context, new Handler(thread.getLooper()),
                new ArrayList<>(Collections.singletonList(behindCheck(context, 10f))), false);
        try {
            listener.onLocationChanged(fix(8f));
            shadowOf(thread.getLooper()).idle();
            assertEquals("gps|40.4168|-3.7038|8", rows("SELECT PROVIDER, LATITUDE, LONGITUDE, ACCURACY FROM gen_tracking"));
            assertEquals("1|42|gen_tracking", rows("SELECT OPER, MID, TBL FROM master_replica_queue WHERE ROWID LIKE ? AND SQL LIKE ?",
                    "7-42-1-%", "INSERT INTO gen_tracking(%"));

            listener.onLocationChanged(fix(12f)); // over LocationTrackingMinimumAccuracy 10
            listener.onProviderDisabled(LocationManager.GPS_PROVIDER);
            shadowOf(thread.getLooper()).idle();
            assertEquals("1|gps|disabled|2", rows("SELECT (SELECT COUNT(*) FROM gen_tracking), PROVIDER, STATUS,"
                    + " (SELECT COUNT(*) FROM master_replica_queue) FROM gen_tracking_status"));
        } finally {
            listener.dispose();
            thread.quit();
        }
    }

    /** An app folder that turns tracking on, with a license.ini without a licence number. */
    private void makeApp(Context context) throws Exception {
        File folder = new File(context.getApplicationInfo().dataDir, "app_trk");
        new File(folder, "bd").mkdirs();
        Files.write(new File(folder, "app.ini").toPath(), "locationtrackingenabled=1\nlocationtrackinginterval=5000\n"
                .getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "license.ini").toPath(), ("ConnString=bd/gestion.db\nLocationTrackingTableName=gen_tracking\n"
                + "LocationTrackingStatusTableName=gen_tracking_status\n").getBytes(StandardCharsets.UTF_8));
        db = new File(folder, "bd/gestion.db");
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db, null);
        database.execSQL(ReflectionHelpers.<String>getStaticField(ReplicaDebug.class, "QUEUE_TABLE_CREATE"));
        database.close();
    }

    /**
     * The helper as its constructor leaves it after the licence check (which is not run), for an
     * app.ini with LocationTrackingSaveOnLocalDatabase=1 and the given LocationTrackingMinimumAccuracy.
     */
    private UpdateTrackingHelper behindCheck(Context context, float minimumAccuracy) throws Exception {
        sun.misc.Unsafe unsafe = ReflectionHelpers.getStaticField(sun.misc.Unsafe.class, "theUnsafe");
        LicenseInfo licence = (LicenseInfo) unsafe.allocateInstance(LicenseInfo.class);
        Object[] licenceValues = {"sDeviceId", Utils.getDeviceId(context), "sLicenseNumber", "none", "nMid", 42, "nDbId", 7, "nOperIdLength", 100};
        for (int i = 0; i < licenceValues.length; i += 2)
            ReflectionHelpers.setField(licence, (String) licenceValues[i], licenceValues[i + 1]);

        UpdateTrackingHelper helper = (UpdateTrackingHelper) unsafe.allocateInstance(UpdateTrackingHelper.class);
        SQLiteOpenHelper base = new SQLiteOpenHelper(context.getApplicationContext(), db.getAbsolutePath(), null, 1) {
            @Override public void onCreate(SQLiteDatabase database) { }
            @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) { }
        };
        for (Field field : SQLiteOpenHelper.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(helper, field.get(base));
            }
        }
        Object[] values = {"licenseInfo", licence, "sLocationTrackingTableName", "gen_tracking", "sLocationTrackingStatusTableName", "gen_tracking_status",
                "nMinimumAccuracy", minimumAccuracy, "bSaveOnLocalDatabase", true, "bReplicate", true};
        for (int i = 0; i < values.length; i += 2)
            ReflectionHelpers.setField(helper, (String) values[i], values[i + 1]);
        helper.setWriteAheadLoggingEnabled(true);
        SQLiteDatabase database = helper.getWritableDatabase();
        try {
            for (String create : new String[] {"createTrackingTable", "createTrackingStatusTable"})
                ReflectionHelpers.callInstanceMethod(helper, create, ClassParameter.from(SQLiteDatabase.class, database));
        } finally {
            Utils.closeSQLiteDatabaseSafely(database);
        }
        return helper;
    }

    private static Location fix(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.4168);
        location.setLongitude(-3.7038);
        location.setAccuracy(accuracy);
        location.setTime(1718000000000L);
        return location;
    }

    /** The rows of a query, columns joined with '|' and rows with ';'. */
    private String rows(String sql, String... args) {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = database.rawQuery(sql, args)) {
            StringBuilder sb = new StringBuilder();
            while (c.moveToNext())
                for (int i = 0; i < c.getColumnCount(); i++)
                    sb.append(i > 0 ? "|" : sb.length() > 0 ? ";" : "").append(c.getString(i));
            return sb.toString();
        } finally {
            database.close();
        }
    }
}
