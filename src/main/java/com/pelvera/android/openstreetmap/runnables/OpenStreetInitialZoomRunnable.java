/*
 * Zooms an osmdroid MapView to initial bounds supplied as an encoded string, wrapped as a Runnable
 * so the zoom can be posted and run later.
 */
package com.pelvera.android.openstreetmap.runnables;

import com.pelvera.android.openstreetmap.other.OpenStreetTools;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

public class OpenStreetInitialZoomRunnable implements Runnable {
    private final MapView openStreetMap;
    private final String sEncodedInitialBounds;
    public OpenStreetInitialZoomRunnable(MapView openStreetMap, String sEncodedInitialBounds) {
        this.openStreetMap = openStreetMap;
        this.sEncodedInitialBounds = sEncodedInitialBounds;
    }

    @Override
    public void run() {
        BoundingBox boundingBox = OpenStreetTools.getBoundingBox(sEncodedInitialBounds);
        // Jumps without animation (false) and with no pixel border (0), limited only by the map's
        // own maximum zoom level; the null speed only matters for animated zooms.
        openStreetMap.zoomToBoundingBox(boundingBox,false,0, openStreetMap.getMaxZoomLevel(),null);
    }
}
