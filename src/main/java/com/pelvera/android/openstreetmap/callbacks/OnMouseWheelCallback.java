/*
 * Turns mouse wheel scrolling on a view into map zoom steps. It holds the map only weakly, so the
 * listener does not keep it alive, and once the map is collected every event is ignored.
 */
package com.pelvera.android.openstreetmap.callbacks;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;

//Zooms the Open Street Map in and out with mouse wheel events
public class OnMouseWheelCallback implements View.OnGenericMotionListener{
    private final WeakReference<MapView> weakReferenceOpenStreetMap;
    public OnMouseWheelCallback(MapView openStreetMap) {
        this.weakReferenceOpenStreetMap = new WeakReference<>(openStreetMap);
    }

    public MapView getOpenStreetMap()
    {
        return weakReferenceOpenStreetMap.get();
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent motionEvent)
    {
        MapView map = getOpenStreetMap();
        if (map == null) {
            return false;
        }
        // Only pointer-class sources such as a mouse pass this check; returning false leaves any
        // other event to the next handler.
        if ((motionEvent.getSource() & InputDevice.SOURCE_CLASS_POINTER) == 0) {
            return false;
        }
        if (motionEvent.getAction() != MotionEvent.ACTION_SCROLL) {
            return false;
        }
        float vScroll = motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL);
        // Scrolling down (a negative axis value) zooms out. Any other value, zero included, first
        // animates the map to the point under the cursor and then zooms in.
        if (vScroll < 0) {
            map.getController().zoomOut();
        } else {
            IGeoPoint point = map.getProjection().fromPixels((int) motionEvent.getX(), (int) motionEvent.getY());
            map.getController().animateTo(point);
            map.getController().zoomIn();
        }
        return true;
    }
}
