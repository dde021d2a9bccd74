/*
 * Parses a GeoJSON-style object into its "type" string and a list of features, then can flatten
 * those features into a single Road. The constructor wraps each entry of the "features" array in a
 * GeoJsonFeature. toRoad walks that list in order, adds each feature's geometry points to the
 * route and sums each feature's length property. It then sets the bounding box and a status of 0.
 */
package com.pelvera.android.openstreetmap.geojson;

import com.pelvera.android.openstreetmap.osmdroidbonuspack.Road;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

public class GeoJson {
    private final ArrayList<GeoJsonFeature> lstFeatures;
    private final String sType;

    public GeoJson(JSONObject oJson) throws JSONException {
        sType = xone.utils.JsonUtils.SafeGetString(oJson, "type");
        lstFeatures = new ArrayList<>();

        JSONArray oFeatureArray = xone.utils.JsonUtils.SafeGetJsonArray(oJson,"features",null);
        // A missing "features" array leaves an empty feature list instead of failing, so toRoad
        // then yields a route with no points.
        if (oFeatureArray == null)
            return;

        int iFeatureCount =  oFeatureArray.length();
        for (int i = 0; i < iFeatureCount; i++) {
          // org.json throws JSONException here if an entry is not an object, which aborts the
          // whole parse.
          JSONObject oFeature =  oFeatureArray.getJSONObject(i);
          GeoJsonFeature oJsonFeature = new GeoJsonFeature(oFeature);
          lstFeatures.add(oJsonFeature);
        }
    }

    public String getType() {
        return sType;
    }

    public List<GeoJsonFeature> getFeatures() {
        // Returns the internal list itself, so changes made by a caller are seen by toRoad.
        return  lstFeatures;
    }

    public Road toRoad() {
        Road result = new Road();

        List<GeoJsonFeature> lstFeatures = getFeatures();
        for (GeoJsonFeature oFeature : lstFeatures) {
            GeoJsonProperties oProperties = oFeature.getProperties();
            GeoJsonGeometry oGeom = oFeature.getGeometry();
            ArrayList<GeoPoint> lstPoints = oGeom.getCoordinates();
            // Points are appended in feature order, so features of 3 and 2 points give a 5-point
            // route in the order of the source array.
            result.mRouteHigh.addAll(lstPoints);
            result.mLength+=oProperties.getLength();
        }

        // Runs only after every feature's points are added, so the box covers the whole route.
        result.mBoundingBox = BoundingBox.fromGeoPoints(result.mRouteHigh);
        result.mStatus = 0;

        return result;
    }

}
