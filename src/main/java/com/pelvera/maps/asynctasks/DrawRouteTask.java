/*
 * Fetches a route between two points, optionally through waypoints, and draws it on an
 * XoneMapsViewEmbed as a chain of polylines. call runs away from the main thread. It first runs
 * init on the UI thread, which fills a missing start point from the device location, then asks
 * RouteRetrievalTools for the route points using the country of the app locale, and finally posts
 * drawRouteOnMap to the UI thread. The map is held only through a weak reference. Every access
 * goes through getMap, which returns null once the view is collected or its activity is destroyed,
 * so later steps then do nothing.
 */
package com.pelvera.maps.asynctasks;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.threading.XOneTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.maps.tools.GoogleMapTools;
import com.pelvera.maps.tools.RouteRetrievalTools;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DrawRouteTask implements XOneTask<Void> {

    private static final String TAG = "DrawRouteTask";

    /**
     * Weak, so a long route request does not keep the map view and its activity alive.
     */
    private final WeakReference<XoneMapsViewEmbed> weakReferenceMap;
    private final ArrayList<LatLng> lstWaypoints;
    private final LatLng latLngDestination;
    private final String sMode;
    private final int nStrokeColor;
    private final float nStrokeWidth;
    private final boolean bAccurateRoute;
    private final String sRoute;
    private final String sApiKey;

    private LatLng latLngSource; // Si es nulo, se toma de la ubicación actual del mapa
    /**
     * Route points from RouteRetrievalTools; drawRouteOnMap does nothing while this is null.
     */
    private List<LatLng> lstPolylinesLatLng;

    /**
     * The first waypoint becomes the source and the last the destination, so the list needs at
     * least one entry, and with exactly one entry both ends are the same point. The full list,
     * both ends included, is still passed to the route request.
     */
    public DrawRouteTask(XoneMapsViewEmbed vParentMap, ArrayList<LatLng> vlstWaypoints, String vsMode, int vnStrokeColor, float vnStrokeWidth, boolean vbAccurateRoute, String vsRoute) {

        if (vParentMap == null)
            throw new NullPointerException("vParentMap == null");

        if (vlstWaypoints == null)
            throw new NullPointerException("lstWaypoints == null");

        weakReferenceMap = new WeakReference<>(vParentMap);
        lstWaypoints = vlstWaypoints;
        latLngSource = vlstWaypoints.get(0);
        latLngDestination = vlstWaypoints.get(vlstWaypoints.size() - 1);
        sMode = vsMode;
        nStrokeColor = vnStrokeColor;
        nStrokeWidth = vnStrokeWidth;
        bAccurateRoute = vbAccurateRoute;
        sRoute = vsRoute;
        sApiKey = GoogleMapTools.getApiKey(vParentMap.getContext());
    }

    /**
     * Only the destination is required; a null source makes init try the map's current location.
     * The waypoint list starts empty.
     */
    public DrawRouteTask(XoneMapsViewEmbed vParentMap, LatLng vlatLngSource, LatLng vlatLngDestination, String vsMode, int vnStrokeColor, float vnStrokeWidth, boolean vbAccurateRoute, String vsRoute) {

        if (vParentMap == null)
            throw new NullPointerException("vParentMap == null");

        if (vlatLngDestination == null)
            throw new NullPointerException("latLngDestination == null");

        weakReferenceMap = new WeakReference<>(vParentMap);
        lstWaypoints = new ArrayList<>();
        latLngSource = vlatLngSource;
        latLngDestination = vlatLngDestination;
        sMode = vsMode;
        nStrokeColor = vnStrokeColor;
        nStrokeWidth = vnStrokeWidth;
        bAccurateRoute = vbAccurateRoute;
        sRoute = vsRoute;
        sApiKey = GoogleMapTools.getApiKey(vParentMap.getContext());
    }

    @Override
    public Void call() {

        Thread.currentThread().setName(TAG);

        runOnUiThreadAndWait(new RunnableWithException<Void>() {

            @Override
            public void run() {

                init();
            }
        });

        // Without a configuration the task ends before fetching, so no route is drawn.
        Locale locale = getLocale();

        if (locale == null)
            return null;

        // getCountry returns the region code, for example ES for the locale es_ES, and that code
        // is what the route request receives as its language.
        String sLang = locale.getCountry();

        // This route request runs on the task's own thread, not on the UI thread.
        lstPolylinesLatLng = RouteRetrievalTools.getRoute(sApiKey, sLang, sMode, bAccurateRoute, lstWaypoints, latLngSource, latLngDestination);

        postToUiThread(new Runnable() {

            @Override
            public void run() {

                drawRouteOnMap();
            }
        });

        return null;
    }

    /**
     * Fills latLngSource only when none was given. It tries the map's my-location value first. If
     * that is null and neither the GPS nor the network provider is on, it shows a toast and opens
     * the location settings. In every failure case the source stays null, and call still requests
     * the route with it.
     */
    void init() {

        if (latLngSource != null)
            return;

        XoneMapsViewEmbed vParentMap = getMap();

        if (vParentMap == null)
            return;

        GoogleMap googleMap = vParentMap.getGoogleMap();

        if (googleMap == null)
            return;

        Location location = googleMap.getMyLocation();

        if (location == null) {

            Context context = vParentMap.getContext();

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager == null)
                return;

            boolean bGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean bNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!bGPSEnabled && !bNetworkEnabled) {

                Context appContext = getApplicationContext();

                if (appContext != null) {

                    Utils.showToast(appContext, "Por favor active los ajustes de localización en su dispositivo");

                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    // Needed because the intent is started from the application context, which is
                    // not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    appContext.startActivity(intent);
                }
            }

            return;
        }

        latLngSource = new LatLng(location.getLatitude(), location.getLongitude());
    }

    private Locale getLocale() {

        Configuration configuration = getConfiguration();

        if (configuration == null)
            return null;

        // From API 24 the configuration holds a list of locales and the first entry is the
        // preferred one; older versions have a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return configuration.getLocales().get(0);
        else
            return configuration.locale;
    }

    /**
     * Runs on the UI thread. An empty result shows a toast saying no route was found instead of
     * drawing anything.
     */
    void drawRouteOnMap() {

        if (lstPolylinesLatLng == null)
            return;

        XoneMapsViewEmbed vParentMap = getMap();

        if (vParentMap == null)
            return;

        if (lstPolylinesLatLng.size() <= 0) {

            Context context = getContext();

            if (context != null)
                Utils.showToast(context, "No se pudo encontrar una ruta hacia el destino");

            return;
        }

        // Draws one two-point polyline for each pair of consecutive points, so N points give N-1
        // segments, each stored under the route name sRoute. For example, 4 points give the
        // segments 0-1, 1-2 and 2-3.
        for (int i = 0; i < lstPolylinesLatLng.size() - 1; i++) {

            LatLng pt1 = lstPolylinesLatLng.get(i);
            LatLng pt2 = lstPolylinesLatLng.get(i + 1);

            PolylineOptions options = new PolylineOptions();
            options.add(pt1, pt2);
            options.width(5);
            options.color(nStrokeColor);
            // This replaces the width of 5 set just above, so nStrokeWidth decides the final line
            // width.
            options.width(nStrokeWidth);
            options.geodesic(true);
            GoogleMap googleMap = vParentMap.getGoogleMap();

            if (googleMap != null)
                vParentMap.addPointToRoute(sRoute, googleMap.addPolyline(options));
        }
    }

    private Configuration getConfiguration() {

        Resources resources = getResources();

        if (resources == null)
            return null;

        return resources.getConfiguration();
    }

    private Resources getResources() {

        Context context = getApplicationContext();

        if (context == null)
            return null;

        return context.getResources();
    }

    private Context getContext() {

        XoneMapsViewEmbed vParentMap = getMap();

        if (vParentMap == null)
            return null;

        return vParentMap.getContext();
    }

    private Context getApplicationContext() {

        Context context = getContext();

        if (context == null)
            return null;

        return context.getApplicationContext();
    }

    /**
     * Returns null when the view has been collected or its context is an IXoneActivity that
     * reports itself destroyed; the other helpers rely on this check.
     */
    private XoneMapsViewEmbed getMap() {

        XoneMapsViewEmbed vParentMap = weakReferenceMap.get();

        if (vParentMap == null)
            return null;

        Context context = vParentMap.getContext();

        if (context instanceof IXoneActivity) {

            if (((IXoneActivity)context).isDestroyedCompat())
                return null;
        }

        return vParentMap;
    }
}
