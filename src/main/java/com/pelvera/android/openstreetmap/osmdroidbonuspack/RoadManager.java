package com.pelvera.android.openstreetmap.osmdroidbonuspack;

import org.json.JSONException;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Base of the routing clients. getRoad asks the server for a route through the given points, in
 * order, and answers null when none was found.
 */
public abstract class RoadManager {

    public abstract Road getRoad(ArrayList<GeoPoint> waypoints) throws IOException, JSONException;

    /**
     * A line along the road's full-detail shape, in the given color and stroke width (px).
     */
    public static Polyline buildRoadOverlay(Road road, int nColor, float nWidth) {
        Polyline roadOverlay = new Polyline();
        roadOverlay.getOutlinePaint().setColor(nColor);
        roadOverlay.getOutlinePaint().setStrokeWidth(nWidth);
        if (road != null && road.mRouteHigh != null)
            roadOverlay.setPoints(road.mRouteHigh);
        return roadOverlay;
    }
}
