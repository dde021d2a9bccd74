/*
 * Reads a geometry's "type" and its "coordinates" array of [longitude, latitude] pairs into
 * osmdroid GeoPoints, keeping the input order. A missing array gives an empty list.
 */
package com.pelvera.android.openstreetmap.geojson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class GeoJsonGeometry {
    private final ArrayList<GeoPoint> lstCoordinates;
    private final String sType;

    public GeoJsonGeometry(JSONObject oGeom) throws JSONException {
        sType = xone.utils.JsonUtils.SafeGetString(oGeom, "type", "");
        lstCoordinates = new ArrayList<>();

        JSONArray oCoordinates = xone.utils.JsonUtils.SafeGetJsonArray(oGeom, "coordinates", null);
        if (oCoordinates == null)
            return;

        int iCoordinateCount = oCoordinates.length();
        for (int i = 0; i < iCoordinateCount; i++) {
            // GeoJSON stores positions as [longitude, latitude]
            JSONArray oLatlng = oCoordinates.getJSONArray(i);
            // For example, [2.17, 41.38] becomes latitude 41.38 and longitude 2.17. Any elements
            // after the first two are ignored, and a pair with fewer than two numbers throws
            // JSONException.
            double dLat = oLatlng.getDouble(1);
            double dLng = oLatlng.getDouble(0);

            GeoPoint oPoint = new GeoPoint(dLat,dLng);
            lstCoordinates.add(oPoint);
        }
    }

    public String getType() {
        return sType;
    }

    /**
     * Returns the internal list, which GeoJson.toRoad appends to the route.
     */
    public ArrayList<GeoPoint> getCoordinates() {
        return  lstCoordinates;
    }
}
