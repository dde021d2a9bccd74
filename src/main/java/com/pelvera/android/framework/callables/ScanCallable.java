/*
 * Decodes a barcode from one camera preview frame, given either as raw YUV bytes with a size or as
 * a CameraX ImageProxy. It uses Firebase ML Vision or a ZXing reader and passes any new code to a
 * JavaScript handler. call stops early when the view is gone, there is no handler, or codes were
 * already found by the caller. The shared list of accepted codes keeps the same code from reaching
 * the handler twice. The ImageProxy is closed in the finally block on every path.
 */
package com.pelvera.android.framework.callables;

import android.content.Context;
import android.graphics.ImageFormat;
import android.text.TextUtils;

import androidx.camera.core.ImageProxy;

import com.google.android.cameraview.other.CameraTools;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pelvera.android.framework.data.ScanResult;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventOnCodeScanned;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.BarcodeData;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;

public class ScanCallable implements Callable<Void> {

	/**
	 * The view can be collected while a scan is pending, so every access goes through
	 * getCameraView, which then returns null.
	 */
	private final WeakReference<XOneCameraView> weakReferenceCameraView;
	private final IXoneObject dataObject;
	private final String sPropName;
	private final Function jsOnCodeScanned;
	/**
	 * Shared with the caller across frames: invokeCallback skips codes already in it and adds a
	 * code once the handler accepts it.
	 */
	private final CopyOnWriteArrayList<BarcodeData> lstCodes;
	private final String sCameraApi;
	private final boolean bUseFirebase;
	private final String sCodeType;
	private final Reader reader;
	private final byte[] data;
	private final ImageProxy image;
	private final int nWidth;
	private final int nHeight;
	/**
	 * When it is not empty, only its first entry is reported and no decoding runs.
	 */
	private final ArrayList<BarcodeData> lstScannedCodes;

	//region Constructors
	public ScanCallable(XOneCameraView cameraView, IXoneObject dataObject, String sPropName,
						Function jsOnCodeScanned, CopyOnWriteArrayList<BarcodeData> lstCodes,
						String sCameraApi, boolean bUseFirebase, String sCodeType,
						Reader reader, byte[] data, int nWidth, int nHeight, ArrayList<BarcodeData> lstScannedCodes) {
		this.weakReferenceCameraView = new WeakReference<>(cameraView);
		this.dataObject = dataObject;
		this.sPropName = sPropName;
		this.jsOnCodeScanned = jsOnCodeScanned;
		this.lstCodes = lstCodes;
		this.sCameraApi = sCameraApi;
		this.bUseFirebase = bUseFirebase;
		this.sCodeType = sCodeType;
		this.reader = reader;
		this.data = data;
		// With no ImageProxy, the Firebase path builds the image from these bytes and an explicit
		// width, height and format.
		this.image = null;
		this.nWidth = nWidth;
		this.nHeight = nHeight;
		this.lstScannedCodes = lstScannedCodes;
	}

	public ScanCallable(XOneCameraView cameraView, IXoneObject dataObject, String sPropName,
						Function jsOnCodeScanned, CopyOnWriteArrayList<BarcodeData> lstCodes,
						String sCameraApi, boolean bUseFirebase, String sCodeType,
						Reader reader, ImageProxy image, ArrayList<BarcodeData> lstScannedCodes) {
		this.weakReferenceCameraView = new WeakReference<>(cameraView);
		this.dataObject = dataObject;
		this.sPropName = sPropName;
		this.jsOnCodeScanned = jsOnCodeScanned;
		this.lstCodes = lstCodes;
		this.sCameraApi = sCameraApi;
		this.bUseFirebase = bUseFirebase;
		this.sCodeType = sCodeType;
		this.reader = reader;
		this.data = null;
		this.image = image;
		// This constructor leaves data null, so the ZXing path returns no result for frames built
		// this way.
		this.nWidth = image.getWidth();
		this.nHeight = image.getHeight();
		this.lstScannedCodes = lstScannedCodes;
	}
	//endregion

	@Override
	public Void call() {
		try {
			// The view can be gone or its activity destroyed before the scan starts, and then
			// nothing is decoded.
			if (getCameraView() == null) {
				return null;
			}

			//region Check for external events
			if (jsOnCodeScanned == null) {
				return null;
			}

			if ((lstScannedCodes != null) && (lstScannedCodes.size() > 0)) {
				invokeCallback(lstScannedCodes.get(0));
				return null;
			}
			//endregion

			ScanResult result;

			//region Firebase..?
			if (bUseFirebase) {
				result = getResultWithFirebase(
					data,
					image,
					nWidth,
					nHeight);
			}
			//endregion
			//region ..or Zxing?
			else {
				if (reader == null) {
					return null;
				}

				result = getResultWithZxing(
					data,
					nWidth,
					nHeight);
			}
			//endregion

			if (result == null) {
				return null;
			}

			// Checked again because decoding runs in between, and the view or its activity can be
			// gone by then.
			if (getCameraView() == null) {
				return null;
			}

			invokeCallback(new BarcodeData(result.getCode(), result.getFormat()));
		} catch (ArrayIndexOutOfBoundsException e) {
			Utils.DebugLog("XOneAndroidFramework", "Error while scanning camera preview frame for barcodes. Device probably has a faulty camera driver");
		} catch (Exception e) {
			final XOneCameraView cameraView = getCameraView();

			if (cameraView != null) {
				cameraView.handleError(e);
			} else {
				e.printStackTrace();
			}
		} finally {
			CameraTools.closeSafely(image);
		}

		return null;
	}

