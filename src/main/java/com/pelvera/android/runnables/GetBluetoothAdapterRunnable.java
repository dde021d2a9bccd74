/*
 * Looks up the default Bluetooth adapter when run and stores it as the result, which is null on a
 * device without Bluetooth.
 */
package com.pelvera.android.runnables;

import android.bluetooth.BluetoothAdapter;

import com.pelvera.android.threading.RunnableWithException;

public class GetBluetoothAdapterRunnable extends RunnableWithException<BluetoothAdapter>
{
	@Override
	public void run()
	{
		setResult(BluetoothAdapter.getDefaultAdapter());
	}
}
