package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.blelibrary.core.callback.SuccessCallback;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import org.mozilla.javascript.Function;

/**
 * Runs the script function once the connection is ready, with the device MAC address.
 * Script errors go to the last edit view, or to the log when there is none.
 */
public class JavascriptOnConnectedCallback implements SuccessCallback {

    private final IXoneAndroidApp app;
    private final Function jsCallback;

    public JavascriptOnConnectedCallback(IXoneAndroidApp app, Function jsCallback) {
        this.app = app;
        this.jsCallback = jsCallback;
    }

    @Override
    public void onRequestCompleted(@NonNull BluetoothDevice device) {
        if (jsCallback == null) {
            return;
        }

        try {
            XOneJavascript.run(jsCallback, device.getAddress());
        } catch (Exception e) {
            handleError(e);
        }
    }

    private void handleError(Throwable e) {
        FragmentActivity lastEditView = app == null ? null : app.getLastEditView();

        if (lastEditView instanceof IXoneActivity && !((IXoneActivity) lastEditView).isDestroyedCompat()) {
            ((IXoneActivity) lastEditView).handleError(e);
        } else {
            e.printStackTrace();
        }
    }
}
