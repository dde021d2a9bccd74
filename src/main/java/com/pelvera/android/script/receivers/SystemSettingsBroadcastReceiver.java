package com.pelvera.android.script.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvera.android.script.runtimeobjects.SystemSettings;

public class SystemSettingsBroadcastReceiver extends BroadcastReceiver {
    private final SystemSettings systemSettings;

    public SystemSettingsBroadcastReceiver(final SystemSettings settings) {
        systemSettings = settings;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            if (intent != null) {
                final Bundle b = intent.getExtras();

                if (b != null) {
                    // Bundle.getBoolean returns false when "result" is absent.
                    systemSettings.setResult(b.getBoolean("result"));
                }
            }
        } finally {
                // setFinished is called only after unregistering returns normally, since it
                // follows in the same block.
                context.unregisterReceiver(this);
                systemSettings.setFinished(true);
        }
    }
}
