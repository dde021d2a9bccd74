package com.google.android.cameraview.callbacks;

import com.google.android.cameraview.views.GoogleCameraView;

import java.util.ArrayList;

/**
 * Passes the events of the camera implementation on to the callbacks of the camera view.
 */
public class CameraCallbackBridge {

	private final GoogleCameraView cameraView;
	private final ArrayList<GoogleCameraView.Callback> lstCallbacks = new ArrayList<>();
	private boolean bRequestLayoutOnOpen;

	public CameraCallbackBridge(GoogleCameraView cameraView) {
		this.cameraView = cameraView;
	}

	/**
	 * Replaces every callback by this one (null clears them).
	 */
	public void set(GoogleCameraView.Callback callback) {
		lstCallbacks.clear();
		if (callback != null)
			lstCallbacks.add(callback);
	}

	public void add(GoogleCameraView.Callback callback) {
		if (callback != null && !lstCallbacks.contains(callback))
			lstCallbacks.add(callback);
	}

	public void remove(GoogleCameraView.Callback callback) {
		lstCallbacks.remove(callback);
	}

	/**
	 * The view is measured again once the camera is open (its aspect ratio is then known).
	 */
	public void reserveRequestLayoutOnOpen() {
		bRequestLayoutOnOpen = true;
	}

	public void onCameraOpened() {
		if (bRequestLayoutOnOpen) {
			bRequestLayoutOnOpen = false;
			cameraView.requestLayout();
		}
		for (GoogleCameraView.Callback callback : new ArrayList<>(lstCallbacks))
			callback.onCameraOpened(cameraView);
	}

	public void onCameraClosed() {
		for (GoogleCameraView.Callback callback : new ArrayList<>(lstCallbacks))
			callback.onCameraClosed(cameraView);
	}

	public void onPictureTaken(byte[] data, int nOrientation) {
		for (GoogleCameraView.Callback callback : new ArrayList<>(lstCallbacks))
			callback.onPictureTaken(cameraView, data, nOrientation);
	}

	public void onVideoRecorded(String sPath, int nDuration, int nFileSize) {
		for (GoogleCameraView.Callback callback : new ArrayList<>(lstCallbacks))
			callback.onVideoRecorded(cameraView, sPath, nDuration, nFileSize);
	}

	public void onFramePreview(byte[] data, int nWidth, int nHeight, int nOrientation) {
		for (GoogleCameraView.Callback callback : new ArrayList<>(lstCallbacks))
			callback.onFramePreview(cameraView, data, nWidth, nHeight, nOrientation);
	}

	public void onMountError() {
		for (GoogleCameraView.Callback callback : new ArrayList<>(lstCallbacks))
			callback.onMountError(cameraView);
	}
}
