/*
 * Declares the operations a camera implementation exposes: opening and closing the camera, pausing
 * and resuming the preview, reading and setting capture parameters such as facing, flash, zoom,
 * focus, exposure compensation and white balance, listing supported ratios, sizes, cameras and
 * frame rates, taking pictures and recording video. It carries no state or behaviour of its own,
 * so value ranges and the order in which calls must be made are set by each implementation. The
 * preview it draws into is reached through getPreviewImplementation as a PreviewImpl.
 */
package com.google.android.cameraview.interfaces;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.CamcorderProfile;
import android.view.View;

import com.google.android.cameraview.data.AspectRatio;
import com.google.android.cameraview.data.ReadableHashMap;
import com.google.android.cameraview.data.Size;
import com.google.android.cameraview.other.SensorRotationValues;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

public interface CameraViewImpl
{
	Context getContext();

	void setDeviceOrientation(int orientation);

	View getView();

	int getWhiteBalance();

	void setWhiteBalance(int whiteBalance);

	int getCameraId();

	void setFallbackApiIfNeeded(boolean fallbackApiIfNeeded);

	boolean getAutoFocus();

	float getZoom();

	void setZoom(float zoomFactor);

	AspectRatio getAspectRatio();
	boolean setAspectRatio(AspectRatio ratio);

	HashSet<Integer> getAvailableFpsModes();
	Set<String> getAvailableCameras();

	Set<AspectRatio> getSupportedAspectRatios();
	Set<String> getSupportedAspectRatiosString();

	SortedSet<Size> getAvailablePictureSizes(AspectRatio ratio);

    boolean start();
    void stop();
	boolean isCameraOpened();
    void setDisplayOrientation(int displayOrientation);
	int getCurrentCameraDeviceOrientation();
	int getCameraOrientation();
	int getOutputRotation();
	int getExposureCompensation();
	int getMinExposureCompensation();
	int getMaxExposureCompensation();
	void setExposureCompensation(int ev);

	void setFacing(int facing);
    int getFacing();
    boolean getScanning();
    void setScanning(boolean scanning);
    Size getPreviewSize();
    Size getPictureSize();
    void setPictureSize(Size size);
    void setAutoFocus(boolean autoFocus);
    void setFlash(int flash);
    int getFlash();
    void takePicture(ReadableHashMap options);

	/**
	 * Takes the touch point together with the view's width and height, the same inputs
	 * CameraTools.calculateFocusAreaNew maps into the -1000..1000 area space.
	 */
	void setFocusArea(float x, float y, int viewWidth, int viewHeight);
	/**
	 * A profile for this call can be obtained from CameraTools.getCamcorderProfile, which turns
	 * quality keys such as "720p" into a CamcorderProfile for a given camera id.
	 */
	boolean record(String path, int maxDuration, int maxFileSize, boolean recordAudio, CamcorderProfile profile, int orientation);
    void stopRecording();
    boolean isRecording();
	float getMaxZoom();

	float getFocusDepth();
	void setFocusDepth(float focusDepth);

	void setPreviewTexture(SurfaceTexture surfaceTexture);
	SensorRotationValues getSensorRotation();
	PreviewImpl getPreviewImplementation();
	void pausePreview();
	void resumePreview();
}
