/*
 * Turns barcode broadcasts from several hardware scanner intent wedges into a scan string and
 * delivers it to the framework. onReceive calls getBarcodeData, which picks an extractor by intent
 * action. It then calls updateBarcodeProperty, which trims the text, drops it unless the framework
 * is running, and hands it either to a pending JavaScript callback on its own thread or to the
 * last edit view. The static sMode and jsCallback fields are set by requestSnopowScan and cleared
 * by it or by RunJsCallback, so a callback only sees scans that arrive after its request.
 * requestSnopowScan also writes scan commands to a serial port by broadcast, and openSnopowComPort
 * and closeSnopowComPort send power broadcasts.
 */
package com.pelvera.android.framework.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.enums.FrameworkStatus;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.mozilla.javascript.Function;

import xone.utils.BundleUtils;

public class HardwareBarcodeScannerReceiver extends BroadcastReceiver {
    public static final String DATAWEDGE_SCANNER_RESULT_ACTION = "com.symbol.datawedge.DWDEMO";

    private static final String INTENT_EXTRA_SYMBOL_DATAWEDGE_SCAN_DATA = "com.symbol.datawedge.data_string";
    private static final String INTENT_EXTRA_MOTOROLA_DATAWEDGE_SCAN_DATA = "com.motorolasolutions.emdk.datawedge.data_string";
    private static final String INTENT_EXTRA_DATA = "data";
    private static final String INTENT_EXTRA_BLUEBIRD_SCAN_DATA = "EXTRA_BARCODE_DECODING_DATA";

    public static final String SNOPOW_SCANNER_RESULT_ACTION = "com.android.tdc.uart.answer";
    private static final String INTENT_EXTRA_RESULT = "result";

    public static final String ITOS_SCANNER_RESULT_ACTION = "com.barcode.sendBroadcast";
    private static final String INTENT_EXTRA_BARCODE = "BARCODE";

    public static final String DATALOGIC_SCANNER_CATEGORY = "com.datalogic.decodewedge.decode_category";
    public static final String DATALOGIC_SCANNER_RESULT_ACTION = "com.datalogic.decodewedge.decode_action";
    private static final String INTENT_EXTRA_DATALOGIC_SCAN_DATA = "com.datalogic.decode.intentwedge.barcode_string";

    public static final String UNITECH_SCANNER_RESULT_ACTION = "unitech.scanservice.data";
    private static final String INTENT_EXTRA_TEXT = "text";

    /**
     * Set together by requestSnopowScan and cleared together after a manual scan or a stop. A scan
     * reaches the callback only while both are set.
     */
    static Function jsCallback;
    static String sMode;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Utils.DebugLog("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.onReceive() has been invoked");

