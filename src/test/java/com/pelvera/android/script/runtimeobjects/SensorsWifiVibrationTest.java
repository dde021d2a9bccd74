package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.content.pm.PermissionInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;

import com.pelvera.android.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import xone.runtime.core.DemoApp;
import xone.scripting.vbscript.XoneVBSVariable;

/**
 * The device script objects (VibrationManager, sensorManager, WifiManager with WifiConfiguration,
 * GpsTools) as scripts create and call them, on Robolectric's vibrator, sensors, Wi-Fi and location.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsWifiVibrationTest extends DemoAppScripts {

    @Test
    public void vibratesThePatternGivenAndCancels() throws Exception {
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        vibrator.setHasVibrator(true);
        assertEquals(Boolean.TRUE, run("var v = createObject('VibrationManager'); v.vibrate([0, 200, 100, 300]).hasVibrator();"));
        assertArrayEquals(new long[] {0, 200, 100, 300}, vibrator.getPattern());
        run("createObject('VibrationManager').vibrate();");
        assertArrayEquals(new long[] {0, 1000, 500, 1000, 500, 1000}, vibrator.getPattern());
        run("createObject('VibrationManager').cancel();");
        assertTrue(vibrator.isCancelled());

        expect(IllegalArgumentException.class, "Vibrate", "createObject('VibrationManager').vibrate([100], 2);");
        // Without a vibrator nothing is played.
        vibrator.setHasVibrator(false);
        assertEquals(Boolean.FALSE, run("createObject('VibrationManager').vibrate([0, 50]).hasVibrator();"));
        assertArrayEquals(new long[] {0, 1000, 500, 1000, 500, 1000}, vibrator.getPattern());
    }

    @Test
    public void sensorEventsReachTheScriptCallback() throws Exception {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        StringBuffer got = new StringBuffer();

        assertEquals("1|accelerometer", run("var l = sensorManager.getSensorList('accelerometer');\n"
                + "sensorManager.listen({type: 'accelerometer', onSensorChanged: function(e) {\n"
                + "  var v = e.getValues(); got.append(e.getSensor().getType() + ':' + v[0] + ',' + v[1] + ',' + v[2] + ';'); }});\n"
                + "l.length + '|' + l[0].getType();", "got", got));
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1.5f, -2f, 9.75f}).setTimestamp(1).build();
        sensors.sendSensorEventToListeners(event);
        assertEquals("accelerometer:1.5,-2,9.75;", got.toString());
        // A failing callback, with no screen to show it, is not thrown back at the sensor service.
        run("sensorManager.listen({type: 'accelerometer', onSensorChanged: function(e) { throw new Error('bad'); }});");
        sensors.sendSensorEventToListeners(event);

        run("sensorManager.stopListening();");
        assertTrue(sensors.getListeners().isEmpty());

        expect(IllegalArgumentException.class, "Listen", "sensorManager.listen();");
        expect(IllegalArgumentException.class, "Invalid argument of type String", "sensorManager.listen('accelerometer');");
        expect(IllegalArgumentException.class, "Empty sensor type", "sensorManager.listen({onSensorChanged: function() {}});");
        expect(IllegalArgumentException.class, "Empty sensor type", "sensorManager.getSensor();");
    }

    @Test
    public void wifiAdapterIsSwitchedAndScanResultsReachTheScript() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult office = new ScanResult();
        office.SSID = "Office";
        office.BSSID = "02:11:22:33:44:55";
        office.capabilities = "[WPA2-PSK-CCMP]";
        office.level = -48;
        office.frequency = 5180;
        shadowOf(wifi).setScanResults(Collections.singletonList(office));

        assertEquals("false|true", run("var w = createObject('WifiManager'); w.disableWifiAdapter();\n"
                + "var off = w.isWifiAdapterEnabled(); w.enableWifiAdapter(); off + '|' + w.isWifiAdapterEnabled();"));
        XoneVBSVariable enabled = new XoneVBSVariable("e", null, appData);
        DemoApp.run(appData, "vbscript", "Set w = CreateObject(\"WifiManager\")\nw.DisableWifiAdapter\ne = w.IsWifiAdapterEnabled()\n", "e", enabled);
        assertEquals(Boolean.FALSE, enabled.getValue());

        StringBuffer got = new StringBuffer();
        CountDownLatch scanned = new CountDownLatch(1);
        run("createObject('WifiManager').scanAvailableNetworks(function(list) {\n"
                + "  var n = list[0]; got.append(list.length + ':' + [n.ssid, n.bssid, n.capabilities, n.level, n.frequency].join('|'));\n"
                + "  scanned.countDown(); });", "got", got, "scanned", scanned);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanned.await(10, TimeUnit.SECONDS));
        assertEquals("1:Office|02:11:22:33:44:55|[WPA2-PSK-CCMP]|-48|5180", got.toString());

        expect(IllegalArgumentException.class, "ScanAvailableNetworks", "createObject('WifiManager').scanAvailableNetworks();");
    }

    @Test
    public void networksAreAddedListedAndRemoved() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Home\"";
        saved.preSharedKey = "*";
        wifi.addNetwork(saved);
        assertEquals("1|Home||true", String.valueOf(run("var l = createObject('WifiManager').listSavedNetworks();\n"
                + "[l.length, l[0].getSsid(), l[0].getPassword(), l[0].getNetworkId() >= 0].join('|');")));

        // From Android 10 a network is asked for through the connectivity service; the script waits for its answer.
        NetworkRequests connectivity = new NetworkRequests();
        ExecutorService script = Executors.newSingleThreadExecutor();
        try {
            Future<Object> added = script.submit(() -> run("var c = createObject('WifiConfiguration').setSsid('Lab').setPassword('secret99');\n"
                    + "createObject('WifiManager').addNetwork(c).toString();"));
            connectivity.await().onAvailable(null);
            assertEquals("XOneWifiManager", added.get(10, TimeUnit.SECONDS));

            Future<Object> refused = script.submit(() -> run("createObject('WifiManager').addNetwork(createObject('WifiConfiguration').setSsid('Lab'));"));
            connectivity.await().onUnavailable();
            try {
                refused.get(10, TimeUnit.SECONDS);
                throw new AssertionError("no error from a refused network");
            } catch (java.util.concurrent.ExecutionException e) {
                assertTrue(e.getCause().toString(), e.getCause() instanceof IllegalStateException
                        && e.getCause().getMessage().contains("Cannot enable WiFi network"));
            }
        } finally {
            script.shutdownNow();
        }

        assertEquals(Boolean.TRUE, run("createObject('WifiManager').removeNetwork('Home');"));
        expect(NullPointerException.class, "Home not found", "createObject('WifiManager').removeNetwork('Home');");
        expect(IllegalArgumentException.class, "AddNetwork", "createObject('WifiManager').addNetwork();");
        expect(IllegalArgumentException.class, "SetSsid", "createObject('WifiConfiguration').setSsid();");
    }

    /** The callbacks the connectivity service was asked for, each handed out once. */
    private class NetworkRequests {
        private final java.util.Set<ConnectivityManager.NetworkCallback> handed = new java.util.HashSet<>();

        ConnectivityManager.NetworkCallback await() throws InterruptedException {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (int i = 0; i < 200; i++) {
                for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
                    if (handed.add(callback))
                        return callback;
                Thread.sleep(50);
            }
            throw new AssertionError("no network requested");
        }
    }

    @Test
    public void lastKnownLocationAndDistancesReachTheScript() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(12);
        fix.setTime(1700000000000L);
        shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
        String code = "var l = createObject('GpsTools').getLastKnownLocation(); [l.latitude, l.longitude, l.accuracy].join('|');";
        PermissionInfo fine = new PermissionInfo();
        fine.name = Manifest.permission.ACCESS_FINE_LOCATION;
        shadowOf(app.getPackageManager()).addPermissionInfo(fine);
        shadowOf(app).denyPermissions(fine.name);
        assertEquals("0|0|0", run(code));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("40.4168|-3.7038|12", run(code));

        // Madrid to Barcelona is about 505 km, given as four numbers or as two points.
        double dMeters = ((Number) run("createObject('GpsTools').distanceBetweenCoordinates(40.4168, -3.7038, 41.3874, 2.1686);")).doubleValue();
        assertEquals(505000, dMeters, 2000);
        assertEquals(dMeters, ((Number) run("createObject('GpsTools').distanceBetweenCoordinates("
                + "{latitude: 40.4168, longitude: -3.7038}, {latitude: 41.3874, longitude: 2.1686});")).doubleValue(), 0.001);
        assertFalse(((Number) run("createObject('GpsTools').bearingBetweenCoordinates(40.4168, -3.7038, 41.3874, 2.1686);")).doubleValue() < 0);

        expect(IllegalArgumentException.class, "DistanceBetweenCoordinates", "createObject('GpsTools').distanceBetweenCoordinates();");
        expect(IllegalArgumentException.class, "DistanceBetweenCoordinates", "createObject('GpsTools').distanceBetweenCoordinates({latitude: 40.4});");
        expect(IllegalArgumentException.class, "BearingBetweenCoordinates", "createObject('GpsTools').bearingBetweenCoordinates(1, 2);");
    }

    @Test
    public void soundPlaysTheCountGivenThenReportsCompletionOrErrors() throws Exception {
        File sound = new File(app.getExecutionPath(), "files/beep.wav");
        sound.getParentFile().mkdirs();
        Files.write(sound.toPath(), new byte[] {1, 2, 3});
        // FileProvider keeps its roots in a static cache, which would still hold an earlier test's data folder.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Utils.getFileUri(app, sound)), new ShadowMediaPlayer.MediaInfo(400, 0));
        StringBuffer got = new StringBuffer();
        run("createObject('SoundManager').play({file: 'beep.wav', count: 2, onCompleted: function() { got.append('done;'); },\n"
                + "  onError: function(e) { got.append('error;'); }});", "got", got);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("", got.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("done;", got.toString());

        // A file that isn't there goes to the script's onError.
        got.setLength(0);
        run("createObject('SoundManager').play({file: 'none.wav', onError: function(e) { got.append(e.indexOf('Cannot obtain sound file') >= 0); }});", "got", got);
        assertEquals("true", got.toString());
        expect(IllegalArgumentException.class, "Play", "createObject('SoundManager').play();");
    }

    @Test
    public void polygonClosingEdgeAndUprightScreenReachTheScript() throws Exception {
        // The point lies on the edge from the last vertex back to the first; the screen is upright.
        assertEquals("true|false|0", String.valueOf(run("var g = createObject('GpsTools'), square = '0,0 0,1 1,1 1,0';\n"
                + "[g.isLocationOnEdge('0.5,0', square), g.isLocationOnPath('0.5,0', square),\n"
                + " sensorManager.getDisplayOrientation()].join('|');")));
    }
}
