/*
 * Saves the byte data of a captured picture into the camera view's target photo file, resizing it
 * when a target width or height is set. It then stores the file name on the data object, shows the
 * file in the view's preview and passes the name to the script callback. Any failure goes to the
 * view's handleError. The target photo is cleared in every case, so each capture needs a new
 * target set on the view first.
 */
package com.pelvera.android.framework.callables;

import android.os.Build;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.cameraview.other.DeviceOrientationValues;
import com.google.android.cameraview.other.GetOrientationFromSensor;
import com.google.android.cameraview.other.SensorRotationValues;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.mozilla.javascript.Function;

public class OnPictureTakenCallable implements Callable<Void> {

	private final XOneCameraView vXOneCameraView;
	private final IXoneObject dataObject;
	private final String sPropName;
	private final Function jsOnTakePictureFinished;
	private final byte[] data;
	/**
	 * A value above zero limits that side of the saved picture; zero or less leaves that side
	 * unconstrained.
	 */
	private final int nTakePictureWidth;
	private final int nTakePictureHeight;

	//region Public methods
	public OnPictureTakenCallable(XOneCameraView vXOneCameraView, IXoneObject dataObject, String sPropName,
								  Function jsOnTakePictureFinished, byte[] data, int nTakePictureWidth, int nTakePictureHeight) {
		this.vXOneCameraView = vXOneCameraView;
		this.dataObject = dataObject;
		this.sPropName = sPropName;
		this.jsOnTakePictureFinished = jsOnTakePictureFinished;
		this.data = data;
		this.nTakePictureWidth = nTakePictureWidth;
		this.nTakePictureHeight = nTakePictureHeight;
	}
	//endregion

	@Override
	public Void call() {
		try {
			// The finally block below sets this back to null, so a second call without a new
			// target fails here with IllegalStateException.
			final File targetPhoto = vXOneCameraView.getTargetPhoto();

			if (targetPhoto == null) {
				throw new IllegalStateException("Target photo path not set");
			}

			final File destParentFile = targetPhoto.getParentFile();

			// The directory is created only when it is missing, and an mkdirs failure becomes an
			// IOException that reaches handleError.
			if ((destParentFile != null) && (!destParentFile.exists()) && (!destParentFile.mkdirs())) {
				throw new IOException("Cannot create parent directory " + destParentFile.getAbsolutePath());
			}

			// The branch comes from which limits are above zero, e.g. width 800 and height 0 picks
			// resizeImageByWidth; each resize call gets the same 90 argument.
			if(nTakePictureWidth > 0 && nTakePictureHeight > 0){
				PicturesUtils.resizeImageByWidthAndHeight(data, targetPhoto, nTakePictureWidth, nTakePictureHeight, 90);
			} else if (nTakePictureWidth > 0){
				PicturesUtils.resizeImageByWidth(data, targetPhoto, nTakePictureWidth, 90);
			} else if(nTakePictureHeight > 0){
				PicturesUtils.resizeImageByHeight(data, targetPhoto, nTakePictureHeight, 90);
			} else {
				// With no limits the captured bytes are written unchanged, and the stream is
				// closed even if the write throws.
				final FileOutputStream os = new FileOutputStream(targetPhoto);

				try {
					os.write(data);
				} finally {
					Utils.closeSafely(os);
				}
			}

			// This device rule matches only that exact manufacturer and model string, and it
			// rotates the file that was already saved.
			if(Build.MANUFACTURER.equals("Xiaomi") && Build.MODEL.equals("Redmi Note 8T")){
				PicturesUtils.rotateFile(targetPhoto, 180);
			}

			final String sTargetPhotoName = targetPhoto.getName();

			// Only the file name is stored, not its path; a null data object or empty property
			// name skips the store without an error.
			if ((dataObject != null) && (!TextUtils.isEmpty(sPropName))) {
				dataObject.put(sPropName, sTargetPhotoName);
			}

			vXOneCameraView.showFilePreviewView(targetPhoto);

			vXOneCameraView.invokeCallback(jsOnTakePictureFinished, sTargetPhotoName);
		} catch (Exception e) {
			if (vXOneCameraView != null) {
				vXOneCameraView.handleError(e);
			} else {
				e.printStackTrace();
			}
		} finally {
			vXOneCameraView.setTargetPhoto(null);
		}

		return null;
	}

	//region Private methods
	@SuppressWarnings("unused")
	private void addExifMetadata(File file) throws IOException {
		// Reads the sensor rotation from the view and the device orientation from the context,
		// maps the pair to an EXIF value and writes it into the file.
		final SensorRotationValues rotation = vXOneCameraView.getSensorRotation();
		final DeviceOrientationValues deviceRotation = GetOrientationFromSensor.getDeviceOrientation(vXOneCameraView.getContext());

		final int orientation = getExifOrientationValue(rotation, deviceRotation);

		addExifOrientation(file, orientation);
	}

	/**
	 * Writes the given EXIF orientation value to the dest file
	 */
	private void addExifOrientation(File destFile, int orientation) throws IOException {
		// saveAttributes rewrites the file on disk with the new orientation tag.
		ExifInterface ei = new ExifInterface(destFile.getAbsolutePath());
		ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		ei.saveAttributes();
	}

	/**
	 * Sensor rotations 0 and 180 share one table and 90 and 270 share another, e.g. Degrees90 with
	 * Landscape gives ORIENTATION_NORMAL, while Degrees0 with Landscape gives
	 * ORIENTATION_ROTATE_270.
	 */
	private static int getExifOrientationValue(SensorRotationValues rotation,
											   DeviceOrientationValues deviceRotationValues) {
		switch (rotation) {
			case Degrees0:
			case Degrees180:
				switch (deviceRotationValues){
					case Portrait:
						return ExifInterface.ORIENTATION_NORMAL;
					case Landscape:
						return ExifInterface.ORIENTATION_ROTATE_270;
					case ReversePortrait:
						return ExifInterface.ORIENTATION_ROTATE_180;
					case ReverseLandscape:
						return ExifInterface.ORIENTATION_ROTATE_90;
					default:
						throw new RuntimeException("Dead code!");
				}
			case Degrees90:
			case Degrees270:
				switch (deviceRotationValues){
					case Portrait:
						return ExifInterface.ORIENTATION_ROTATE_90;
					case Landscape:
						return ExifInterface.ORIENTATION_NORMAL;
					case ReversePortrait:
						return ExifInterface.ORIENTATION_ROTATE_270;
					case ReverseLandscape:
						return ExifInterface.ORIENTATION_ROTATE_180;
					default:
						throw new RuntimeException("Dead code!");
				}
			default:
				throw new RuntimeException("Dead code!");
		}
	}
	//endregion
}
