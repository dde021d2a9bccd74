package com.google.android.cameraview.interfaces;

/**
 * Told when the display (0, 90, 180, 270) or the device orientation changes.
 */
public interface DisplayOrientationCallback {
	void onDisplayOrientationChanged(int nDisplayOrientation, int nDeviceOrientation);
}
