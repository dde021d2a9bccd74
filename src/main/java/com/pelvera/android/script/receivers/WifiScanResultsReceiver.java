package com.pelvera.android.script.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.XOneWifiManager;
import com.pelvera.interfaces.IXoneObject;

/**
 * Waits for the end of a Wi-Fi scan started by a script and hands it back to the manager, with the
 * "self" object the script had when it started the scan.
 */
public class WifiScanResultsReceiver extends BroadcastReceiver {

    private final XOneWifiManager wifiManager;
    private IXoneObject selfObject;

    public WifiScanResultsReceiver(XOneWifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }

    /**
     * Captures the current global "self"; called before each scan.
     */
    public void updateSelfObject() {
        Object self = XOneJavascript.getGlobalScope() == null ? null : XOneJavascript.getGlobalScope().get("self");
        selfObject = self instanceof IXoneObject ? (IXoneObject) self : null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            return;
        }

        wifiManager.onWifiScanFinished(selfObject);
    }
}
