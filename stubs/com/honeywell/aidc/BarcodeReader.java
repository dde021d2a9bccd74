/*
 * Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc): not the vendor's code.
 * Only the members this app calls. The scanner is unavailable: claim() always fails and no event
 * is ever delivered.
 */
package com.honeywell.aidc;

import java.util.ArrayList;
import java.util.Map;

public class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private final ArrayList<BarcodeListener> lstBarcodeListeners = new ArrayList<>();
    private final ArrayList<TriggerListener> lstTriggerListeners = new ArrayList<>();

    BarcodeReader() {
    }

    public void claim() throws ScannerUnavailableException {
        throw new ScannerUnavailableException("Scanner unavailable");
    }

    public void release() {
    }

    public void addBarcodeListener(BarcodeListener listener) {
        lstBarcodeListeners.add(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        lstTriggerListeners.add(listener);
    }

    public void setProperty(String sName, String sValue) throws UnsupportedPropertyException {
        throw new UnsupportedPropertyException("Unsupported property: " + sName);
    }

    public void setProperties(Map<String, Object> properties) {
    }
}
