package com.pelvera.android.script.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.script.adapters.BluetoothListViewAdapter;

import java.lang.ref.WeakReference;

public class BluetoothDiscovery extends BroadcastReceiver {
    /**
     * A weak reference lets the activity be garbage-collected while this receiver is still
     * registered.
     */
    private final WeakReference<BluetoothDeviceSelector> weakReferenceActivity;

    public BluetoothDiscovery(final BluetoothDeviceSelector activity) {
        weakReferenceActivity = new WeakReference<>(activity);
    }

    private BluetoothDeviceSelector getActivity() {
        final BluetoothDeviceSelector activity = weakReferenceActivity.get();

        if (activity == null) {
            return null;
        }

        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so on older releases an
        // uncollected activity is treated as usable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                return null;
            }
        }

        return activity;
    }

    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (!isBluetoothBroadcast(action)) {
            return;
        }

        final BluetoothDeviceSelector activity = getActivity();

        if (activity == null) {
            return;
        }

        final BluetoothListViewAdapter adapter = activity.getAdapter();

        if (adapter == null) {
            return;
        }

        // Restart discovery whenever it finishes
        if (!TextUtils.isEmpty(action) &&
                action.compareTo(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) == 0) {
            // getDefaultAdapter returns null on devices without Bluetooth, hence the check. The
            // return afterwards keeps the finish broadcast, which has no device extra, away from
            // addDevice.
            final BluetoothAdapter bluetoothDefaultAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothDefaultAdapter != null) {
                bluetoothDefaultAdapter.startDiscovery();
            }

            return;
        }

        final BluetoothDevice device =
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        if (device == null) {
            return;
        }

        // The same device can arrive here more than once, through name or class changes and
        // through each restarted scan. The adapter receives every such report.
        adapter.addDevice(device);
    }

    /**
     * Accepts exactly the four actions that onReceive handles. A null or empty action is rejected
     * before the switch, because switching on a null String throws NullPointerException.
     */
    private boolean isBluetoothBroadcast(final String action) {
        if (TextUtils.isEmpty(action)) {
            return false;
        }

        switch (action) {
            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
            case BluetoothDevice.ACTION_CLASS_CHANGED:
            case BluetoothDevice.ACTION_FOUND:
            case BluetoothDevice.ACTION_NAME_CHANGED:
                return true;

            default:
                return false;
        }
    }
}
