package com.google.android.cameraview.implementations;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.android.cameraview.callbacks.CameraCallbackBridge;
import com.google.android.cameraview.data.AspectRatio;
import com.google.android.cameraview.data.ReadableHashMap;
import com.google.android.cameraview.data.Size;
import com.google.android.cameraview.interfaces.CameraViewImpl;
import com.google.android.cameraview.interfaces.CameraViewPreviewCallback;
import com.google.android.cameraview.interfaces.PreviewImpl;
import com.google.android.cameraview.other.CameraTools;
import com.google.android.cameraview.other.SensorRotationValues;
import com.google.android.cameraview.views.GoogleCameraView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Camera implementation on the android.hardware.Camera API, available on every device.
 */
@SuppressWarnings("deprecation")
public class Camera1 implements CameraViewImpl {

	private static final AspectRatio DEFAULT_ASPECT_RATIO = AspectRatio.of(4, 3);

	protected final Context context;
	protected final CameraCallbackBridge callbacks;
	protected final PreviewImpl preview;

	private Camera camera;
	private Camera.Parameters cameraParameters;
	private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	private int nCameraId = -1;
	private int nFacing = GoogleCameraView.FACING_BACK;
	private AspectRatio aspectRatio = DEFAULT_ASPECT_RATIO;
	private Size pictureSize;
	private Size previewSize;
	private boolean bAutoFocus = true;
	private int nFlash = GoogleCameraView.FLASH_OFF;
	private int nWhiteBalance;
	private int nExposure;
	private float fZoom;
	private float fFocusDepth;
	private boolean bScanning;
	private int nDisplayOrientation;
	private int nDeviceOrientation;
	private boolean bShowingPreview;
	private boolean bFallbackApi;
	private MediaRecorder mediaRecorder;
	private String sVideoPath;
	private long nRecordingStart;
	private boolean bRecording;

	public Camera1(Context context, CameraCallbackBridge callbacks, PreviewImpl preview) {
		this.context = context;
		this.callbacks = callbacks;
		this.preview = preview;
		preview.setCallback(new CameraViewPreviewCallback() {
			@Override
			public void onSurfaceChanged() {
				if (camera != null) {
					setUpPreview();
					adjustCameraParameters();
				}
			}

			@Override
			public void onSurfaceDestroyed() {
				stop();
			}
		});
	}

