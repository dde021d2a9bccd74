/*
 * Wraps a GATT connect as a task that stores the resulting BluetoothGatt with setResult, so
 * whoever runs it on a chosen thread can collect the handle afterwards.
 */
package com.pelvera.android.script.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.interfaces.BluetoothGattCallbackInterface;
import com.pelvera.interfaces.BluetoothGattCallbackWrapper;

public class ConnectGattRunnable extends RunnableWithException<BluetoothGatt> 
{
	private final Context context;
	private final BluetoothDevice btDevice;
	private final BluetoothGattCallbackInterface callback;
	
	public ConnectGattRunnable(Context context, BluetoothDevice btDevice, BluetoothGattCallbackInterface callback)
	{
		super();
		this.context = context;
		this.btDevice = btDevice;
		this.callback = callback;
	}

	@Override
	public void run() 
	{
		// autoConnect is true, so Android connects whenever the device comes into range instead of
		// making one direct attempt.
		BluetoothGatt gatt = btDevice.connectGatt(context, true, new BluetoothGattCallbackWrapper(callback));
		setResult(gatt);
	}
}
