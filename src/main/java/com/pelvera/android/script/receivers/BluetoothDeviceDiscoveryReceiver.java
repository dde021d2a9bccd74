package com.pelvera.android.script.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.script.runtimeobjects.BluetoothDeviceScript;
import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;

import xone.utils.IntentUtils;

public class BluetoothDeviceDiscoveryReceiver extends BroadcastReceiver {
    private final BluetoothSerialPort bluetoothSerialPort;

    public BluetoothDeviceDiscoveryReceiver(final BluetoothSerialPort bluetoothSerialPort) {
        this.bluetoothSerialPort = bluetoothSerialPort;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = IntentUtils.SafeGetAction(intent);

        if (TextUtils.isEmpty(action)) {
            return;
        }

        if (!BluetoothDevice.ACTION_FOUND.equals(action)) {
            return;
        }

        final BluetoothDevice device =
                (BluetoothDevice) IntentUtils.SafeGetParcelable(intent, BluetoothDevice.EXTRA_DEVICE);
        // The RSSI is read before the device check, so it is discarded when no device is present.
        final short rssi = IntentUtils.SafeGetShort(intent, BluetoothDevice.EXTRA_RSSI);

        if (device == null) {
            return;
        }

        // The device script gets the serial port's app data, so every discovered entry shares the
        // port's context.
        final BluetoothDeviceScript bdScript =
                new BluetoothDeviceScript(bluetoothSerialPort.getAppData(), device, rssi);

        bluetoothSerialPort.addBluetoothDevice(bdScript);
    }
}
