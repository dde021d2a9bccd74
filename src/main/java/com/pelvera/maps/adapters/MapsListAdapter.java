/*
 * Keeps an ordered list of MarkerData and mirrors it onto a GoogleMap as markers, the way a list
 * adapter feeds a view. The add methods store an item and then call notifyItemInserted, which
 * creates a marker only if the item has none. When the app refresh mode allows it, they also
 * attach the item's data object to the activity's XOneViewModel so that a
 * MapContentLiveDataObserver hears of changes. replaceItem and notifyDataSetChanged remove
 * existing markers and add fresh ones, writing the new Marker and its id back into each
 * MarkerData. clear and the remove methods take markers off the map and drop items from the list.
 */
package com.pelvera.maps.adapters;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.RefreshMode;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.maps.callbacks.MapContentLiveDataObserver;
import com.pelvera.maps.data.MarkerData;
import com.pelvera.maps.runnables.MapContentLiveDataObserveRunnable;

import java.util.LinkedList;

import xone.runtime.core.XoneDataObject;
import xone.runtime.viewmodel.XOneViewModel;

public class MapsListAdapter {

    /**
     * Items in display order; the positions given to the add, replace and remove methods index
     * into this list.
     */
    private final LinkedList<MarkerData> lstMarkers;
    private final GoogleMap googleMap;
    private final FragmentActivity activity;

    public MapsListAdapter(FragmentActivity activity, GoogleMap googleMap) {

        this.activity = activity;
        this.googleMap = googleMap;
        this.lstMarkers = new LinkedList<>();
    }

    /**
     * Each item's marker is removed from the map before the list is emptied, so no marker stays
     * drawn without an item in the list.
     */
    public void clear() {

        for (MarkerData markerData : lstMarkers) {

            Marker marker = markerData.getMarker();

            if (marker != null)
                marker.remove();
        }

        lstMarkers.clear();
    }

    /**
     * Items without a location are dropped silently, because a marker needs a position. The new
     * item goes at the end, so its index is size minus one when notifyItemInserted is called.
     */
    public void addItem(MarkerData markerData) {

        if (markerData.getLocation() == null)
            return;

        lstMarkers.add(markerData);

        // Actualizar la propiedad dinamicamente
        RefreshMode refreshMode = getApp().getRefreshMode();

        // Live updates are wired only in Auto or FullAuto refresh mode and only for XoneDataObject
        // instances. Otherwise the marker is drawn once here and this path does not redraw it.
        if (refreshMode == RefreshMode.Auto || refreshMode == RefreshMode.FullAuto) {

            IXoneObject object = markerData.getDataObject();

            if (object instanceof XoneDataObject) {

                // ViewModelProviders scopes the view model to the activity, so items added during
                // the same activity share one XOneViewModel and its live data.
                XOneViewModel viewModel = ViewModelProviders.of(activity).get(XOneViewModel.class);

                ((XoneDataObject)object).setViewModel(viewModel);

                MapContentLiveDataObserver mapContentLiveDataObserver = new MapContentLiveDataObserver(markerData, this);

                // LiveData.observe must be called on the main thread, so from other threads the
                // registration is posted through MapContentLiveDataObserveRunnable.
                if (Utils.isUiThread())
                    viewModel.getLiveData().observe(activity, mapContentLiveDataObserver);
                else
                    Utils.runOnUiThread(new MapContentLiveDataObserveRunnable(activity, viewModel, mapContentLiveDataObserver), activity);
            }
        }
        // Fin Actualizar la propiedad dinamicamente

        notifyItemInserted(lstMarkers.size() - 1);
    }

    /**
     * Works like the single-argument addItem but inserts at position and shifts later items.
     * position must lie between 0 and size, or LinkedList.add throws IndexOutOfBoundsException.
     * The location check runs first, so an item without a location never takes a slot.
     */
    public void addItem(int position, MarkerData markerData) {

        if (markerData.getLocation() == null)
            return;

        lstMarkers.add(position, markerData);

        // Actualizar la propiedad dinamicamente
        RefreshMode refreshMode = getApp().getRefreshMode();

        if (refreshMode == RefreshMode.Auto || refreshMode == RefreshMode.FullAuto) {

            IXoneObject object = markerData.getDataObject();

            if (object instanceof XoneDataObject) {

                XOneViewModel viewModel = ViewModelProviders.of(activity).get(XOneViewModel.class);

                ((XoneDataObject)object).setViewModel(viewModel);

                MapContentLiveDataObserver mapContentLiveDataObserver = new MapContentLiveDataObserver(markerData, this);

                if (Utils.isUiThread())
                    viewModel.getLiveData().observe(activity, mapContentLiveDataObserver);
                else
                    Utils.runOnUiThread(new MapContentLiveDataObserveRunnable(activity, viewModel, mapContentLiveDataObserver), activity);
            }
        }
        // Fin Actualizar la propiedad dinamicamente

        notifyItemInserted(position);
    }

