/*
 * Connects to the Honeywell scanner service on accepted devices and forwards each decoded barcode
 * to HardwareBarcodeScannerReceiver. getInstance creates a single static instance, whose
 * constructor asks AidcManager for a manager. The barcode reader exists only once the onCreated
 * callback has run, and until then it is null. onCreated registers this object as the barcode and
 * trigger listener and sets the decoder properties, and reclaimIfNeeded later claims or releases
 * that reader.
 */
package com.pelvera.android.framework.features;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.pelvera.android.framework.receivers.HardwareBarcodeScannerReceiver;
import com.pelvera.android.utils.Utils;

import java.util.HashMap;

import xone.utils.StringUtils;

public class HoneywellScannerManager implements AidcManager.CreatedCallback, BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {
    /**
     * Null until onCreated sets it; reclaimIfNeeded and safeRelease both check for that.
     */
    private BarcodeReader barcodeReader;
    private static HoneywellScannerManager instance = null;

    private HoneywellScannerManager(final Context context) {
        // The application context is passed so the long-lived singleton does not keep the caller's
        // context; the reader arrives later through onCreated.
        AidcManager.create(context.getApplicationContext(), this);
    }

    @Override
    public void onBarcodeEvent(final BarcodeReadEvent barcodeReadEvent) {
        Utils.DebugLog("XOneAndroidFramework", "HoneywellScannerManager.onBarcodeEvent()");
        // Only the raw data string of the read is forwarded; the other event details are not used.
        HardwareBarcodeScannerReceiver.updateBarcodeProperty(barcodeReadEvent.getBarcodeData());
    }

    @Override
    public void onFailureEvent(final BarcodeFailureEvent barcodeFailureEvent) {
        Utils.DebugLog("XOneAndroidFramework", "HoneywellScannerManager.onFailureEvent()");
    }

    @Override
    public void onTriggerEvent(final TriggerStateChangeEvent event) {

        Utils.DebugLog("XOneAndroidFramework", "HoneywellScannerManager.onTriggerEvent()");

        if (event != null) {
            Utils.DebugLog("State: " + event.getState());
        }
    }

    /**
     * Returns true, meaning no supported scanner, in four cases: the manufacturer or model is
     * empty; the manufacturer matches neither of the two accepted names, ignoring case; one listed
     * model is running API level 17; or the model is not in the accepted list, again ignoring
     * case.
     */
    private static boolean isHoneywellScannerNotPresent() {
        if (TextUtils.isEmpty(Build.MANUFACTURER) || TextUtils.isEmpty(Build.MODEL)) {
            return true;
        }

        if ((Build.MANUFACTURER.compareToIgnoreCase("Honeywell") != 0) &&
            (Build.MANUFACTURER.compareToIgnoreCase("Foxconn International Holdings Limited") != 0))
            return true;

        Utils.DebugLog("XOneAndroidFramework", "Device manufacturer: " + Build.MANUFACTURER + " Device model: " + Build.MODEL);

        // This model is also in the accepted list below, so this check excludes it only at that
        // API level.
        if (Build.MODEL.equals("CN51 NCU") && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1)
            return true;

        return !StringUtils.IsAnyStringEqualsIgnoreCase(Build.MODEL, "D75E", "CT50", "CN51 NCU", "EDA50", "EDA51", "EDA50-011", "ScanPal EDA50");
    }

    public static HoneywellScannerManager getInstance(Context context)
    {
        // The device check comes before the cached instance, so unsupported devices get null on
        // every call and no AidcManager is ever created on them.
        if (isHoneywellScannerNotPresent())
            return null;

        if (instance != null)
            return instance;

        Utils.DebugLog( "XOneAndroidFramework", "Initiating Honeywell native barcode scanner integration");

        instance = new HoneywellScannerManager(context);
        return instance;
    }

    public static void reclaimIfNeeded(final Context context, boolean bReclaim) {
        final Context applicationContext = context.getApplicationContext();

        if (isHoneywellScannerNotPresent())
            return;

        // This call may create the instance. Its reader is null until onCreated has run, and in
        // that case the method logs and returns below.
        final HoneywellScannerManager honeywellScannerManager = getInstance(applicationContext);

        if (honeywellScannerManager == null)
            return;

        final BarcodeReader barcodeReader = honeywellScannerManager.getBarcodeReader();

        if (barcodeReader == null) {
            Utils.DebugLog("XOneAndroidFramework", "HoneywellScannerManager.reclaimIfNeeded(): barcodeReader == null");
            return;
        }

        // With bReclaim false the claim is released. With true the reader is claimed again, and an
        // unavailable scanner is logged rather than thrown.
        if (!bReclaim) {
            safeRelease(honeywellScannerManager);
            return;
        }

        try {
            barcodeReader.claim();
            Utils.DebugLog("XOneAndroidFramework", "HoneywellScannerManager.reclaimIfNeeded(): Scanner reclaimed");
        } catch (ScannerUnavailableException ex) {
            Utils.DebugLog("XOneAndroidFramework", "HoneywellScannerManager.reclaimIfNeeded(): ScannerUnavailableException");
            ex.printStackTrace();
        }
    }

    /**
     * Any exception from release is printed and swallowed, so callers never see a release failure.
     */
    private static void safeRelease(HoneywellScannerManager honeywellScannerManager) {
        BarcodeReader barcodeReader = honeywellScannerManager.getBarcodeReader();
        if (barcodeReader == null)
            return;
        
        // release the scanner claim
        try {
            barcodeReader.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private BarcodeReader getBarcodeReader() {
        return barcodeReader;
    }

    @Override
    public void onCreated(AidcManager manager) {
        Utils.DebugLog("XOneAndroidFramework", "AidcManager onCreated()");
        barcodeReader = manager.createBarcodeReader();

        // register bar code event listener
        barcodeReader.addBarcodeListener(this);

        // set the trigger mode to automatic control
        try {
            // A device that does not support this property throws. The exception is caught so that
            // the trigger listener and the decoder settings below are still applied.
            barcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
        } catch (UnsupportedPropertyException e) {
            e.printStackTrace();
        }

        // register trigger state change listener
        barcodeReader.addTriggerListener(this);

        // The symbology switches, Code 39 length limit, window mode and bad-read notice are
        // gathered into one map and applied together by setProperties.
        HashMap<String, Object> properties = new HashMap<String, Object>();
        // Set Symbologies On/Off
        properties.put("DEC_CODE128_ENABLED", true);
        properties.put("DEC_GS1_128_ENABLED", true);
        properties.put("DEC_QR_ENABLED", true);
        properties.put("DEC_CODE39_ENABLED", true);
        properties.put("DEC_DATAMATRIX_ENABLED", true);
        properties.put("DEC_UPCA_ENABLE", true);
        properties.put("DEC_EAN13_ENABLED", true);
        properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
        properties.put("DEC_AZTEC_ENABLED", true);
        properties.put("DEC_CODABAR_ENABLED", true);
        properties.put("DEC_I25_ENABLED", true);
        properties.put("DEC_PDF417_ENABLED", true);
        // Set Max Code39 barcode length
        properties.put("DEC_CODE39_MAX_LENGTH", 48);
        properties.put("DEC_WINDOW_MODE", true);
        properties.put("NTF_BAD_READ_ENABLED", false);
        // Apply the settings
        barcodeReader.setProperties(properties);
    }
}
