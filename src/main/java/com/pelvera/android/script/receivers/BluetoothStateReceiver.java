package com.pelvera.android.script.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;

import xone.utils.IntentUtils;

public class BluetoothStateReceiver extends BroadcastReceiver {
    private final BluetoothSerialPort bluetoothSerialPort;

    public BluetoothStateReceiver(final BluetoothSerialPort serialPort) {
        bluetoothSerialPort = serialPort;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = IntentUtils.SafeGetAction(intent);

        // Testing isEmpty first avoids calling equals on a null action.
        if (!TextUtils.isEmpty(action) &&
                action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            bluetoothSerialPort.setBluetoothState(
                    intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR
                    )
            );
        } else {
            // Any other action, including a null or empty one, reports 0 instead of a value read
            // from the intent.
            bluetoothSerialPort.setBluetoothState(
                    0
            );
        }
    }
}
