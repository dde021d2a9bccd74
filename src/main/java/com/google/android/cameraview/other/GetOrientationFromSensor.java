package com.google.android.cameraview.other;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

/**
 * How the device is held, read from the display rotation (which follows the sensors).
 */
public final class GetOrientationFromSensor {

    private GetOrientationFromSensor() {
    }

    public static DeviceOrientationValues getDeviceOrientation(Context context) {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int nRotation = windowManager == null ? Surface.ROTATION_0 : windowManager.getDefaultDisplay().getRotation();
        switch (nRotation) {
            case Surface.ROTATION_90:
                return DeviceOrientationValues.Landscape;
            case Surface.ROTATION_180:
                return DeviceOrientationValues.ReversePortrait;
            case Surface.ROTATION_270:
                return DeviceOrientationValues.ReverseLandscape;
            default:
                return DeviceOrientationValues.Portrait;
        }
    }
}
