/*
 * Wraps disconnectGatt as a task with no result so it can run on whichever thread executes it.
 */
package com.pelvera.android.script.ble;

import android.bluetooth.BluetoothGatt;

import com.pelvera.android.script.other.BeaconyTools;
import com.pelvera.android.threading.RunnableWithException;

public class DisconnectGattRunnable extends RunnableWithException<Void> 
{
	private final BluetoothGatt btGatt;
	
	public DisconnectGattRunnable(BluetoothGatt btGatt)
	{
		super();
		this.btGatt = btGatt;
	}

	@Override
	public void run() 
	{
		BeaconyTools.disconnectGatt(btGatt);
	}
}
