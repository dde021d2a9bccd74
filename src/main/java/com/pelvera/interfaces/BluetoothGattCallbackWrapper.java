/*
 * Adapts a BluetoothGattCallbackInterface implementation to Android's abstract
 * BluetoothGattCallback class. Each overridden callback passes its arguments unchanged to the
 * wrapped object and does nothing else. Pass an instance wherever the platform expects a
 * BluetoothGattCallback. Events reach the wrapped object on whatever thread the platform uses,
 * since the wrapper adds no thread switch.
 */
package com.pelvera.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class BluetoothGattCallbackWrapper extends BluetoothGattCallback
{
	/**
	 * Receives every forwarded callback; it is set once in the constructor and never replaced.
	 */
	private final BluetoothGattCallbackInterface wrapped;

	/**
	 * wrapped must not be null: it is not checked here, so the first callback would throw
	 * NullPointerException.
	 */
	public BluetoothGattCallbackWrapper(BluetoothGattCallbackInterface wrapped)
	{
		this.wrapped = wrapped;
	}

	@Override
	public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
		wrapped.onPhyUpdate(gatt, txPhy, rxPhy, status);
	}

	@Override
	public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) 	{
		wrapped.onPhyRead(gatt, txPhy, rxPhy, status);
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		wrapped.onConnectionStateChange(gatt, status, newState);
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status)	{
		wrapped.onServicesDiscovered(gatt, status);
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)	{
		wrapped.onCharacteristicRead(gatt, characteristic, status);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)	{
		wrapped.onCharacteristicWrite(gatt, characteristic, status);
	}

	/**
	 * Unlike the read and write forwarders, this one receives no status, matching the platform
	 * method it overrides.
	 */
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)	{
		wrapped.onCharacteristicChanged(gatt, characteristic);
	}

	@Override
	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)	{
		wrapped.onDescriptorRead(gatt, descriptor, status);
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)	{
		wrapped.onDescriptorWrite(gatt, descriptor, status);
	}

	@Override
	public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
		wrapped.onReliableWriteCompleted(gatt, status);
	}

	@Override
	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) 	{
		wrapped.onReadRemoteRssi(gatt, rssi, status);
	}

	@Override
	public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
		wrapped.onMtuChanged(gatt, mtu, status);
	}
}
