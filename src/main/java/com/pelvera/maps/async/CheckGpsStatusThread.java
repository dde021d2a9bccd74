package com.pelvera.maps.async;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.pelvera.android.utils.Utils;
import com.pelvera.maps.R;
import com.pelvera.maps.tracking.TrackingUtils;

/**
 * Watches the GPS provider while the GPS service runs. Every 10 seconds it checks the provider;
 * each time GPS is found switched off (at the first check, or after having been on), it shows a
 * hint and opens the location settings screen, unless a location screen is already on top.
 * Devices without GPS hardware are not checked. It ends when interrupted.
 */
public class CheckGpsStatusThread extends Thread {

    private static final String TAG = "CheckGpsStatusThread";
    private static final long CHECK_INTERVAL = 10000L;

    private final Context context;
    private final Handler uiHandler;
    private boolean bWasEnabled;

    public CheckGpsStatusThread(Context context) {
        super(TAG);
        this.context = context.getApplicationContext();
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.bWasEnabled = true;
    }

    @Override
    public void run() {
        if (!Utils.isGpsHardwarePresent(context)) {
            return;
        }

        while (!isInterrupted()) {
            try {
                checkGpsStatus();
            } catch (Exception e) {
                Utils.DebugLog(TAG, e);
            }

            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void checkGpsStatus() {
        final boolean bEnabled = TrackingUtils.isGpsProviderEnabled(context);

        if (bEnabled) {
            bWasEnabled = true;
            return;
        }

        // Only the change to "off" prompts, so the settings screen isn't reopened every time.
        if (!bWasEnabled) {
            return;
        }
        bWasEnabled = false;

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (TrackingUtils.isLocationSourcesWindowVisible(activityManager)) {
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.please_enable_gps_location_services, Toast.LENGTH_LONG).show();

                final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Started from the application context, not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    Utils.DebugLog(TAG, e);
                }
            }
        });
    }
}
