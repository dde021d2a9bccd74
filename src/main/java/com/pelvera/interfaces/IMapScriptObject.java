/*
 * Map operations exposed to scripts, each marked ScriptAllowed: map type, scale, minimap, compass
 * and points-of-interest menu toggles, user location, markers, zoom, lines, routes, areas,
 * polylines, distance meter and rotation. Most take Object varargs, so the compiler checks neither
 * argument count nor types. A few declare checked exceptions (the user location queries, getZoom
 * and drawRoute), which callers must handle.
 */
package com.pelvera.interfaces;

import com.pelvera.annotations.ScriptAllowed;

import java.io.IOException;

import org.json.JSONException;

public interface IMapScriptObject {
	@ScriptAllowed
	void setMapType(Object... extraParams);

	@ScriptAllowed
	void showScale();

	@ScriptAllowed
	void hideScale();

	@ScriptAllowed
	void showMinimap();

	@ScriptAllowed
	void hideMinimap();

	@ScriptAllowed
	void showCompass();

	@ScriptAllowed
	void hideCompass();

	@ScriptAllowed
	void showPoisMenu();

	@ScriptAllowed
	void hidePoisMenu();

	@ScriptAllowed
	void togglePoisMenu();

	@ScriptAllowed
	void restrictMapToBounds(Object... extraParams);

	@ScriptAllowed
	void enableUserLocation();

	@ScriptAllowed
	void disableUserLocation();

	@ScriptAllowed
	boolean isUserLocationEnabled() throws Exception;

	@ScriptAllowed
	void setFollowUserLocation(Object... extraParams);

	/**
	 * Returns a plain Object, so callers must cast or inspect the result themselves.
	 */
	@ScriptAllowed
	Object addMarker(Object... extraParams);

	@ScriptAllowed
	boolean removeMarker(Object... extraParams);

	@ScriptAllowed
	void zoomTo(Object... extraParams);

	@ScriptAllowed
	Object getUserLocation() throws Exception;

	@ScriptAllowed
	void startDistanceMeter(Object... extraParams);

	@ScriptAllowed
	void stopDistanceMeter();

	/**
	 * Declares InterruptedException, so the calling thread can be interrupted while this call
	 * waits.
	 */
	@ScriptAllowed
	double getZoom() throws InterruptedException;

	@ScriptAllowed
	void zoomToBounds(Object... extraParams);

	@ScriptAllowed
	String drawArea(Object... extraParams);

	@ScriptAllowed
	String drawEncodeArea(Object... extraParams);

	@ScriptAllowed
	boolean zoomToEncodeData(Object... extraParams);

	@ScriptAllowed
	String drawEncode(Object... extraParams);

	@ScriptAllowed
	void drawLine(Object... extraParams);

	/**
	 * Takes String varargs rather than Object, so non-string arguments are rejected at compile
	 * time; clearRoute does the same.
	 */
	@ScriptAllowed
	void clearLine(String... extraParams);

	@ScriptAllowed
	void clearAllLines();

	@ScriptAllowed
	void clearRoute(String... extraParams);

	@ScriptAllowed
	void clearAllRoutes();

	@ScriptAllowed
	void clearAllAreas();

	@ScriptAllowed
	boolean removePolylines(Object... extraParams);

	@ScriptAllowed
	void clearAllPolylines();

	@ScriptAllowed
	Object zoomToMyLocation(Object... extraParams);

	/**
	 * Declares IOException and JSONException, unlike the other draw methods here, which declare
	 * none.
	 */
	@ScriptAllowed
	void drawRoute(Object... extraParams) throws IOException, JSONException;

	@ScriptAllowed
	boolean removeArea(Object... extraParams);

	@ScriptAllowed
	void routeTo(Object... extraParams);

	@ScriptAllowed
	void disableRotation();

	@ScriptAllowed
	void enableRotation();

	@ScriptAllowed
	IXoneCollection getContentCollection();
}
