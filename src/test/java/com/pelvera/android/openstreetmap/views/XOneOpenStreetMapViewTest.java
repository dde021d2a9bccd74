package com.pelvera.android.openstreetmap.views;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.XOneAreaPolygon;
import org.osmdroid.views.overlay.XOneMarker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The OpenStreetMap content of an edit view (Mapas.MAPA in t5/mappings.xml, contents Puntos): a
 * marker per object, lines, areas and routes drawn by script, taps reaching the script events.
 * Routes come from a local OSRM / osm2po server; no tiles are fetched (offline-maps).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = xoneApp.class)
public class XOneOpenStreetMapViewTest {
    private xoneApp app;
    private XoneApplication appData;
    private HttpServer server;
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    private volatile String osrmAnswer;
    private ActivityController<EditViewHyper> edit;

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
        if (server != null)
            server.stop(0);
        if (edit != null)
            edit.get().getDispatcher().CancelThread(); // no later test gets this view's actions
        DemoApp.close(appData);
    }

    @Test
    public void collectionObjectsBecomeMarkersAndScriptsDrawLinesAndAreas() throws Exception {
        XOneOpenStreetMapView map = openMap();
        assertEquals(2, overlays(map, XOneMarker.class).size());
        XOneMarker sol = marker(map, "Sol");
        assertEquals(40.416775, sol.getPosition().getLatitude(), 1e-6);
        assertEquals(-3.703790, sol.getPosition().getLongitude(), 1e-6);
        assertEquals(-3.684416, marker(map, "Retiro").getPosition().getLongitude(), 1e-6);

        run("var map = ui.getView().getControl('MAPA');\n"
                + "map.drawLine('walk', '#FF0000', 'dashed', 40.416775, -3.703790, 40.415260, -3.684416);\n"
                + "map.drawArea({id: 'zone', color: '#00FF00', data: ['40.41,-3.70', '40.42,-3.69', {latitude: 40.40, longitude: -3.68}]});\n"
                // Unreadable points still give an (empty) area rather than an error.
                + "map.drawArea({id: 'empty', data: 7});");
        idle();
        assertEquals(2, overlays(map, Polyline.class).get(0).getActualPoints().size());
        List<XOneAreaPolygon> areas = overlays(map, XOneAreaPolygon.class);
        assertEquals(2, areas.size());
        if (areas.get(0).getActualPoints().isEmpty())
            areas.remove(0);
        // The open outline is closed back on its first point.
        assertEquals(4, areas.get(0).getActualPoints().size());
        // Markers stay drawn above the areas.
        List<Overlay> all = map.getOpenStreetMap().getOverlays();
        assertTrue(all.indexOf(sol) > all.indexOf(areas.get(0)));

        run("var map = ui.getView().getControl('MAPA'); map.clearLine('walk'); map.removeArea('zone');");
        assertTrue(overlays(map, Polyline.class).isEmpty());
        assertEquals(1, overlays(map, XOneAreaPolygon.class).size());
    }

    @Test
    public void mapAndMarkerTapsRunTheScriptEvents() throws Exception {
        XOneOpenStreetMapView map = openMap();
        XoneDataObject mapa = (XoneDataObject) ((EditViewHyper) map.getContext()).getDataObject();
        // Without a handler the tap is left to the other overlays.
        assertFalse(map.singleTapConfirmedHelper(new GeoPoint(40.5, -3.6)));

        mapa.bind(false, "MAPA", "onmapclicked", "javascript:appData.setGlobalMacro('##CLICK##', e.latitude + ';' + e.longitude);");
        mapa.bind(false, "MAPA", "onmaplongclicked", "javascript:appData.setGlobalMacro('##LONG##', '' + e.latitude);");
        assertTrue(map.singleTapConfirmedHelper(new GeoPoint(40.5, -3.6)));
        idle();
        assertEquals("40.5;-3.6", appData.GetGlobalMacro("##CLICK##"));
        assertTrue(map.longPressHelper(new GeoPoint(41.25, -3.6)));
        idle();
        assertEquals("41.25", appData.GetGlobalMacro("##LONG##"));

        // A tapped marker runs the selecteditem node of its object.
        assertTrue(map.onMarkerClick(marker(map, "Retiro"), map.getOpenStreetMap()));
        idle();
        assertEquals("Retiro", appData.GetGlobalMacro("##PICKED##"));
    }

    @Test
    public void routesComeFromTheOsrmAndOsm2poServersGivenByScript() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            String body;
            if (uri.startsWith("/route/v1/")) {
                requests.put("osrm", uri);
                body = osrmAnswer;
            } else if (uri.contains("cmd=fv")) {
                body = uri.contains("lat=40.41") ? "11,40.41,-3.7" : "22,40.42,-3.69";
            } else {
                requests.put("osm2po", uri);
                body = "{\"type\":\"FeatureCollection\",\"features\":["
                        + "{\"type\":\"Feature\",\"properties\":{\"length\":0.5},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-3.7,40.41],[-3.695,40.415]]}},"
                        + "{\"type\":\"Feature\",\"properties\":{\"length\":0.75},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[-3.695,40.415],[-3.69,40.42]]}}]}";
            }
            byte[] bytes = body.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        XOneOpenStreetMapView map = openMap();

        // The encoded polyline of (38.5,-120.2) (40.7,-120.95) (43.252,-126.453).
        osrmAnswer = "{\"code\":\"Ok\",\"routes\":[{\"geometry\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\",\"distance\":1500}]}";
        run("ui.getView().getControl('MAPA').drawRoute({route: 'r1', urlType: 'osrm', url: '" + base + "/route/v1', mode: 'walking',"
                + " destinationLatitude: 40.42, destinationLongitude: -3.69, sourceLatitude: 40.41, sourceLongitude: -3.7});");
        assertEquals("/route/v1/walking/-3.690000,40.420000;-3.700000,40.410000?alternatives=false&overview=full&steps=false", requests.get("osrm"));
        List<GeoPoint> points = route(map, "r1").getActualPoints();
        assertEquals(3, points.size());
        assertEquals(43.252, points.get(2).getLatitude(), 1e-5);
        assertEquals(-126.453, points.get(2).getLongitude(), 1e-5);

        // osm2po: nearest vertex of each end, then the GeoJSON route between them.
        run("ui.getView().getControl('MAPA').drawRoute({route: 'r2', urlType: 'osm2po', url: '" + base + "/osm2po',"
                + " destinationLatitude: 40.41, destinationLongitude: -3.7, sourceLatitude: 40.42, sourceLongitude: -3.69});");
        assertTrue(requests.get("osm2po"), requests.get("osm2po").contains("cmd=fr&source=11&target=22"));
        assertEquals(2, overlays(map, Polyline.class).size());
        points = route(map, "r2").getActualPoints();
        assertEquals(4, points.size());
        assertEquals(40.42, points.get(3).getLatitude(), 1e-6);

        // A server without a route makes the script fail.
        osrmAnswer = "{\"code\":\"NoRoute\",\"message\":\"Impossible route\"}";
        try {
            run("ui.getView().getControl('MAPA').drawRoute({route: 'r3', urlType: 'osrm', url: '" + base + "/route/v1',"
                    + " destinationLatitude: 40.42, destinationLongitude: -3.69, sourceLatitude: 40.41, sourceLongitude: -3.7});");
            fail("route drawn without a route");
        } catch (Exception expected) {
            assertTrue(String.valueOf(expected), String.valueOf(expected).contains("Route not found"));
        }
    }

    @Test
    public void scriptMarkersSurviveRefreshesAndHiddenScaleComesBack() throws Exception {
        XOneOpenStreetMapView map = openMap();
        Object kept = run("var map = ui.getView().getControl('MAPA');\n"
                + "map.addMarker({latitude: 40.1, longitude: -3.1, tag: 'p1'});\n"
                + "map.addMarker({latitude: 40.2, longitude: -3.2, tag: 'p2'});");
        for (int i = 0; i < 2; i++)
            refresh(map);
        assertEquals(4, overlays(map, XOneMarker.class).size());
        assertEquals(View.VISIBLE, map.getVisibility());

        // The wrapper addMarker returns removes its own marker, and an id still finds the other.
        DemoApp.run(appData, "javascript", "ui.getView().getControl('MAPA').removeMarker(kept);", "kept", kept);
        assertEquals(Boolean.TRUE, run("ui.getView().getControl('MAPA').removeMarker('p1');"));
        refresh(map);
        assertEquals(2, overlays(map, XOneMarker.class).size());

        run("var map = ui.getView().getControl('MAPA'); map.hideScale(); map.showScale();");
        assertEquals(1, overlays(map, org.osmdroid.views.overlay.ScaleBarOverlay.class).size());
    }

    private void refresh(XOneOpenStreetMapView map) throws Exception {
        run("ui.refresh('MAPA');");
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20))
            idle();
    }

    private XOneOpenStreetMapView openMap() throws Exception {
        Intent intent = new Intent(app, EditViewHyper.class).putExtra("collname", "Mapas").putExtra("ID", "1");
        edit = Robolectric.buildActivity(EditViewHyper.class, intent).setup();
        // show-async is left at its default: the edit view's dispatcher thread builds the map.
        XOneOpenStreetMapView map = null;
        for (long end = System.currentTimeMillis() + 10000; (map == null || !map.isCreated()) && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            map = find(edit.get().getWindow().getDecorView());
        }
        assertNotNull("no map in the edit view", map);
        assertTrue(map.isCreated());
        return map;
    }

    private Object run(String code) throws Exception {
        return DemoApp.run(appData, "javascript", code);
    }

    private static XOneMarker marker(XOneOpenStreetMapView map, String title) {
        for (XOneMarker marker : overlays(map, XOneMarker.class))
            if (title.equals(marker.getTitle()))
                return marker;
        throw new AssertionError("no marker " + title);
    }

    private static Polyline route(XOneOpenStreetMapView map, String id) {
        for (Polyline line : overlays(map, Polyline.class))
            if (id.equals(line.getId()))
                return line;
        throw new AssertionError("no route " + id);
    }

    private static <T> List<T> overlays(XOneOpenStreetMapView map, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Overlay overlay : map.getOpenStreetMap().getOverlays())
            if (type.isInstance(overlay))
                result.add(type.cast(overlay));
        return result;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static XOneOpenStreetMapView find(View root) {
        if (root instanceof XOneOpenStreetMapView)
            return (XOneOpenStreetMapView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                XOneOpenStreetMapView found = find(((ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
