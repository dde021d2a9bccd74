package com.pelvera.android.framework.data;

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