    /**
     * position must already hold an item. The marker is always redrawn through notifyItemChanged,
     * whether or not the item itself changed.
     */
    public void replaceItem(int position, MarkerData markerData) {

        if (markerData.getLocation() == null)
            return;

        MarkerData oldMarkerData = lstMarkers.set(position, markerData);

        // The old marker is removed only when a different MarkerData takes its place; if the same
        // object is set again, notifyItemChanged removes and re-adds its marker itself.
        if (oldMarkerData != null && oldMarkerData != markerData && oldMarkerData.getMarker() != null)
            oldMarkerData.getMarker().remove();

        notifyItemChanged(position);
    }

    /**
     * The marker is taken off the map even when the item is not in the list; in that case the list
     * stays as it is.
     */
    public void removeItem(MarkerData markerData) {

        Marker marker = markerData.getMarker();

        if (marker != null)
            marker.remove();

        int position = lstMarkers.indexOf(markerData);

        if (position < 0)
            return;

        lstMarkers.remove(markerData);
    }

    /**
     * position must be valid, because LinkedList.get throws for an out-of-range index instead of
     * returning null.
     */
    public void removeItem(int position) {

        MarkerData markerData = lstMarkers.get(position);

        if (markerData == null)
            return;

        Marker marker = markerData.getMarker();

        if (marker != null)
            marker.remove();

        lstMarkers.remove(markerData);
    }

    /**
     * Draws a marker only for an item that has none yet, so calling it twice for the same position
     * still leaves one marker. The icon is loaded from the item's icon file when that path exists
     * and is a regular file; otherwise the map's default marker is used.
     */
    private void notifyItemInserted(int position) {

        if (position < 0)
            return;

        MarkerData markerData = lstMarkers.get(position);

        if (markerData == null)
            return;

        if (markerData.getMarker() != null)
            return;

        LatLng location = markerData.getLocation();

        MarkerOptions marker = new MarkerOptions();

        marker.position(location);

        if (markerData.getMarkerIcon() != null && markerData.getMarkerIcon().exists() && markerData.getMarkerIcon().isFile())
            marker.icon(BitmapDescriptorFactory.fromPath(markerData.getMarkerIcon().getAbsolutePath()));

        Marker addedMarker = googleMap.addMarker(marker);

        // PoisListAdapter.findMarkerDataById matches items by this id.
        markerData.setGoogleMarkerId(addedMarker.getId());
        markerData.setMarker(addedMarker);
    }

    /**
     * Unlike notifyItemInserted, it always removes the current marker and creates a new one, so
     * changes to the item's location or icon show on the map.
     */
    private void notifyItemChanged(int position) {

        if (position < 0)
            return;

        MarkerData markerData = lstMarkers.get(position);

        if (markerData == null)
            return;

        Marker marker = markerData.getMarker();

        if (marker != null)
            marker.remove();

        LatLng location = markerData.getLocation();

        MarkerOptions marker2 = new MarkerOptions();

        marker2.position(location);

        if (markerData.getMarkerIcon() != null && markerData.getMarkerIcon().exists() && markerData.getMarkerIcon().isFile())
            marker2.icon(BitmapDescriptorFactory.fromPath(markerData.getMarkerIcon().getAbsolutePath()));

        Marker addedMarker = googleMap.addMarker(marker2);

        markerData.setGoogleMarkerId(addedMarker.getId());
        markerData.setMarker(addedMarker);
    }

    /**
     * Rebuilds every marker in list order, in the same way notifyItemChanged does for a single
     * item.
     */
    public void notifyDataSetChanged() {

        for (MarkerData markerData : lstMarkers) {

            Marker marker = markerData.getMarker();

            if (marker != null)
                marker.remove();

            LatLng location = markerData.getLocation();

            MarkerOptions marker2 = new MarkerOptions();

            marker2.position(location);

            if (markerData.getMarkerIcon() != null && markerData.getMarkerIcon().exists() && markerData.getMarkerIcon().isFile())
                marker2.icon(BitmapDescriptorFactory.fromPath(markerData.getMarkerIcon().getAbsolutePath()));

            Marker addedMarker = googleMap.addMarker(marker2);

            markerData.setGoogleMarkerId(addedMarker.getId());
            markerData.setMarker(addedMarker);
        }
    }

    /**
     * Returns -1 when the item is not in the list; the match uses MarkerData's equals.
     */
    public int getItemPosition(MarkerData markerData) {

        return lstMarkers.indexOf(markerData);
    }

    private Context getContext() {

        return activity;
    }

    /**
     * The application object must implement IXoneAndroidApp, or this cast throws
     * ClassCastException.
     */
    private IXoneAndroidApp getApp() {

        return (IXoneAndroidApp)getContext().getApplicationContext();
    }

    public IXoneApp getAppData() {

        return getApp().appData();
    }
}
