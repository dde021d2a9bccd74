package com.pelvera.android.openstreetmap.osmdroidbonuspack;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelvera.android.openstreetmap.other.OpenStreetTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Client of an OSRM v1 route service. The request is
 * <service><mode>/<lon>,<lat>;<lon>,<lat>...?alternatives=false&overview=full&steps=false
 * and the first route of the answer becomes the Road (its geometry is an encoded polyline).
 */
public class OSRMRoadManager extends RoadManager {
    public static final String DEFAULT_SERVICE = "http://router.project-osrm.org/route/v1/";
    public static final String DEFAULT_MODE = "driving";

    private final Context mContext;
    private String mServiceUrl;
    private String mUserAgent;
    private String mMode;

    public OSRMRoadManager(Context context) {
        mContext = context;
        mServiceUrl = DEFAULT_SERVICE;
        mUserAgent = null;
        mMode = DEFAULT_MODE;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The base URL, up to and including "route/v1/". A missing final slash is added.
     */
    public void setService(String sServiceUrl) {
        if (TextUtils.isEmpty(sServiceUrl))
            mServiceUrl = DEFAULT_SERVICE;
        else if (sServiceUrl.endsWith("/"))
            mServiceUrl = sServiceUrl;
        else
            mServiceUrl = sServiceUrl + "/";
    }

    public void setUserAgent(String sUserAgent) {
        mUserAgent = sUserAgent;
    }

    /**
     * The OSRM profile, e.g. "driving". An empty mode means driving.
     */
    public void setMode(String sMode) {
        if (TextUtils.isEmpty(sMode))
            mMode = DEFAULT_MODE;
        else
            mMode = sMode;
    }

    private String getUrl(ArrayList<GeoPoint> waypoints) {
        StringBuilder sb = new StringBuilder(mServiceUrl);
        sb.append(mMode).append('/');
        for (int i = 0; i < waypoints.size(); i++) {
            GeoPoint p = waypoints.get(i);
            if (i > 0)
                sb.append(';');
            sb.append(String.format(Locale.US, "%.6f,%.6f", p.getLongitude(), p.getLatitude()));
        }
        sb.append("?alternatives=false&overview=full&steps=false");
        return sb.toString();
    }

    /**
     * Null when fewer than two points are given or the server answers with a code other than
     * "Ok" or without routes. Network failures throw IOException.
     */
    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) throws IOException, JSONException {
        if (waypoints == null || waypoints.size() < 2)
            return null;

        String sUrl = getUrl(waypoints);
        String sResponse = BonusPackHelper.requestStringFromUrl(sUrl, mUserAgent);
        if (TextUtils.isEmpty(sResponse)) {
            Log.e(BonusPackHelper.LOG_TAG, "OSRMRoadManager.getRoad(): empty response from " + sUrl);
            return null;
        }

        JSONObject jResponse = new JSONObject(sResponse);
        String sCode = jResponse.optString("code", "");
        if (!"Ok".equals(sCode)) {
            Log.e(BonusPackHelper.LOG_TAG, "OSRMRoadManager.getRoad(): server code " + sCode + " " + jResponse.optString("message", ""));
            return null;
        }

        JSONArray jRoutes = jResponse.optJSONArray("routes");
        if (jRoutes == null || jRoutes.length() == 0)
            return null;

        JSONObject jRoute = jRoutes.getJSONObject(0);
        Road road = new Road();
        String sGeometry = jRoute.optString("geometry", "");
        if (!TextUtils.isEmpty(sGeometry))
            road.mRouteHigh = OpenStreetTools.decode(sGeometry);
        if (road.mRouteHigh.isEmpty())
            road.mRouteHigh.addAll(waypoints);
        // OSRM gives metres; Road keeps km.
        road.mLength = jRoute.optDouble("distance", 0.0) / 1000.0;
        road.mBoundingBox = BoundingBox.fromGeoPoints(road.mRouteHigh);
        road.mStatus = Road.STATUS_OK;
        return road;
    }
}