	//region Private methods
	private ScanResult getResultWithZxing(byte[] data, int nWidth, int nHeight) {
		if (data == null) {
			return null;
		}

		//region Try and decode the data
		Result result = tryDecodeWithZxing(data);

		if (result != null) {
			return new ScanResult(result);
		}
		//endregion

		//region Rotate data clockwise 90 degrees and test
		final byte[] rotated90 = CameraTools.rotateCw(data, nWidth, nHeight);

		result = tryDecodeWithZxing(rotated90, nHeight, nWidth);

		if (result != null) {
			return new ScanResult(result);
		}
		//endregion

		//region Rotate data 180 degrees and test
		final byte[] rotated180 = CameraTools.rotate180(rotated90, nHeight, nWidth);

		result = tryDecodeWithZxing(rotated180, nHeight, nWidth);

		if (result != null) {
			return new ScanResult(result);
		}
		//endregion

		//region Rotate data anticlockwise 90 degrees and test, then give up
		final byte[] rotated270 = CameraTools.rotateCcw(rotated180, nHeight, nWidth);

		result = tryDecodeWithZxing(rotated270);

		if (result != null) {
			return new ScanResult(result);
		}
		//endregion

		//region Return no result
		return null;
		//endregion
	}

	/**
	 * Any exception, including a rotation other than 0, 90, 180 or 270 or a failed detection, is
	 * swallowed and gives null, so call reports nothing for that frame.
	 */
	private ScanResult getResultWithFirebase(byte[] data, ImageProxy image, int nWidth, int nHeight) {
		try {
			FirebaseVisionBarcodeDetectorOptions.Builder options = new FirebaseVisionBarcodeDetectorOptions.Builder();

			final FirebaseVisionImage firebaseImage;

			if (image != null) {
				firebaseImage = FirebaseVisionImage.fromMediaImage(image.getImage(), toFirebaseRotation(image));
			} else {
				if (data == null) {
					throw new IllegalStateException("Source image data cannot be null");
				}

				FirebaseVisionImageMetadata.Builder details = new FirebaseVisionImageMetadata.Builder();

				details.setWidth(nWidth);
				details.setHeight(nHeight);

				// Only the exact value "v1" selects NV21; any other value selects YV12.
				if (sCameraApi.equals("v1")) {
					details.setFormat(ImageFormat.NV21);
				} else {
					details.setFormat(ImageFormat.YV12);
				}

				firebaseImage = FirebaseVisionImage.fromByteArray(data, details.build());
			}

			// The options get a bit mask built from the comma-separated type names.
			options.setBarcodeFormats(toFirebaseBarcodeFormat(sCodeType));

			// Tasks.await blocks until detection finishes and throws if called on the main thread,
			// which the catch below turns into a null result.
			List<FirebaseVisionBarcode> barcodes = Tasks.await(FirebaseVision.getInstance().getVisionBarcodeDetector(options.build()).detectInImage(firebaseImage));

			if ((barcodes != null) && (barcodes.size() > 0)) {
				// Only the first detected barcode is used, even when the frame holds several.
				final FirebaseVisionBarcode barcode = barcodes.get(0);

				return new ScanResult(barcode);
			}
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * ORs the flag of each comma-separated name, e.g. "qrcode,ean13" gives FORMAT_QR_CODE |
	 * FORMAT_EAN_13. Names are not trimmed, so " ean13" with a leading space adds nothing.
	 */
	private static int toFirebaseBarcodeFormat(String sCode) {
		if (TextUtils.isEmpty(sCode)) {
			return 0;
		}

		int ret = 0;

		if (!sCode.contains(",")) {
			ret |= getFirebaseBarcodeFormatInteger(sCode);
		} else {
			String[] codes = sCode.split(",");

			for (String s : codes) {
				ret |= getFirebaseBarcodeFormatInteger(s);
			}
		}

		return ret;
	}

	/**
	 * Names are case-sensitive, and an unknown name gives 0, which leaves the mask unchanged.
	 */
	private static int getFirebaseBarcodeFormatInteger(String sCode) {
		int ret = 0;

		switch (sCode) {
			case "code39":
				ret = FirebaseVisionBarcode.FORMAT_CODE_39;
				break;
			case "code93":
				ret = FirebaseVisionBarcode.FORMAT_CODE_93;
				break;
			case "code128":
				ret = FirebaseVisionBarcode.FORMAT_CODE_128;
				break;
			case "pdf417":
				ret = FirebaseVisionBarcode.FORMAT_PDF417;
				break;
			case "ean13":
				ret = FirebaseVisionBarcode.FORMAT_EAN_13;
				break;
			case "ean8":
				ret = FirebaseVisionBarcode.FORMAT_EAN_8;
				break;
			case "interleaved2of5":
				ret = FirebaseVisionBarcode.FORMAT_ITF;
				break;
			case "upca":
				ret = FirebaseVisionBarcode.FORMAT_UPC_A;
				break;
			case "upce":
				ret = FirebaseVisionBarcode.FORMAT_UPC_E;
				break;
			case "qrcode":
				ret = FirebaseVisionBarcode.FORMAT_QR_CODE;
				break;
			case "aztec":
				ret = FirebaseVisionBarcode.FORMAT_AZTEC;
				break;
			case "datamatrix":
				ret = FirebaseVisionBarcode.FORMAT_DATA_MATRIX;
				break;
			case "codabar":
				ret = FirebaseVisionBarcode.FORMAT_CODABAR;
				break;
		}

		return ret;
	}

	/**
	 * Uses the frame's original size, so it suits only arrays in the original width-by-height
	 * layout.
	 */
	private Result tryDecodeWithZxing(byte[] data) {
		return tryDecodeWithZxing(data, nWidth, nHeight);
	}

	private Result tryDecodeWithZxing(byte[] data, int nWidth, int nHeight) {
		if (reader == null) {
			return null;
		}

		try {
			// The whole frame is the crop area and it is not mirrored; not-found, checksum and
			// format errors give null, while any other exception reaches call.
			final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, nWidth, nHeight, 0, 0, nWidth, nHeight, false);
			final HybridBinarizer binarizer = new HybridBinarizer(source);
			final BinaryBitmap bitmap = new BinaryBitmap(binarizer);

			return reader.decode(bitmap);
		} catch (NotFoundException | ChecksumException | FormatException ignored) {
		}

		return null;
	}

	/**
	 * Also returns null when the view's context is an IXoneActivity that reports itself destroyed.
	 */
	private XOneCameraView getCameraView() {
		final XOneCameraView cameraView = weakReferenceCameraView.get();

		if (cameraView == null) {
			return null;
		}

		//region Check if activity is destroyed
		final Context c = cameraView.getContext();

		if (c instanceof IXoneActivity) {
			if (((IXoneActivity) c).isDestroyedCompat()) {
				return null;
			}
		}
		//endregion

		return cameraView;
	}

	/**
	 * Empty codes and codes already in the shared list are dropped. Otherwise the handler runs,
	 * and its return value decides whether the code is recorded: Boolean true, a NativeObject
	 * whose "result" is true or missing, or any other value adds it. A code the handler rejects
	 * can reach it again on a later frame.
	 */
	private void invokeCallback(BarcodeData code) {
		String sCode = code.getData();

		if (TextUtils.isEmpty(sCode)) {
			return;
		}

		String sFormat = code.getFormat();

		if (lstCodes.contains(code)) {
			return;
		}

		// dataObject must be non-null here, since its owner app is read for the event.
		EventOnCodeScanned onCodeScanned = new EventOnCodeScanned(dataObject.getOwnerApp(), dataObject, sPropName, sCode, sFormat);

		Object bContinue = XOneJavascript.run(jsOnCodeScanned, onCodeScanned);

		if (bContinue instanceof Boolean) {
			if ((boolean) bContinue) {
				lstCodes.add(code);
			}
		} else if (bContinue instanceof NativeObject) {
			if (RhinoUtils.SafeGetBoolean((NativeObject) bContinue, "result", true)) {
				lstCodes.add(code);
			}
		} else {
			lstCodes.add(code);
		}
	}

	/**
	 * Maps CameraX rotation degrees to Firebase constants; any other value throws, and
	 * getResultWithFirebase turns that into a null result.
	 */
	private static int toFirebaseRotation(ImageProxy imageProxy) {
		final int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();

		switch (rotationDegrees) {
			case 0:
				return FirebaseVisionImageMetadata.ROTATION_0;
			case 90:
				return FirebaseVisionImageMetadata.ROTATION_90;
			case 180:
				return FirebaseVisionImageMetadata.ROTATION_180;
			case 270:
				return FirebaseVisionImageMetadata.ROTATION_270;
			default:
				throw new IllegalArgumentException("Rotation must be 0, 90, 180, or 270.");
		}
	}
	//endregion

}
