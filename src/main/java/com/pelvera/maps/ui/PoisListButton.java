/*
 * Builds one row of the POI list from a MarkerData. The row holds a text button showing the
 * marker's description (or its address when that is empty), styled from the marker's font
 * settings, and a route button showing the marker's route icon or a default drawable. One click
 * handler serves both buttons and tells them apart by tag. Either click closes the parent map's
 * drawers and zooms the camera to the marker. The route button also clears the last route and
 * starts a DrawRouteTask toward the marker.
 */
package com.pelvera.maps.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.maps.R;
import com.pelvera.maps.asynctasks.DrawRouteTask;
import com.pelvera.maps.data.MarkerData;

import java.io.File;

@SuppressWarnings("all")
public class PoisListButton extends LinearLayout implements View.OnClickListener
{
    private final XoneMapsViewEmbed vParentMap;
    private final MarkerData markerData;

    public PoisListButton(XoneMapsViewEmbed vParentMap, MarkerData markerData)
    {
        super(vParentMap.getContext());

        // Rejected up front because init reads markerData for every setting; a null vParentMap
        // fails even earlier, in super().
        if (markerData == null)
            throw new NullPointerException("markerData == null");

        this.vParentMap = vParentMap;
        this.markerData = markerData;

        this.init();
    }

    private void init()
    {
        LinearLayout.LayoutParams poisButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 here against 3 on the route button sets how the row's width is shared between
        // the two.
        poisButtonParams.weight = 1;

        Button poiDescriptionButton = new Button(this.vParentMap.getContext());

        poiDescriptionButton.setBackgroundColor(Color.TRANSPARENT);

        String poiDescription = this.markerData.getDescription();
        // TextUtils.isEmpty treats both null and "" as empty, so the address is used in either
        // case.
        if (TextUtils.isEmpty(poiDescription))
            poiDescription = this.markerData.getAddress();

        Typeface descriptionTypeFace = this.markerData.getDescriptionFont();
        if (descriptionTypeFace != null)
            poiDescriptionButton.setTypeface(descriptionTypeFace);

        // A size of zero or less and a color of 0 keep the button's defaults; the size is in
        // scaled pixels.
        int nDescriptionFontSize = this.markerData.getDescriptionFontsize();
        if (nDescriptionFontSize > 0)
            poiDescriptionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, nDescriptionFontSize);

        int nDescriptionForecolor = this.markerData.getDescriptionForecolor();
        if (nDescriptionForecolor != 0)
            poiDescriptionButton.setTextColor(nDescriptionForecolor);

        poiDescriptionButton.setText(poiDescription);
        poiDescriptionButton.setLayoutParams(poisButtonParams);
        poiDescriptionButton.setOnClickListener(this);
        // Tags 1 and 2 are read back in onClick as an Integer; only 2 draws a route.
        poiDescriptionButton.setTag(1);

        this.addView(poiDescriptionButton);

        LinearLayout.LayoutParams routeButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        routeButtonParams.weight = 3;
        // Margins are in pixels: 30 on the right, top and bottom, none on the left.
        routeButtonParams.setMargins(0, 30, 30, 30);

        Button poiRouteButton = new Button(this.vParentMap.getContext());

        poiRouteButton.setBackgroundColor(Color.TRANSPARENT);

        File routeIconPath = this.markerData.getRouteIcon();
        if (routeIconPath != null)
        {
            Bitmap routeIconBitmap = PicturesUtils.getPicture(routeIconPath, 128, 128, false);
            BitmapDrawable routeDrawableBitmap = new BitmapDrawable(this.getResources(), routeIconBitmap);

            poiRouteButton.setBackgroundDrawable(routeDrawableBitmap);
        }
        else
            poiRouteButton.setBackgroundResource(R.drawable.location_draw_route);

        poiRouteButton.setLayoutParams(routeButtonParams);
        poiRouteButton.setOnClickListener(this);
        poiRouteButton.setTag(2);

        this.addView(poiRouteButton);
    }

    @Override
    public void onClick(View v)
    {
        // Unboxes the Integer tag set in init; a view without a tag would throw here.
        int nButton = (int)v.getTag();

        this.vParentMap.closeDrawers();

        // Centers on the marker at zoom level 17 for both buttons.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(this.markerData.getLocation(), 17);

        GoogleMap map = this.vParentMap.getGoogleMap();
        // Without a map nothing more happens, not even the route, although the drawers are already
        // closed.
        if (map == null)
            return;

        map.animateCamera(cameraUpdate);

        if (nButton == 2)
        {
            this.vParentMap.clearLastRoute();
            // Only the route button (tag 2) gets here; it removes the previous route before
            // starting the new task with runParallel.
            new DrawRouteTask(this.vParentMap, null, this.markerData.getLocation(), null, Color.BLUE, 5f, false, "none").runParallel();
        }
    }
}
