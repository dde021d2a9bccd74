package com.pelvera.android.script.threads;

import com.pelvera.android.script.runtimeobjects.BleSerialPort;

/**
 * Stops a BLE scan once its timeout has passed.
 */
public class ScanTimeoutThread extends Thread {

    private final BleSerialPort bleSerialPort;
    private final long nTimeout;

    public ScanTimeoutThread(BleSerialPort bleSerialPort, long nTimeout) {
        super("ScanTimeoutThread");
        this.bleSerialPort = bleSerialPort;
        this.nTimeout = nTimeout;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            Thread.sleep(nTimeout);
        } catch (InterruptedException e) {
            // Interrupted: leave the scan running, whoever interrupted decides.
            return;
        }

        bleSerialPort.stopLeScan();
    }
}
