/*
 * Stores the string decoded from the latest received BLE data packet, so a caller can read it
 * afterwards through getResponse.
 */
package com.pelvera.android.script.callbacks;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.pelvera.android.blelibrary.core.callback.DataReceivedCallback;
import com.pelvera.android.blelibrary.core.data.Data;

public class GetResponseMinitsCallback implements DataReceivedCallback {

    private String sResponse;

    public GetResponseMinitsCallback() {}

    @Override
    public void onDataReceived(BluetoothDevice bluetoothDevice, Data data) {
        sResponse = data.getStringValue(0);
    }

    public String getResponse() {
        // A null or empty response is returned as "".
        return TextUtils.isEmpty(sResponse) ? "" : sResponse;
    }
}
