/*
 * Holds one feature's property values, read once from a JSON object and then exposed read-only
 * through getters. A null object gives zero and empty-string values for every field. Each absent
 * key falls back to those same defaults through the JsonUtils safe getters. In the shown code only
 * the length value is used, by GeoJson.toRoad.
 */
package com.pelvera.android.openstreetmap.geojson;

import org.json.JSONObject;

public class GeoJsonProperties {
    private final int id;
    private final int pos;
    private final String name;
    private final String flags;
    private final String noturns;
    private final double length;
    private final double time;
    private final int source;
    private final int target;
    private final int oneway;
    private final int reverse;
    private final int wrongway;

    public GeoJsonProperties(JSONObject oProperties) {
        // All fields are final, so this branch must assign every one before returning. Its values
        // match the fallbacks used for missing keys below.
        if (oProperties == null) {
            id = 0;
            pos = 0;
            name = "";
            flags = "";
            noturns = "";
            length = 0.0;
            time = 0.0;
            source = 0;
            target = 0;
            oneway = 0;
            reverse = 0;
            wrongway = 0;
            return;
        }

        id = xone.utils.JsonUtils.SafeGetInt(oProperties, "id", 0);
        pos = xone.utils.JsonUtils.SafeGetInt(oProperties, "pos", 0);
        name = xone.utils.JsonUtils.SafeGetString(oProperties, "name", "");
        flags = xone.utils.JsonUtils.SafeGetString(oProperties, "flags", "");
        noturns = xone.utils.JsonUtils.SafeGetString(oProperties, "noturns", "");
        // GeoJson.toRoad sums this across features, so lengths 120.5 and 80 give a route length of
        // 200.5. A missing key adds 0.
        length = xone.utils.JsonUtils.SafeGetDouble(oProperties, "length", 0);
        time = xone.utils.JsonUtils.SafeGetDouble(oProperties, "time", 0);
        source = xone.utils.JsonUtils.SafeGetInt(oProperties, "source", 0);
        target = xone.utils.JsonUtils.SafeGetInt(oProperties, "target", 0);
        oneway = xone.utils.JsonUtils.SafeGetInt(oProperties, "oneway", 0);
        reverse = xone.utils.JsonUtils.SafeGetInt(oProperties, "reverse", 0);
        wrongway = xone.utils.JsonUtils.SafeGetInt(oProperties, "wrongway", 0);
    }

    public int getId() {
        return  id;
    }

    public int getPos() {
        return pos;
    }

    public String getName() {
        return name;
    }

    public String getFlags() {
        return  flags;
    }

    public String getNoturns() {
        return noturns;
    }

    public double getLength() {
        return  length;
    }

    public double getTime() {
        return  time;
    }

    public int getSource() {
        return source;
    }

    public int getTarget() {
        return target;
    }

    public int getOneway() {
        return  oneway;
    }

    public int getReverse() {
        return  reverse;
    }

    public int getWrongway() {
        return  wrongway;
    }
}
