package com.pelvera.android.openstreetmap.views;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelvera.android.openstreetmap.R;
import com.pelvera.android.openstreetmap.data.OpenStreetMarkerData;

import org.osmdroid.util.GeoPoint;

/*
 * This class is the main view to show a list of points of interest
 * in the osm map. This view contains a button to show the information
 * about the location and the button to draw a route to go to that location
 */
public class OpenStreetPoisListButton extends LinearLayout implements View.OnClickListener {
	private final OpenStreetMarkerData markerData;
	private final XOneOpenStreetMapView vParentMap;

	public OpenStreetPoisListButton(XOneOpenStreetMapView vParentMap,
									OpenStreetMarkerData markerData) {
		super(vParentMap.getContext());
		// markerData is required because init() and onClick() read it with no further null checks.
		if (markerData == null) {
			throw new NullPointerException("markerData == null");
		}
		this.vParentMap = vParentMap;
		this.markerData = markerData;
		init();
	}

	private void init() {
		// Add the Show info button
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The info button gets weight 1 and the route button weight 3; together with the
		// MATCH_PARENT sizes these weights decide how the row is split.
		params.weight = 1.0f;
		Button button_info_route = new Button(vParentMap.getContext());
		button_info_route.setBackgroundColor(Color.TRANSPARENT);
		String description = markerData.getDescription();
		// An empty or null description falls back to the marker address.
		button_info_route.setText(TextUtils.isEmpty(description) ?
				markerData.getAddress() :
				description);

		button_info_route.setLayoutParams(params);
		// Both buttons share this listener, and onClick() ignores the tag, so either button closes
		// the drawers and centres the map on the marker.
		button_info_route.setOnClickListener(this);
		button_info_route.setTag(1);
		addView(button_info_route);
		// Add the Draw route button
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.weight = 3.0f;
		params.setMargins(0, 30, 30, 30);
		Button button_draw_route = new Button(vParentMap.getContext());
		button_draw_route.setBackgroundColor(Color.RED);
		button_draw_route.setBackgroundResource(R.drawable.ic_location_draw_route);
		button_draw_route.setLayoutParams(params);
		button_draw_route.setOnClickListener(this);
		button_draw_route.setTag(2);
		addView(button_draw_route);
	}

	public void onClick(View view) {
		if (vParentMap == null) {
			return;
		}
		if (vParentMap.getOpenStreetMap() == null) {
			return;
		}
		vParentMap.closeDrawers();
		// Zoom level 16. The cast requires getLocation() to return a GeoPoint; any other type
		// throws ClassCastException.
		vParentMap.showLocation((GeoPoint) markerData.getLocation(), 16.0);
	}
}
