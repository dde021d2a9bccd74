/*
 * Snapshots battery level, scale, temperature and voltage once, at construction, from the sticky
 * battery-changed broadcast; the getters return those stored values, so a fresh reading needs a
 * new instance.
 */
package com.pelvera.replicator.data;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryData {
	private final int nBatteryLevel;
	private final int nBatteryScale;
	private final int nBatteryTemperature;
	private final int nBatteryVoltage;
	
	public BatteryData(Context context) {
		// A null receiver registers nothing; the call just returns the last sticky battery
		// broadcast, or null if there is none.
		Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		if(batteryIntent == null) {
			nBatteryLevel = -1;
			nBatteryScale = -1;
			nBatteryTemperature = -1;
			nBatteryVoltage = -1;
			
			return;
		}

		// Missing extras read as -1; level is relative to scale, so a level of 50 with a scale of
		// 100 is half charge.
		nBatteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		nBatteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		nBatteryTemperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		nBatteryVoltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
	}
	
	public int getBatteryLevel() {
		return nBatteryLevel;
	}
	
	public int getBatteryScale() {
		return nBatteryScale;
	}
	
	public int getBatteryTemperature() {
		return nBatteryTemperature;
	}
	
	public int getBatteryVoltage() {
		return nBatteryVoltage;
	}
}
