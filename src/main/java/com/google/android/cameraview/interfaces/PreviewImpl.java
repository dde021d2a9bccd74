/*
 * Declares a preview target for the camera: its View and the Surface, SurfaceHolder or texture
 * behind it, size and buffer size, display orientation, readiness, and a callback tied to the two
 * dispatch methods.
 */
package com.google.android.cameraview.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

public interface PreviewImpl
{
	void dispatchSurfaceChanged();

	void dispatchSurfaceDestroyed();

    void setCallback(CameraViewPreviewCallback callback);

	Surface getSurface();

	Object getSurfaceTexture();

	View getView();

	Class<?> getOutputClass();

	void setDisplayOrientation(int displayOrientation);

	boolean isReady();

    int getWidth();
    int getHeight();

    void setSize(int width, int height);

	void setBufferSize(int width, int height);

	SurfaceHolder getSurfaceHolder();
}
