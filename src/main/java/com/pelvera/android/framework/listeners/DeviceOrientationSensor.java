/*
 * Forwards each orientation reading from the system sensor to the camera view, which stores it as
 * the current device orientation; readings that arrive while the view's activity is paused are
 * dropped.
 */
package com.pelvera.android.framework.listeners;

import android.content.Context;
import android.view.OrientationEventListener;

import com.pelvera.android.framework.views.XOneCameraView;

public class DeviceOrientationSensor extends OrientationEventListener {
    private final XOneCameraView vXOneCameraView;

    public DeviceOrientationSensor(Context context, XOneCameraView vXOneCameraView) {
        super(context);
        this.vXOneCameraView = vXOneCameraView;
    }

    /**
     * The value is in degrees from 0 to 359, or ORIENTATION_UNKNOWN (-1) when the device lies
     * flat, and it is stored unfiltered.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        // Skipping while paused leaves the stored orientation at the last value seen before the
        // pause.
        if(vXOneCameraView.isActivityPaused())
            return;

        //Guardamos la orientación actual del dispositivo
        vXOneCameraView.setCurrentDeviceOrientation(orientation);
    }
}
