package org.osmdroid.views.overlay;

import org.osmdroid.views.MapView;

/**
 * The markers the app puts on an OpenStreetMap view: the ones made from a collection's objects
 * and the ones added by script. Being their own type lets the map view tell them from osmdroid's
 * other markers, and the script wrapper and the POI list hold them by the id set with setId.
 */
public class XOneMarker extends Marker {

    public XOneMarker(MapView mapView) {
        super(mapView);
    }
}
