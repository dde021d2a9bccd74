package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

/**
 * Connection events of a {@link BleManager}, delivered on the main thread.
 */
public interface BleManagerCallbacks {

    void onDeviceConnecting(@NonNull final BluetoothDevice device);

    void onDeviceConnected(@NonNull final BluetoothDevice device);

    void onDeviceDisconnecting(@NonNull final BluetoothDevice device);

    void onDeviceDisconnected(@NonNull final BluetoothDevice device);

    /** The link was lost without a disconnect having been asked for. */
    void onLinkLossOccurred(@NonNull final BluetoothDevice device);

    void onServicesDiscovered(@NonNull final BluetoothDevice device, final boolean optionalServicesFound);

    /** The services were checked and the initialization requests have run. */
    void onDeviceReady(@NonNull final BluetoothDevice device);

    void onBondingRequired(@NonNull final BluetoothDevice device);

    void onBonded(@NonNull final BluetoothDevice device);

    void onBondingFailed(@NonNull final BluetoothDevice device);

    void onError(@NonNull final BluetoothDevice device, @NonNull final String message, final int errorCode);

    /** The device lacks the required services. */
    void onDeviceNotSupported(@NonNull final BluetoothDevice device);

    void onBatteryValueReceived(@NonNull final BluetoothDevice device, final int value);

    boolean shouldEnableBatteryLevelNotifications(@NonNull final BluetoothDevice device);
}
