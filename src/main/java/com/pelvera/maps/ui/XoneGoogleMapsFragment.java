/*
 * Once its view exists, a map fragment climbs the view tree to the enclosing XoneMapsViewEmbed and
 * requests the map asynchronously with that view as the callback. It then either adds a POI button
 * over the map or, when POIs are hidden, locks the start drawer closed. The POI button opens that
 * drawer unless it is locked closed. An exception during setup goes to the activity's handleError
 * when the activity implements IXoneActivity; otherwise it is printed.
 */
package com.pelvera.maps.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.maps.R;

@SuppressWarnings("all")
public class XoneGoogleMapsFragment extends SupportMapFragment implements View.OnClickListener
{
    private Button vShowPoisButton;
    private XoneMapsViewEmbed vMapView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Exception exceptionToShow;

        try
        {
            // Starts from the fragment's own root view. If no ancestor is an XoneMapsViewEmbed,
            // setup stops and vMapView stays null.
            XoneMapsViewEmbed mapsView = this.findParentXoneMapsView(this.getView());
            this.vMapView = mapsView;

            if (mapsView == null)
                return;

            // getMapAsync takes an OnMapReadyCallback, so mapsView receives the map once it is
            // ready.
            mapsView.getMapFragment().getMapAsync(mapsView);

            if (mapsView.arePoisVisible())
            {
                Context context = view.getContext();
                this.addShowPoisButton(context);
            }
            else
            {
                int drawerGravity = Gravity.START;

                // The closed lock set here is what onClick later reads as having no POIs to show.
                mapsView.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerGravity);
            }

            // Returns here, so the error handling below runs only when the try block threw.
            return;
        }
        catch (Exception ex)
        {
            exceptionToShow = ex;
        }

        FragmentActivity activity = this.getActivity();

        if (activity instanceof IXoneActivity)
            ((IXoneActivity) activity).handleError(exceptionToShow);
        else
            exceptionToShow.printStackTrace();
    }

    public static
    XoneGoogleMapsFragment newInstance(GoogleMapOptions mapOptions)
    {
        // The options travel in the arguments bundle under "MapOptions", so they stay with the
        // fragment if it is recreated.
        XoneGoogleMapsFragment result = new XoneGoogleMapsFragment();

        Bundle bundle = new Bundle();
        bundle.putParcelable("MapOptions", mapOptions);
        result.setArguments(bundle);

        return result;
    }

    /**
     * Walks up the parents recursively and returns null when it runs out. For the chain fragment
     * view, FrameLayout, XoneMapsViewEmbed, it returns the third.
     */
    private
    XoneMapsViewEmbed findParentXoneMapsView(View view)
    {
        if (view == null)
            return null;

        if (view instanceof XoneMapsViewEmbed)
            return (XoneMapsViewEmbed)view;

        ViewParent viewParent = view.getParent();

        return this.findParentXoneMapsView((View) viewParent);
    }

    private
    void addShowPoisButton(Context context)
    {
        this.vShowPoisButton = new Button(context);
        this.vShowPoisButton.setBackgroundResource(R.drawable.map_style_bg);
        this.vShowPoisButton.setTextColor(Color.parseColor("#777777"));
        this.vShowPoisButton.setText(R.string.pois);
        this.vShowPoisButton.setOnClickListener(this);

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // 45 dp tall; applyDimension scales by density, so at density 2.0 this is 90 px, and the
        // int cast truncates.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, displayMetrics));

        int marginLeftTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, displayMetrics);

        // 10 dp on the left and 9 dp on top, which is 20 px and 18 px at density 2.0.
        layoutParams.setMargins(marginLeftTop, marginTop, 0, 0);

        // Runs before the button is added, so below API 19 the full-size transparent view sits
        // under the button rather than over it.
        this.applyHack();

        ViewGroup viewGroup = (ViewGroup) this.getView();
        if (viewGroup != null)
            viewGroup.addView(this.vShowPoisButton, layoutParams);
    }

    /**
     * Below API level 19, adds an empty full-size View on top of the fragment's current children;
     * on 19 and above it does nothing.
     */
    private
    void applyHack()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) //If api level >= 19, don't do anything
            return;

        Utils.DebugLog("XOneAndroidFramework", "MapView: API level is " + Build.VERSION.SDK_INT + ", applying transparent view hack");

        View v = new View(this.getActivity());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        v.setLayoutParams(layoutParams);

        ViewGroup viewGroup = (ViewGroup)this.getView();

        if (viewGroup != null)
            viewGroup.addView(v);
    }

    @Override
    public void onClick(View v)
    {
        // Only the POI button is handled here, since it is the only view given this listener.
        if (v == this.vShowPoisButton)
        {
            XoneMapsViewEmbed mapView = this.vMapView;

            if (mapView == null)
                return;

            int gravity = Gravity.START;
            int lockMode = mapView.getDrawerLockMode(gravity);

            // LOCKED_CLOSED is set in onViewCreated when POIs are hidden, so it is taken to mean
            // no POIs; any other lock mode opens the drawer.
            if (lockMode == DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            {
                Utils.DebugLog("XOneAndroidFramework", "MapViewEmbedded(): No POIs to show.");
                return;
            }

            mapView.openDrawer(gravity);
        }
    }
}
