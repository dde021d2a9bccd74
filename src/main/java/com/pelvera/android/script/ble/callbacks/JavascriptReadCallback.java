package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

import com.pelvera.android.blelibrary.core.callback.DataReceivedCallback;
import com.pelvera.android.blelibrary.core.data.Data;
import com.pelvera.android.javascript.XOneJavascript;

import org.mozilla.javascript.Function;

/**
 * Hands each value read or notified to a script function, as (text, uint8): the value as a UTF-8
 * string and its first byte as an unsigned integer (0 when the value is empty).
 */
public class JavascriptReadCallback implements DataReceivedCallback {

    private final Function jsCallback;

    public JavascriptReadCallback(Function jsCallback) {
        this.jsCallback = jsCallback;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        if (jsCallback == null) {
            return;
        }

        String sValue = data.getStringValue(0);
        Integer nValue = data.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        try {
            XOneJavascript.run(jsCallback, sValue == null ? "" : sValue, nValue == null ? 0 : nValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
