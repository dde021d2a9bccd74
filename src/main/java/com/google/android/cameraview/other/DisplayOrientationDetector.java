package com.google.android.cameraview.other;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.google.android.cameraview.interfaces.DisplayOrientationCallback;

/**
 * Follows the rotation of the display and of the device and tells the callback when either
 * changes.
 */
public class DisplayOrientationDetector {

    private final OrientationEventListener orientationEventListener;
    private final DisplayOrientationCallback callback;
    private Display display;
    private int nLastKnownDisplayOrientation = 0;
    private int nLastKnownDeviceOrientation = 0;

    public DisplayOrientationDetector(Context context, DisplayOrientationCallback callback) {
        this.callback = callback;
        orientationEventListener = new OrientationEventListener(context) {
            private int nLastRotation = -1;

            @Override
            public void onOrientationChanged(int nOrientation) {
                if (nOrientation == OrientationEventListener.ORIENTATION_UNKNOWN || display == null)
                    return;
                int nDeviceOrientation;
                if (nOrientation > 315 || nOrientation < 45)
                    nDeviceOrientation = 0;
                else if (nOrientation > 45 && nOrientation < 135)
                    nDeviceOrientation = 90;
                else if (nOrientation > 135 && nOrientation < 225)
                    nDeviceOrientation = 180;
                else if (nOrientation > 225 && nOrientation < 315)
                    nDeviceOrientation = 270;
                else
                    return;
                final int nRotation = display.getRotation();
                if (nLastRotation != nRotation || nLastKnownDeviceOrientation != nDeviceOrientation) {
                    nLastRotation = nRotation;
                    dispatchOrientationChanged(toDegrees(nRotation), nDeviceOrientation);
                }
            }
        };
    }

    private static int toDegrees(int nRotation) {
        switch (nRotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public void enable(Display display) {
        this.display = display;
        orientationEventListener.enable();
        dispatchOrientationChanged(toDegrees(display.getRotation()), nLastKnownDeviceOrientation);
    }

    public void disable() {
        orientationEventListener.disable();
        display = null;
    }

    public int getLastKnownDisplayOrientation() {
        return nLastKnownDisplayOrientation;
    }

    private void dispatchOrientationChanged(int nDisplayOrientation, int nDeviceOrientation) {
        nLastKnownDisplayOrientation = nDisplayOrientation;
        nLastKnownDeviceOrientation = nDeviceOrientation;
        callback.onDisplayOrientationChanged(nDisplayOrientation, nDeviceOrientation);
    }
}