            // getBarcodeData returns null for unknown actions or missing extras, and
            // updateBarcodeProperty treats null as empty and returns early.
            final String sScanResult = getBarcodeData(intent);
            updateBarcodeProperty(sScanResult);
        } catch (Exception e) {
            // Any exception from extraction or delivery is printed and passed to the last edit
            // view, if one exists.
            handleError(e);
        }
    }

    private static String getBarcodeData(Intent intent) {
        Utils.DebugLog("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.getBarcodeData() has been invoked");
        final String sIntentAction = intent.getAction();
        if (TextUtils.isEmpty(sIntentAction)) {
            Utils.DebugLog("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.getBarcodeData(): intent.getAction() is empty. Ignoring intent");
            return null;
        }

        // Every supported action carries its data in extras, so a broadcast without extras has
        // nothing to read.
        final Bundle extras = intent.getExtras();
        if (null == extras) {
            Utils.DebugLog("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.getBarcodeData(): intent.getExtras() == null. Ignoring intent");
            return null;
        }

        // Each wedge uses its own action. ITOS and Unitech need only one string extra, so they are
        // read inline, and an unlisted action gives null.
        switch (sIntentAction) {
            case DATAWEDGE_SCANNER_RESULT_ACTION:
                return getDataWedgeScanResult(extras);
            case SNOPOW_SCANNER_RESULT_ACTION:
                return getSnopowScanResult(extras);
            case DATALOGIC_SCANNER_RESULT_ACTION:
                return getDatalogicScanResult(extras);
            case ITOS_SCANNER_RESULT_ACTION:
                return BundleUtils.SafeGetString(extras, INTENT_EXTRA_BARCODE, null);
            case UNITECH_SCANNER_RESULT_ACTION:
                return BundleUtils.SafeGetString(extras, INTENT_EXTRA_TEXT, null);
            default:
                return null;
        }
    }

    /**
     * Tries the Symbol key, then the Motorola key, then the generic "data" key, and returns the
     * first non-empty string. Only when all three are empty does it fall back to the Bluebird byte
     * array, whose result is returned as is, possibly null.
     */
    private static String getDataWedgeScanResult(Bundle extras) {
        String sSymbolDatawedgeScanResult = BundleUtils.SafeGetString(extras, INTENT_EXTRA_SYMBOL_DATAWEDGE_SCAN_DATA, null);
        if (!TextUtils.isEmpty(sSymbolDatawedgeScanResult))
            return sSymbolDatawedgeScanResult;
        sSymbolDatawedgeScanResult = BundleUtils.SafeGetString(extras, INTENT_EXTRA_MOTOROLA_DATAWEDGE_SCAN_DATA, null);
        if (!TextUtils.isEmpty(sSymbolDatawedgeScanResult))
            return sSymbolDatawedgeScanResult;
        sSymbolDatawedgeScanResult = BundleUtils.SafeGetString(extras, INTENT_EXTRA_DATA, null);
        if (!TextUtils.isEmpty(sSymbolDatawedgeScanResult))
            return sSymbolDatawedgeScanResult;
        sSymbolDatawedgeScanResult = getBluebirdScanResult(extras);
        return sSymbolDatawedgeScanResult;
    }

    private static String getSnopowScanResult(Bundle extras) {
        // Snopow sends raw bytes in "result" rather than a string; if the bytes are missing the
        // result is null.
        final byte[] result = BundleUtils.SafeGetByteArray(extras, INTENT_EXTRA_RESULT);
        if (null == result) return null;
        String data = null;
        String rawData;
        // The charset constant is used from KitKat on; earlier releases pass the charset name and
        // fall back to the platform default charset if that name is rejected.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            rawData = new String(result, StandardCharsets.UTF_8);
        else
            try {
                rawData = new String(result, "UTF-8");
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
                rawData = new String(result);
            }

        // Only the text up to the first line break is taken as the scan result
        if (!TextUtils.isEmpty(rawData)) {
            // For example, "12345\r\n" yields "12345". Text with no CRLF leaves data null, and
            // empty text is returned as the empty string, which updateBarcodeProperty later skips.
            int firstnewline = rawData.indexOf("\r\n");
            if (firstnewline != -1)
                data = rawData.substring(0, firstnewline);
        } else
            data = rawData;
        return data;
    }

    private static String getDatalogicScanResult(Bundle extras) {
        return BundleUtils.SafeGetString(extras, INTENT_EXTRA_DATALOGIC_SCAN_DATA, null);
    }

    private static String getBluebirdScanResult(Bundle extras) {
        String data = null;
        // An absent or zero-length array leaves data null, so the DataWedge fallback chain ends in
        // null.
        final byte[] scanData = BundleUtils.SafeGetByteArray(extras, INTENT_EXTRA_BLUEBIRD_SCAN_DATA, null);
        if (null != scanData && scanData.length > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                data = new String(scanData, StandardCharsets.UTF_8);
            } else
                try {
                    data = new String(scanData, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                    data = new String(scanData);
                }
        }
        return data;
    }

    public static void updateBarcodeProperty(String sScanResult) {
        Utils.DebugLog("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.updateBarcodeProperty() invoked");
        if (TextUtils.isEmpty(sScanResult)) {
            Utils.DebugLog("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.updateBarcodeProperty(), empty barcode data received, skipping");
            return;
        }
        // Only one trailing newline is removed, because lastIndexOf finds the final character:
        // "123\n" becomes "123", while "123\n\n" becomes "123\n".
        if (sScanResult.endsWith("\n"))
            sScanResult = sScanResult.substring(0, sScanResult.lastIndexOf("\n"));

        // Scans that arrive while the framework is not running are dropped; NotLoggedInYet and
        // Running both pass this check.
        if (getFrameworkStatus() == FrameworkStatus.NotRunning) {
            Utils.DebugLog("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.updateBarcodeProperty(), framework is not running, skipping");
            return;
        }
        // A pending JavaScript callback takes priority over the edit view. The scan goes to the
        // callback on a new thread, off the receiver's thread, and the edit view receives nothing.
        if (!TextUtils.isEmpty(sMode) && jsCallback != null) {
            HardwareBarcodeScannerReceiver.RunJsCallback t = new HardwareBarcodeScannerReceiver.RunJsCallback(sScanResult);
            t.start();
            return;
        }

        // The last edit view is the activity that receives the scan. Only an XoneBaseActivity gets
        // it; any other IXoneActivity is passed over without notice.
        final IXoneActivity oneActivity = (IXoneActivity) xoneApp.get().getLastEditView();
        if (null == oneActivity) {
            Utils.DebugLog("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.updateBarcodeProperty(), no edit view is visible, skipping");
            return;
        }

        if (oneActivity instanceof XoneBaseActivity)
            ((XoneBaseActivity) oneActivity).updateBarcodePropertySerialTask(sScanResult);
    }


    /**
     * With no app data the status is NotRunning. With app data but no user, it is NotRunning if
     * the top task's package is unknown, NotLoggedInYet if this app's package is on top, and
     * Running if another app is on top. With a user it is always Running.
     */
    private static FrameworkStatus getFrameworkStatus() {
        final xoneApp xoneApp = com.pelvera.android.framework.xoneApp.get();
        final IXoneApp xoneAppData = xoneApp.appData();
        if (null == xoneAppData) return FrameworkStatus.NotRunning;

        final String sVisibleActivityPackageName = getVisibleActivityPackageName();
        if (null == xoneAppData.getUser()) {
            if (TextUtils.isEmpty(sVisibleActivityPackageName))
                return FrameworkStatus.NotRunning;

            return 0 == sVisibleActivityPackageName.compareTo(xoneApp.getPackageName()) ? FrameworkStatus.NotLoggedInYet : FrameworkStatus.Running;
        }

        return FrameworkStatus.Running;
    }


    public static String getVisibleActivityPackageName() {
        try {
            // Only the top task is requested. Any exception, including the one getActivityManager
            // throws when the service is missing, ends in null.
            final List<ActivityManager.RunningTaskInfo> runningTasks = getActivityManager().getRunningTasks(1);
            if (null == runningTasks || runningTasks.size() <= 0) {
                Utils.DebugLog("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.getVisibleActivityPackageName(): No running tasks found");
                return null;
            }

            final ActivityManager.RunningTaskInfo runningTask = runningTasks.get(0);
            if (null == runningTask) {
                Utils.DebugLog("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.getVisibleActivityPackageName(): runningTask == null");
                return null;
            }

            final ComponentName componentName = runningTask.topActivity;
            if (null == componentName) {
                Utils.DebugLog("XOneAndroidFramework", "HardwareBarcodeScannerReceiver.getVisibleActivityPackageName(): topActivity == null");
                return null;
            }

            return componentName.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void openSnopowComPort() {
        Utils.DebugLog("XOneAndroidFramework", "openSnopowComPort");
        // Broadcasts a power-on action for the scanner module; closeSnopowComPort sends the
        // matching power-off.
        final Intent intent = new Intent("com.android.tdc.module.poweron");
        xoneApp.get().sendBroadcast(intent);
    }

    public static void closeSnopowComPort() {
        Utils.DebugLog("XOneAndroidFramework", "closeSnopowComPort");
        final Intent intent = new Intent("com.android.tdc.module.poweroff");
        xoneApp.get().sendBroadcast(intent);
    }

    /**
     * Stores the mode and callback before sending the command. "stop" sends its command and clears
     * both fields, while "manual" and "continuous" send their own command and keep them. Any other
     * mode throws IllegalArgumentException, with the mode and callback still stored.
     */
    public static void requestSnopowScan(String newMode, Function callback) {
        sMode = newMode;
        jsCallback = callback;
        if (sMode.compareTo("stop") == 0) {
            HardwareBarcodeScannerReceiver.sendNewHexadecimal("1b30");
            sMode = null;
            jsCallback = null;
        } else if (sMode.compareTo("manual") == 0)
            HardwareBarcodeScannerReceiver.sendNewHexadecimal("1b31");
        else if (sMode.compareTo("continuous") == 0)
            HardwareBarcodeScannerReceiver.sendNewHexadecimal("1b32");
        else
            throw new IllegalArgumentException("Unknown scan mode " + sMode);
    }

    private static void sendNewHexadecimal(String newCmd) {
        byte[] cmd = hexadecimalToByteArray(newCmd);
        sendNew(cmd);
    }

    private static void sendNew(byte[] newCmd) {
        // The command bytes go by broadcast to a UART write action with a fixed device path and
        // baud rate; this class never opens the port itself.
        Intent intent = new Intent("com.android.tdc.uart.write");
        intent.putExtra("device", "/dev/ttyMT2");
        intent.putExtra("baudrate", 9600);
        intent.putExtra("command", newCmd);

        xoneApp.get().sendBroadcast(intent);
    }

    private static byte hexadecimalToByte(String hexadecimal) {
        // parseInt throws NumberFormatException on a non-hex pair, and values above 0x7F wrap to
        // negative bytes: "bc" gives 188, stored as -68.
        return (byte) Integer.parseInt(hexadecimal, 16);
    }

    /**
     * An odd-length string is padded with a leading zero, so "abc" becomes "0abc" and parses to
     * the two bytes 0x0A and 0xBC. The loop bound stays at the original length, which still covers
     * every pair: for length 3 it reads pairs at offsets 0 and 2.
     */
    private static byte[] hexadecimalToByteArray(String hexString) {
        byte[] acmd;
        int hexalenght = hexString.length();

        if (isOdd(hexalenght) == 1) {
            acmd = new byte[(hexalenght + 1) / 2];
            hexString = "0" + hexString;
        } else {
            acmd = new byte[hexalenght / 2];
        }

        int j = 0;
        for (int i = 0; i < hexalenght; i += 2) {
            String s = hexString.substring(i, i + 2);
            acmd[j] = hexadecimalToByte(s);
            j++;
        }
        return acmd;
    }

    /**
     * Tests the low bit: returns 1 for an odd value and 0 for an even one.
     */
    private static int isOdd(int val) {
        return val & 1;
    }

    private static ActivityManager getActivityManager() {
        final ActivityManager activityManager = (ActivityManager) xoneApp.get().getSystemService(Context.ACTIVITY_SERVICE);
        if (null == activityManager)
            throw new NullPointerException("Cannot get ActivityManager instance");
        return activityManager;
    }

    private static class RunJsCallback extends Thread {
        private static final String TAG = "RunJsCallbackThread";
        private final String sData;

        RunJsCallback(String sData) {
            super(TAG);
            this.sData = sData;
        }

        @Override
        public void run() {
            try {
                // Reads the static callback when the thread runs, not when the thread was created.
                // In manual mode both fields are cleared after the first delivered scan, so later
                // scans go to the edit view until requestSnopowScan is called again; continuous
                // mode keeps them.
                XOneJavascript.run(jsCallback, sData);
                if (sMode.compareTo("manual") == 0) {
                    jsCallback = null;
                    sMode = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleError(Exception e) {
        if (null == e) return;
        e.printStackTrace();
        final IXoneActivity oneActivity = (IXoneActivity) xoneApp.get().getLastEditView();
        if (null != oneActivity)
            oneActivity.handleError(e);
    }

}
