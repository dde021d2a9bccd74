package com.pelvera.maps.tools;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.pelvera.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asks the Google Directions web service for a route and returns its shape as points.
 */
public class RouteRetrievalTools {

    private static final String TAG = "RouteRetrievalTools";
    private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";
    private static final int TIMEOUT_CONNECTION = 10000;
    private static final int TIMEOUT_READ = 20000;

    /**
     * The route goes from source to destination through the waypoints between the first and the
     * last of lstWaypoints (those two are source and destination themselves). An accurate route is
     * built from every step's detailed shape, otherwise from the simplified overview. Answers an
     * empty list when the service finds no route, and null when there is no source or the request
     * fails.
     */
    public static List<LatLng> getRoute(String sApiKey, String sLang, String sMode, boolean bAccurateRoute,
                                        List<LatLng> lstWaypoints, LatLng latLngSource, LatLng latLngDestination) {
        if (latLngSource == null || latLngDestination == null) {
            Utils.DebugLog(TAG, "getRoute(): no source or destination");
            return null;
        }

        try {
            final String sUrl = getUrl(sApiKey, sLang, sMode, lstWaypoints, latLngSource, latLngDestination);
            final String sResponse = download(sUrl);

            if (TextUtils.isEmpty(sResponse)) {
                return null;
            }

            return parseRoute(new JSONObject(sResponse), bAccurateRoute);
        } catch (Exception e) {
            Utils.DebugLog(TAG, e);
            return null;
        }
    }

    private static String getUrl(String sApiKey, String sLang, String sMode, List<LatLng> lstWaypoints,
                                 LatLng latLngSource, LatLng latLngDestination) {
        final Uri.Builder builder = Uri.parse(DIRECTIONS_URL).buildUpon();

        builder.appendQueryParameter("origin", toParam(latLngSource));
        builder.appendQueryParameter("destination", toParam(latLngDestination));

        if (lstWaypoints != null && lstWaypoints.size() > 2) {
            final StringBuilder sb = new StringBuilder();

            for (int i = 1; i < lstWaypoints.size() - 1; i++) {
                final LatLng pt = lstWaypoints.get(i);

                if (pt == null) {
                    continue;
                }

                if (sb.length() > 0) {
                    sb.append('|');
                }

                sb.append(toParam(pt));
            }

            if (sb.length() > 0) {
                builder.appendQueryParameter("waypoints", sb.toString());
            }
        }

        builder.appendQueryParameter("mode", TextUtils.isEmpty(sMode) ? "driving" : sMode.toLowerCase(Locale.US));

        if (!TextUtils.isEmpty(sLang)) {
            builder.appendQueryParameter("language", sLang.toLowerCase(Locale.US));
        }

        if (!TextUtils.isEmpty(sApiKey)) {
            builder.appendQueryParameter("key", sApiKey);
        }

        return builder.build().toString();
    }

    private static String toParam(LatLng pt) {
        return String.format(Locale.US, "%.6f,%.6f", pt.latitude, pt.longitude);
    }

    private static String download(String sUrl) throws IOException {
        HttpURLConnection connection = null;
        InputStream input = null;

        try {
            connection = (HttpURLConnection) new URL(sUrl).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_CONNECTION);
            connection.setReadTimeout(TIMEOUT_READ);

            final int nStatus = connection.getResponseCode();
            if (nStatus != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status code: " + nStatus);
            }

            input = connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int nRead;

            while ((nRead = input.read(buffer)) != -1) {
                out.write(buffer, 0, nRead);
            }

            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            Utils.closeSafely(input);

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * "ZERO_RESULTS" and "NOT_FOUND" give an empty list; any other status than "OK" is an error.
     */
    private static List<LatLng> parseRoute(JSONObject response, boolean bAccurateRoute) throws JSONException, IOException {
        final String sStatus = response.optString("status", "");

        if ("ZERO_RESULTS".equals(sStatus) || "NOT_FOUND".equals(sStatus)) {
            return new ArrayList<>();
        }

        if (!"OK".equals(sStatus)) {
            throw new IOException("Directions status " + sStatus + " " + response.optString("error_message", ""));
        }

        final JSONArray routes = response.optJSONArray("routes");
        final List<LatLng> lstPoints = new ArrayList<>();

        if (routes == null || routes.length() == 0) {
            return lstPoints;
        }

        final JSONObject route = routes.getJSONObject(0);

        if (bAccurateRoute) {
            final JSONArray legs = route.optJSONArray("legs");

            for (int i = 0; legs != null && i < legs.length(); i++) {
                final JSONArray steps = legs.getJSONObject(i).optJSONArray("steps");

                for (int j = 0; steps != null && j < steps.length(); j++) {
                    final JSONObject polyline = steps.getJSONObject(j).optJSONObject("polyline");

                    if (polyline == null) {
                        continue;
                    }

                    final List<LatLng> lstStep = PolyUtil.decode(polyline.optString("points", ""));

                    // Each step starts where the previous one ended; the shared point is kept once.
                    if (!lstPoints.isEmpty() && !lstStep.isEmpty() && lstPoints.get(lstPoints.size() - 1).equals(lstStep.get(0))) {
                        lstStep.remove(0);
                    }

                    lstPoints.addAll(lstStep);
                }
            }

            if (!lstPoints.isEmpty()) {
                return lstPoints;
            }
        }

        final JSONObject overview = route.optJSONObject("overview_polyline");

        if (overview != null) {
            lstPoints.addAll(PolyUtil.decode(overview.optString("points", "")));
        }

        return lstPoints;
    }
}
