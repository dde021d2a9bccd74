/*
 * Adapts the platform BLE ScanCallback class to ScanCallbackInterface by passing each of the three
 * scan callbacks, with unchanged arguments, straight to the wrapped object.
 */
package com.pelvera.interfaces;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

/**
* Forwards the native ScanCallback events to a ScanCallbackInterface.
**/
public class ScanCallbackWrapper extends ScanCallback {
    /**
     * Receives every forwarded callback; the constructor does not check it, so a null here makes
     * each callback throw NullPointerException.
     */
    private final ScanCallbackInterface wrapped;

    public ScanCallbackWrapper(ScanCallbackInterface wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        wrapped.onScanResult(callbackType, result);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        wrapped.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        wrapped.onScanFailed(errorCode);
    }
}
