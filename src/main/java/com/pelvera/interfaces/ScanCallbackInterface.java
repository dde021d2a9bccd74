package com.pelvera.interfaces;

import android.bluetooth.le.ScanResult;

import java.util.List;

public interface ScanCallbackInterface {
    /**
     * Codes 1 to 4 equal the SCAN_FAILED_* values of android ScanCallback, so forwarded codes
     * compare directly. 0 means no error.
     */
    int NO_ERROR = 0;
    int SCAN_FAILED_ALREADY_STARTED = 1;
    int SCAN_FAILED_APPLICATION_REGISTRATION_FAILED = 2;
    int SCAN_FAILED_INTERNAL_ERROR = 3;
    int SCAN_FAILED_FEATURE_UNSUPPORTED = 4;

    // Callback when a BLE advertisement has been found.
    void onScanResult(int callbackType, ScanResult result);

    // Callback when batch results are delivered.
    void onBatchScanResults(List<ScanResult> results);

    // Callback when scan could not be started.
    void onScanFailed(int errorCode);
}
