package com.pelvera.android.framework.data;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.zxing.Result;

/**
 * A decoded barcode: its text and the name of its format.
 */
public class ScanResult {

	private final String sCode;
	private final String sFormat;

	public ScanResult(Result result) {
		this(result.getText(), result.getBarcodeFormat() == null ? "" : result.getBarcodeFormat().name());
	}

	public ScanResult(FirebaseVisionBarcode barcode) {
		this(barcode.getRawValue(), toFormatName(barcode.getFormat()));
	}

	/**
	 * Firebase format constants named as the ZXing formats, so both readers report the same
	 * names.
	 */
	private static String toFormatName(int nFormat) {
		switch (nFormat) {
			case FirebaseVisionBarcode.FORMAT_CODE_128:
				return "CODE_128";
			case FirebaseVisionBarcode.FORMAT_CODE_39:
				return "CODE_39";
			case FirebaseVisionBarcode.FORMAT_CODE_93:
				return "CODE_93";
			case FirebaseVisionBarcode.FORMAT_CODABAR:
				return "CODABAR";
			case FirebaseVisionBarcode.FORMAT_DATA_MATRIX:
				return "DATA_MATRIX";
			case FirebaseVisionBarcode.FORMAT_EAN_13:
				return "EAN_13";
			case FirebaseVisionBarcode.FORMAT_EAN_8:
				return "EAN_8";
			case FirebaseVisionBarcode.FORMAT_ITF:
				return "ITF";
			case FirebaseVisionBarcode.FORMAT_QR_CODE:
				return "QR_CODE";
			case FirebaseVisionBarcode.FORMAT_UPC_A:
				return "UPC_A";
			case FirebaseVisionBarcode.FORMAT_UPC_E:
				return "UPC_E";
			case FirebaseVisionBarcode.FORMAT_PDF417:
				return "PDF_417";
			case FirebaseVisionBarcode.FORMAT_AZTEC:
				return "AZTEC";
			default:
				return "";
		}
	}

	public ScanResult(String sCode, String sFormat) {
		this.sCode = sCode;
		this.sFormat = sFormat;
	}

	public String getCode() {
		return sCode;
	}

	public String getFormat() {
		return sFormat;
	}
}
