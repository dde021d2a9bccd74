package com.pelvera.android.script.callables;

import com.pelvera.android.script.runtimeobjects.BeaconyManager;

import java.util.concurrent.Callable;

/**
 * One step of the Beacony read cycle: starts the chained GATT reads (sensor, TX power,
 * accelerometer, RSSI), whose callbacks hand the values to the script. The interval is only
 * logged here; TimeoutCheckerThread paces the cycle.
 */
public class BeaconyManagerReadValueCallable implements Callable<Boolean> {

    private final BeaconyManager beaconyManager;
    private final long nInterval;

    public BeaconyManagerReadValueCallable(BeaconyManager beaconyManager, long nInterval) {
        this.beaconyManager = beaconyManager;
        this.nInterval = nInterval;
    }

    @Override
    public Boolean call() throws InterruptedException {
        BeaconyManager.log("Reading values, next read in " + nInterval + " ms");

        if (!beaconyManager.isConnected()) {
            BeaconyManager.log("Device not connected, values not read");
            return false;
        }

        beaconyManager.readSensorInternal();
        return true;
    }
}
