package com.pelvera.android.script.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.script.runtimeobjects.BeaconyManager;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneAndroidApp;

public class BeaconyBluetoothStateReceiver extends BroadcastReceiver {
    private final BeaconyManager beaconyManager;

    public BeaconyBluetoothStateReceiver(final BeaconyManager beaconyManager) {
        this.beaconyManager = beaconyManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        try {
            final String action = intent.getAction();

            // TextUtils.equals accepts a null action, which counts as a mismatch and returns
            // early.
            if (!TextUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED))
                return;

            // A missing EXTRA_STATE yields BluetoothAdapter.ERROR, which matches no case, so the
            // manager receives "unknown".
            final int state =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            String strState = "unknown";

            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    strState = "off";
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    strState = "turning_off";
                    break;

                case BluetoothAdapter.STATE_ON:
                    strState = "on";
                    break;

                case BluetoothAdapter.STATE_TURNING_ON:
                    strState = "turning_on";
                    break;
            }

            beaconyManager.invokeOnBluetoothStateChange(strState);
        } catch (Exception ex) {
            // The error is reported to the last edit view only when it implements IErrorHandler. A
            // null context, an application that is not an IXoneAndroidApp, or any other activity
            // falls back to printing the stack trace.
            final IErrorHandler errorHandler = getLastEditView(context);

            if (errorHandler != null) {
                errorHandler.handleError(ex);
            } else {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the application context cast to IXoneAndroidApp, or null when the context is null or
     * the application does not implement that interface.
     */
    private IXoneAndroidApp getApp(final Context context) {
        if (context == null)
            return null;

        final Context appContext = context.getApplicationContext();

        if (appContext instanceof IXoneAndroidApp) {
            return (IXoneAndroidApp) appContext;
        }

        return null;
    }

    /**
     * Fetches the app's last edit view and returns it as an IErrorHandler. Returns null when there
     * is no app or when the activity does not implement the interface.
     */
    private IErrorHandler getLastEditView(final Context context) {
        final IXoneAndroidApp app = getApp(context);

        if (app == null) {
            return null;
        }

        final FragmentActivity activity = app.getLastEditView();

        if (activity instanceof IErrorHandler) {
            return (IErrorHandler) activity;
        }
        return null;
    }
}
