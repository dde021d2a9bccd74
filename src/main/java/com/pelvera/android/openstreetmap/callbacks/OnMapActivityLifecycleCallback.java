package com.pelvera.android.openstreetmap.callbacks;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.interfaces.IXoneActivity;

import java.lang.ref.WeakReference;

import org.osmdroid.views.MapView;

/*********** Description **********
 * Esta clase permite atrapar los eventos de Pause y Resume del mapa y el ciclo de vida de la actividad, y atenderlos.
 * Sin esta clase, se puede estar en pausa y continuar capturando los datos del GPS, innecesariamente.
 ***********************************/
public class OnMapActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    /**
     * Held weakly so that the registered callback does not keep the map view, or its activity,
     * alive after they are gone.
     */
    private final WeakReference<XOneOpenStreetMapView> weakReferenceMap;
    public OnMapActivityLifecycleCallback(XOneOpenStreetMapView openStreetMap) {
        this.weakReferenceMap = new WeakReference<>(openStreetMap);
    }

    public XOneOpenStreetMapView getParentMap()
    {
        return weakReferenceMap.get();
    }

    public MapView getOpenStreetMap() {
        XOneOpenStreetMapView map = weakReferenceMap.get();
        if (map == null) {
            return null;
        }
        return map.getOpenStreetMap();
    }

    /**
     * Returns null if the map has been collected or its context reports itself destroyed.
     * Otherwise the context is cast directly, so the map view must be created with an Activity
     * context.
     */
    public Activity getActivity() {
        XOneOpenStreetMapView map = weakReferenceMap.get();
        if (map == null) {
            return null;
        }
        Context context = map.getContext();
        if((context instanceof IXoneActivity) && ((IXoneActivity) context).isDestroyedCompat())
            return null;

        return (Activity) context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == null) {
            return;
        }
        XOneOpenStreetMapView openStreetMap = getParentMap();
        MapView map = getOpenStreetMap();
        if (openStreetMap == null || map == null) {
            return;
        }
        Activity contextActivity = getActivity();
        if (contextActivity == null) {
            //The map's activity is gone or destroyed; we can do nothing
            return;
        }
        // Lifecycle callbacks fire for every activity in the application, so location is only
        // switched on for the map's own activity. The MapView itself is resumed whichever activity
        // resumed.
        if (contextActivity == activity) {
            openStreetMap.enableMyLocation();
        }

        map.onResume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == null) {
            return;
        }
        XOneOpenStreetMapView openStreetMap = getParentMap();
        MapView map = getOpenStreetMap();
        if (openStreetMap == null || map == null) {
            return;
        }
        Activity contextActivity = getActivity();
        if (contextActivity == null) {
            //The map's activity is gone or destroyed; we can do nothing
            return;
        }
        // This mirrors resume: only the map's own activity turns location off, so the GPS is not
        // polled while it is paused.
        if (contextActivity == activity) {
            openStreetMap.disableMyLocation();
        }

        map.onPause();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
