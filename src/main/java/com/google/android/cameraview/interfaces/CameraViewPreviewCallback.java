package com.google.android.cameraview.interfaces;

/**
 * Told by a preview when its surface is ready (or resized) and when it goes away.
 */
public interface CameraViewPreviewCallback {
	void onSurfaceChanged();

	void onSurfaceDestroyed();
}
