package com.pelvera.android.script.threads;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.callbacks.ScriptCallable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands the results of a finished Wi-Fi scan to the script's onWifiNetworksScanned function, as an
 * array of objects with ssid, bssid, capabilities, level (dBm) and frequency (MHz).
 */
public class WifiScanCallbackThread extends Thread {

    private final Context context;
    private final IXoneApp app;
    private final WifiManager wifiManager;
    private final org.mozilla.javascript.Function jsCallback;
    private final IXoneObject selfObject;

    public WifiScanCallbackThread(Context context, IXoneApp app, WifiManager wifiManager,
                                  org.mozilla.javascript.Function jsCallback, IXoneObject selfObject) {
        super("WifiScanCallbackThread");
        this.context = context.getApplicationContext();
        this.app = app;
        this.wifiManager = wifiManager;
        this.jsCallback = jsCallback;
        this.selfObject = selfObject;
    }

    @Override
    public void run() {
        List<ScanResult> lstResults = wifiManager.getScanResults();
        List<Object> lstNetworks = new ArrayList<>();

        if (lstResults != null) {
            for (ScanResult result : lstResults) {
                Map<String, Object> network = new LinkedHashMap<>();
                network.put("ssid", result.SSID);
                network.put("bssid", result.BSSID);
                network.put("capabilities", result.capabilities);
                network.put("level", result.level);
                network.put("frequency", result.frequency);
                lstNetworks.add(TypeConverter.toJavascript(network));
            }
        }

        IXoneAndroidApp androidApp = app instanceof IXoneAndroidApp ? (IXoneAndroidApp) app : (IXoneAndroidApp) context;
        new ScriptCallable(androidApp, selfObject, jsCallback, TypeConverter.toJavascript(lstNetworks)).call();
    }
}
