/*
 * Declares, as an interface, the same callback methods and signatures as Android's
 * BluetoothGattCallback class. This lets a class receive GATT events without extending that class,
 * with BluetoothGattCallbackWrapper forwarding each platform callback to it.
 */
package com.pelvera.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface BluetoothGattCallbackInterface
{
	void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status);

	void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status);

	/**
	 * As in the platform callback, status is the result of the connect or disconnect operation and
	 * newState is the resulting connection state.
	 */
	void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

	void onServicesDiscovered(BluetoothGatt gatt, int status);

	void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

	void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

	void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

	void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

	void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

	void onReliableWriteCompleted(BluetoothGatt gatt, int status);

	void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

	void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
}
