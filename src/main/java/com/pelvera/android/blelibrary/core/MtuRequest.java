/*
 * Asks the BleManager for a new MTU size, keeping the clamped size and passing the MTU reported
 * back to an optional MtuCallback. Each fluent setter calls the base class and returns this as an
 * MtuRequest, so chained calls can still reach the MTU-specific methods.
 */
package com.pelvera.android.blelibrary.core;

import android.bluetooth.BluetoothDevice;

import com.pelvera.android.blelibrary.core.callback.BeforeCallback;
import com.pelvera.android.blelibrary.core.callback.FailCallback;
import com.pelvera.android.blelibrary.core.callback.InvalidRequestCallback;
import com.pelvera.android.blelibrary.core.callback.MtuCallback;
import com.pelvera.android.blelibrary.core.callback.SuccessCallback;

/**
 * A dedicated operation on the {@link BleManager} that changes to attempted MTU connection parameter.
 *
 */
public final class MtuRequest extends SimpleValueRequest<MtuCallback> implements Operation {
    private final int value;

    MtuRequest(final Type type,
               final int value) {
        super(type);
        // The requested size is clamped to the range 23 to 517. For example, 600 becomes 517, 10
        // becomes 23 and 185 is kept unchanged.
        this.value = Math.max(23, Math.min(517, value));
    }

    @Override
    MtuRequest setManager(final BleManager manager) {
        super.setManager(manager);
        return this;
    }

    @Override
    public MtuRequest done(final SuccessCallback callback) {
        super.done(callback);
        return this;
    }

    @Override
    public MtuRequest fail(final FailCallback callback) {
        super.fail(callback);
        return this;
    }

    @Override
    public MtuRequest invalid(final InvalidRequestCallback callback) {
        super.invalid(callback);
        return this;
    }

    @Override
    public MtuRequest before(final BeforeCallback callback) {
        super.before(callback);
        return this;
    }

    @Override
    public MtuRequest with(final MtuCallback callback) {
        super.with(callback);
        return this;
    }

    void notifyMtuChanged(final BluetoothDevice device,
                          final int mtu) {
        // The callback is optional and only set through with(). Without one, the reported MTU is
        // dropped here.
        if (valueCallback != null) {
            valueCallback.onMtuChanged(device, mtu);
        }
    }

    /**
     * Returns the clamped value from the constructor, not necessarily the number the caller asked
     * for.
     */
    int getRequiredMtu() {
        return value;
    }
}
