package org.osmdroid.views.overlay;

import org.osmdroid.util.GeoPoint;

import java.util.List;

/**
 * An area drawn by script. The map view looks for this type to stack markers above every area,
 * so other polygons don't count.
 */
public class XOneAreaPolygon extends Polygon {

    public XOneAreaPolygon() {
        super();
    }

    /**
     * Appends the points, in order, after the ones already in the outline.
     */
    public void addPoints(List<GeoPoint> lstPoints) {
        if (lstPoints == null)
            return;

        for (GeoPoint pt : lstPoints)
            addPoint(pt);
    }
}
