package com.pelvera.android.blelibrary.core.callback;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

public interface MtuCallback {
    /**
     * Called when the MTU has been changed; mtu is the new value.
     */
    void onMtuChanged(@NonNull final BluetoothDevice device, final int mtu);
}
