package com.pelvera.android.openstreetmap.geojson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of a FeatureCollection: its "properties" and "geometry" objects. A missing
 * "properties" reads as all defaults and a missing "geometry" as an empty point list.
 */
public class GeoJsonFeature {
    private final String sType;
    private final GeoJsonProperties oProperties;
    private final GeoJsonGeometry oGeometry;

    public GeoJsonFeature(JSONObject oFeature) throws JSONException {
        sType = xone.utils.JsonUtils.SafeGetString(oFeature, "type", "");
        oProperties = new GeoJsonProperties(oFeature.optJSONObject("properties"));

        JSONObject oGeom = oFeature.optJSONObject("geometry");
        if (oGeom == null)
            oGeom = new JSONObject();
        oGeometry = new GeoJsonGeometry(oGeom);
    }

    public String getType() {
        return sType;
    }

    public GeoJsonProperties getProperties() {
        return oProperties;
    }

    public GeoJsonGeometry getGeometry() {
        return oGeometry;
    }
}
