package com.jaltemex.db.impl.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IGpsService;
import com.pelvera.maps.services.XoneGPSServiceV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import xone.runtime.core.DemoApp;

/**
 * The GPS connection answers every query with the positions the app's GPS service holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CGSGPSConnectionTest.GpsApp.class)
public class CGSGPSConnectionTest {
    /** The framework application without its start-up (which needs Google Play services). */
    public static class GpsApp extends xoneApp {
        static IGpsService gps;

        @Override
        public void onCreate() {
        }

        @Override
        public IGpsService getGpsInstance() {
            return gps;
        }
    }

    @Test
    public void readsPositionsFromTheGpsService() throws Exception {
        // The service is built but not started: its start needs Google Play services.
        XoneGPSServiceV2 service = Robolectric.buildService(XoneGPSServiceV2.class).get();
        String node = "<connection name=\"gps\" connstring=\"provider=xone remote provider;progid=CGSSocketCE.ConnectCE;timeout=5\"/>";
        XoneConnectionData conn = DemoApp.connect(RuntimeEnvironment.getApplication().getFilesDir(), null, node);

        // No fix yet: one row with status 0.
        GpsApp.gps = service;
        ResultSet rs = conn.CreateRecordset("SELECT * FROM gps");
        assertTrue(rs.next());
        assertEquals("0", rs.getString("STATUS"));
        assertFalse(rs.next());

        Location fix = new Location("gps");
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(5f);
        fix.setTime(1705312800000L);
        service.addLocationToList(fix);
        rs = conn.CreateRecordset("SELECT * FROM gps");
        assertTrue(rs.next());
        assertEquals("1", rs.getString("STATUS"));
        assertEquals(40.4168, Double.parseDouble(rs.getString("LATITUD")), 1e-9);
        assertEquals(-3.7038, Double.parseDouble(rs.getString("LONGITUD")), 1e-9);
        assertEquals("gps", rs.getString("FUENTE"));
        assertFalse(rs.next());

        // Without a GPS service there is no row.
        GpsApp.gps = null;
        assertFalse(conn.CreateRecordset("SELECT * FROM gps").next());
        conn.Terminate();
    }
}