	public Camera getCamera() {
		return camera;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public View getView() {
		return preview.getView();
	}

	@Override
	public PreviewImpl getPreviewImplementation() {
		return preview;
	}

	@Override
	public void setFallbackApiIfNeeded(boolean fallbackApiIfNeeded) {
		bFallbackApi = fallbackApiIfNeeded;
	}

	//region Open and close

	@Override
	public boolean start() {
		chooseCamera();
		if (nCameraId == -1) {
			callbacks.onMountError();
			return false;
		}
		try {
			camera = Camera.open(nCameraId);
		} catch (RuntimeException e) {
			camera = null;
			callbacks.onMountError();
			return false;
		}
		cameraParameters = camera.getParameters();
		adjustCameraParameters();
		camera.setDisplayOrientation(calcDisplayOrientation(nDisplayOrientation));
		callbacks.onCameraOpened();
		if (preview.isReady())
			setUpPreview();
		bShowingPreview = true;
		camera.startPreview();
		applyScanning();
		return true;
	}

	@Override
	public void stop() {
		if (bRecording)
			stopRecording();
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
		}
		bShowingPreview = false;
		releaseCamera();
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
			callbacks.onCameraClosed();
		}
	}

	@Override
	public boolean isCameraOpened() {
		return camera != null;
	}

	private void chooseCamera() {
		nCameraId = -1;
		for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == nFacing) {
				nCameraId = i;
				return;
			}
		}
		if (Camera.getNumberOfCameras() > 0) {
			nCameraId = 0;
			Camera.getCameraInfo(0, cameraInfo);
		}
	}

	private void setUpPreview() {
		try {
			if (preview.getOutputClass() == SurfaceHolder.class) {
				camera.setPreviewDisplay(preview.getSurfaceHolder());
			} else {
				camera.setPreviewTexture((SurfaceTexture) preview.getSurfaceTexture());
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setPreviewTexture(SurfaceTexture surfaceTexture) {
		if (camera == null)
			return;
		try {
			camera.setPreviewTexture(surfaceTexture);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void pausePreview() {
		if (camera != null && bShowingPreview) {
			camera.stopPreview();
			bShowingPreview = false;
		}
	}

	@Override
	public void resumePreview() {
		if (camera != null && !bShowingPreview) {
			camera.startPreview();
			bShowingPreview = true;
			applyScanning();
		}
	}

	//endregion

	//region Parameters

	private void adjustCameraParameters() {
		if (camera == null || cameraParameters == null)
			return;
		SortedSet<Size> previewSizes = toSizes(cameraParameters.getSupportedPreviewSizes(), aspectRatio);
		if (previewSizes.isEmpty()) {
			aspectRatio = chooseAspectRatio();
			previewSizes = toSizes(cameraParameters.getSupportedPreviewSizes(), aspectRatio);
		}
		previewSize = chooseOptimalSize(previewSizes);
		if (pictureSize == null || !aspectRatio.matches(pictureSize)) {
			final SortedSet<Size> pictureSizes = toSizes(cameraParameters.getSupportedPictureSizes(), aspectRatio);
			pictureSize = pictureSizes.isEmpty() ? previewSize : pictureSizes.last();
		}
		if (bShowingPreview)
			camera.stopPreview();
		if (previewSize != null) {
			cameraParameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
			preview.setBufferSize(previewSize.getWidth(), previewSize.getHeight());
		}
		if (pictureSize != null)
			cameraParameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());
		cameraParameters.setRotation(calcCameraRotation(nDeviceOrientation));
		setAutoFocusInternal(bAutoFocus);
		setFlashInternal(nFlash);
		setExposureInternal(nExposure);
		setZoomInternal(fZoom);
		camera.setParameters(cameraParameters);
		if (bShowingPreview)
			camera.startPreview();
	}

	private AspectRatio chooseAspectRatio() {
		final Set<AspectRatio> ratios = getSupportedAspectRatios();
		if (ratios.contains(DEFAULT_ASPECT_RATIO))
			return DEFAULT_ASPECT_RATIO;
		return ratios.isEmpty() ? DEFAULT_ASPECT_RATIO : ratios.iterator().next();
	}

	private static SortedSet<Size> toSizes(List<Camera.Size> lstSizes, AspectRatio ratio) {
		final SortedSet<Size> result = new TreeSet<>();
		if (lstSizes == null)
			return result;
		for (Camera.Size size : lstSizes) {
			final Size candidate = new Size(size.width, size.height);
			if (ratio == null || ratio.matches(candidate))
				result.add(candidate);
		}
		return result;
	}

	/**
	 * The smallest size at least as big as the preview view, or the biggest one.
	 */
	private Size chooseOptimalSize(SortedSet<Size> sizes) {
		if (sizes.isEmpty())
			return null;
		int nDesiredWidth = preview.getWidth();
		int nDesiredHeight = preview.getHeight();
		if (isLandscape(nDisplayOrientation) == false) {
			final int nTemp = nDesiredWidth;
			nDesiredWidth = nDesiredHeight;
			nDesiredHeight = nTemp;
		}
		if (nDesiredWidth <= 0 || nDesiredHeight <= 0)
			return sizes.last();
		for (Size size : sizes) {
			if (size.getWidth() >= nDesiredWidth && size.getHeight() >= nDesiredHeight)
				return size;
		}
		return sizes.last();
	}

	private static boolean isLandscape(int nOrientationDegrees) {
		return nOrientationDegrees == 90 || nOrientationDegrees == 270;
	}

	private int calcDisplayOrientation(int nScreenOrientationDegrees) {
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (360 - (cameraInfo.orientation + nScreenOrientationDegrees) % 360) % 360;
		return (cameraInfo.orientation - nScreenOrientationDegrees + 360) % 360;
	}

	private int calcCameraRotation(int nScreenOrientationDegrees) {
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (cameraInfo.orientation + nScreenOrientationDegrees) % 360;
		final int nLandscapeFlip = isLandscape(nScreenOrientationDegrees) ? 180 : 0;
		return (cameraInfo.orientation + nScreenOrientationDegrees + nLandscapeFlip) % 360;
	}

	private void setAutoFocusInternal(boolean autoFocus) {
		final List<String> modes = cameraParameters.getSupportedFocusModes();
		if (modes == null)
			return;
		if (autoFocus && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		else if (autoFocus && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		else if (modes.contains(Camera.Parameters.FOCUS_MODE_FIXED))
			cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
		else if (modes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
			cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
		else if (!modes.isEmpty())
			cameraParameters.setFocusMode(modes.get(0));
	}

	private void setFlashInternal(int flash) {
		final List<String> modes = cameraParameters.getSupportedFlashModes();
		if (modes == null)
			return;
		final String sMode;
		switch (flash) {
			case GoogleCameraView.FLASH_ON:
				sMode = Camera.Parameters.FLASH_MODE_ON;
				break;
			case GoogleCameraView.FLASH_TORCH:
				sMode = Camera.Parameters.FLASH_MODE_TORCH;
				break;
			case GoogleCameraView.FLASH_AUTO:
				sMode = Camera.Parameters.FLASH_MODE_AUTO;
				break;
			case GoogleCameraView.FLASH_RED_EYE:
				sMode = Camera.Parameters.FLASH_MODE_RED_EYE;
				break;
			default:
				sMode = Camera.Parameters.FLASH_MODE_OFF;
				break;
		}
		if (modes.contains(sMode))
			cameraParameters.setFlashMode(sMode);
	}

	private void setExposureInternal(int ev) {
		final int nMin = cameraParameters.getMinExposureCompensation();
		final int nMax = cameraParameters.getMaxExposureCompensation();
		if (nMin == 0 && nMax == 0)
			return;
		cameraParameters.setExposureCompensation(Math.max(nMin, Math.min(nMax, ev)));
	}

	private void setZoomInternal(float zoom) {
		if (!cameraParameters.isZoomSupported())
			return;
		final int nMaxZoom = cameraParameters.getMaxZoom();
		cameraParameters.setZoom(Math.round(Math.max(0f, Math.min(1f, zoom)) * nMaxZoom));
	}

	private void updateParameters() {
		if (camera != null && cameraParameters != null)
			camera.setParameters(cameraParameters);
	}

	@Override
	public int getWhiteBalance() {
		return nWhiteBalance;
	}

	@Override
	public void setWhiteBalance(int whiteBalance) {
		nWhiteBalance = whiteBalance;
		if (cameraParameters == null)
			return;
		final String sMode;
		switch (whiteBalance) {
			case 1:
				sMode = Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT;
				break;
			case 2:
				sMode = Camera.Parameters.WHITE_BALANCE_DAYLIGHT;
				break;
			case 3:
				sMode = Camera.Parameters.WHITE_BALANCE_FLUORESCENT;
				break;
			case 4:
				sMode = Camera.Parameters.WHITE_BALANCE_INCANDESCENT;
				break;
			default:
				sMode = Camera.Parameters.WHITE_BALANCE_AUTO;
				break;
		}
		final List<String> modes = cameraParameters.getSupportedWhiteBalance();
		if (modes != null && modes.contains(sMode)) {
			cameraParameters.setWhiteBalance(sMode);
			updateParameters();
		}
	}

	@Override
	public int getCameraId() {
		return nCameraId;
	}

	@Override
	public boolean getAutoFocus() {
		if (cameraParameters == null)
			return bAutoFocus;
		final String sMode = cameraParameters.getFocusMode();
		return sMode != null && sMode.contains("continuous");
	}

	@Override
	public void setAutoFocus(boolean autoFocus) {
		bAutoFocus = autoFocus;
		if (cameraParameters != null) {
			setAutoFocusInternal(autoFocus);
			updateParameters();
		}
	}

	@Override
	public float getZoom() {
		return fZoom;
	}

	@Override
	public void setZoom(float zoomFactor) {
		fZoom = zoomFactor;
		if (cameraParameters != null) {
			setZoomInternal(zoomFactor);
			updateParameters();
		}
	}

	@Override
	public float getMaxZoom() {
		return cameraParameters != null && cameraParameters.isZoomSupported() ? cameraParameters.getMaxZoom() : 1f;
	}

	@Override
	public float getFocusDepth() {
		return fFocusDepth;
	}

	@Override
	public void setFocusDepth(float focusDepth) {
		fFocusDepth = focusDepth;
	}

	@Override
	public AspectRatio getAspectRatio() {
		return aspectRatio;
	}

	@Override
	public boolean setAspectRatio(AspectRatio ratio) {
		if (ratio == null || ratio.equals(aspectRatio))
			return false;
		if (cameraParameters != null && !getSupportedAspectRatios().contains(ratio))
			return false;
		aspectRatio = ratio;
		pictureSize = null;
		adjustCameraParameters();
		return true;
	}

	@Override
	public HashSet<Integer> getAvailableFpsModes() {
		final HashSet<Integer> result = new HashSet<>();
		if (cameraParameters == null)
			return result;
		final List<int[]> ranges = cameraParameters.getSupportedPreviewFpsRange();
		if (ranges != null) {
			for (int[] range : ranges)
				result.add(range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] / 1000);
		}
		return result;
	}

	@Override
	public Set<String> getAvailableCameras() {
		final Set<String> result = new LinkedHashSet<>();
		final Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
			Camera.getCameraInfo(i, info);
			result.add(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
		}
		return result;
	}

	@Override
	public Set<AspectRatio> getSupportedAspectRatios() {
		final Set<AspectRatio> result = new LinkedHashSet<>();
		if (cameraParameters == null)
			return result;
		final SortedSet<Size> pictureSizes = toSizes(cameraParameters.getSupportedPictureSizes(), null);
		for (Camera.Size size : cameraParameters.getSupportedPreviewSizes()) {
			final AspectRatio ratio = AspectRatio.of(size.width, size.height);
			for (Size picture : pictureSizes) {
				if (ratio.matches(picture)) {
					result.add(ratio);
					break;
				}
			}
		}
		return result;
	}

	@Override
	public Set<String> getSupportedAspectRatiosString() {
		final Set<String> result = new LinkedHashSet<>();
		for (AspectRatio ratio : getSupportedAspectRatios())
			result.add(ratio.toString());
		return result;
	}

	@Override
	public SortedSet<Size> getAvailablePictureSizes(AspectRatio ratio) {
		if (cameraParameters == null)
			return new TreeSet<>();
		return toSizes(cameraParameters.getSupportedPictureSizes(), ratio);
	}

	@Override
	public Size getPreviewSize() {
		return previewSize;
	}

	@Override
	public Size getPictureSize() {
		return pictureSize;
	}

	@Override
	public void setPictureSize(Size size) {
		if (size == null)
			return;
		pictureSize = size;
		if (cameraParameters != null) {
			cameraParameters.setPictureSize(size.getWidth(), size.getHeight());
			updateParameters();
		}
	}

	@Override
	public int getExposureCompensation() {
		return nExposure;
	}

	@Override
	public int getMinExposureCompensation() {
		return cameraParameters == null ? 0 : cameraParameters.getMinExposureCompensation();
	}

	@Override
	public int getMaxExposureCompensation() {
		return cameraParameters == null ? 0 : cameraParameters.getMaxExposureCompensation();
	}

	@Override
	public void setExposureCompensation(int ev) {
		nExposure = ev;
		if (cameraParameters != null) {
			setExposureInternal(ev);
			updateParameters();
		}
	}

	@Override
	public void setFacing(int facing) {
		if (nFacing == facing)
			return;
		nFacing = facing;
		if (isCameraOpened()) {
			stop();
			start();
		}
	}

	@Override
	public int getFacing() {
		return nFacing;
	}

	@Override
	public void setFlash(int flash) {
		nFlash = flash;
		if (cameraParameters != null) {
			setFlashInternal(flash);
			updateParameters();
		}
	}

	@Override
	public int getFlash() {
		return nFlash;
	}

	@Override
	public boolean getScanning() {
		return bScanning;
	}

	@Override
	public void setScanning(boolean scanning) {
		bScanning = scanning;
		applyScanning();
	}

	/**
	 * While scanning, every preview frame goes to the callbacks (barcode decoding).
	 */
	private void applyScanning() {
		if (camera == null)
			return;
		if (!bScanning) {
			camera.setPreviewCallback(null);
			return;
		}
		camera.setPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera cam) {
				if (previewSize == null)
					return;
				callbacks.onFramePreview(data, previewSize.getWidth(), previewSize.getHeight(), getOutputRotation());
			}
		});
	}

	//endregion

	//region Orientation

	@Override
	public void setDisplayOrientation(int displayOrientation) {
		nDisplayOrientation = displayOrientation;
		preview.setDisplayOrientation(displayOrientation);
		if (camera == null)
			return;
		final boolean bRestart = bShowingPreview;
		if (bRestart)
			camera.stopPreview();
		camera.setDisplayOrientation(calcDisplayOrientation(displayOrientation));
		if (bRestart)
			camera.startPreview();
	}

	@Override
	public void setDeviceOrientation(int orientation) {
		nDeviceOrientation = orientation;
		if (cameraParameters != null) {
			cameraParameters.setRotation(calcCameraRotation(orientation));
			updateParameters();
		}
	}

	@Override
	public int getCurrentCameraDeviceOrientation() {
		return nDeviceOrientation;
	}

	@Override
	public int getCameraOrientation() {
		return cameraInfo.orientation;
	}

	@Override
	public int getOutputRotation() {
		return calcCameraRotation(nDeviceOrientation);
	}

	@Override
	public SensorRotationValues getSensorRotation() {
		return SensorRotationValues.toEnumWithHack(cameraInfo.orientation);
	}

	//endregion

	//region Capture

	@Override
	public void takePicture(ReadableHashMap options) {
		if (camera == null)
			return;
		final Runnable capture = new Runnable() {
			@Override
			public void run() {
				camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera cam) {
						callbacks.onPictureTaken(data, getOutputRotation());
						if (camera != null) {
							camera.startPreview();
							applyScanning();
						}
					}
				});
			}
		};
		if (getAutoFocus() || !bAutoFocus) {
			capture.run();
		} else {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera cam) {
					capture.run();
				}
			});
		}
	}

	@Override
	public void setFocusArea(float x, float y, int viewWidth, int viewHeight) {
		if (camera == null || cameraParameters == null || cameraParameters.getMaxNumFocusAreas() <= 0)
			return;
		final Rect rect = CameraTools.calculateFocusAreaNew(x, y, viewWidth, viewHeight);
		final List<Camera.Area> areas = new ArrayList<>();
		areas.add(new Camera.Area(rect, 1000));
		cameraParameters.setFocusAreas(areas);
		if (cameraParameters.getMaxNumMeteringAreas() > 0)
			cameraParameters.setMeteringAreas(areas);
		final List<String> modes = cameraParameters.getSupportedFocusModes();
		if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		updateParameters();
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera cam) {
				// Continuous focus comes back after a touch focus.
				if (cameraParameters != null) {
					setAutoFocusInternal(bAutoFocus);
					updateParameters();
				}
			}
		});
	}

	@Override
	public boolean record(String path, int maxDuration, int maxFileSize, boolean recordAudio, CamcorderProfile profile, int orientation) {
		if (camera == null || bRecording)
			return false;
		try {
			camera.unlock();
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setCamera(camera);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			if (recordAudio)
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			final CamcorderProfile recordProfile = profile != null ? profile : CamcorderProfile.get(nCameraId, CamcorderProfile.QUALITY_HIGH);
			if (recordAudio) {
				mediaRecorder.setProfile(recordProfile);
			} else {
				mediaRecorder.setOutputFormat(recordProfile.fileFormat);
				mediaRecorder.setVideoFrameRate(recordProfile.videoFrameRate);
				mediaRecorder.setVideoSize(recordProfile.videoFrameWidth, recordProfile.videoFrameHeight);
				mediaRecorder.setVideoEncodingBitRate(recordProfile.videoBitRate);
				mediaRecorder.setVideoEncoder(recordProfile.videoCodec);
			}
			mediaRecorder.setOutputFile(path);
			if (maxDuration > 0)
				mediaRecorder.setMaxDuration(maxDuration);
			if (maxFileSize > 0)
				mediaRecorder.setMaxFileSize(maxFileSize);
			mediaRecorder.setOrientationHint(calcCameraRotation(orientation));
			mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
							|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
						stopRecording();
				}
			});
			mediaRecorder.prepare();
			mediaRecorder.start();
			sVideoPath = path;
			nRecordingStart = SystemClock.elapsedRealtime();
			bRecording = true;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			releaseRecorder();
			return false;
		}
	}

	@Override
	public void stopRecording() {
		if (!bRecording)
			return;
		bRecording = false;
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		releaseRecorder();
		final int nDuration = (int) ((SystemClock.elapsedRealtime() - nRecordingStart) / 1000);
		final File fVideo = sVideoPath == null ? null : new File(sVideoPath);
		callbacks.onVideoRecorded(sVideoPath, nDuration, fVideo == null ? 0 : (int) fVideo.length());
	}

	private void releaseRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (camera != null) {
			try {
				camera.lock();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isRecording() {
		return bRecording;
	}

	//endregion
}
