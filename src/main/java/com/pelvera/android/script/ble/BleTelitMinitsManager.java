/*
 * Connects to the same Telit service as the other Telit manager but does no setup on connect and
 * does not queue its own requests. isRequiredServiceSupported fills the four characteristic
 * fields, and onDeviceDisconnected clears them. writeString and refreshCredits return an unsent
 * WriteRequest, so the caller decides whether to enqueue it or wait on it. The TxCredits and Tx
 * getters let the caller subscribe or read directly, and every library log message goes to
 * Utils.DebugLog.
 */
package com.pelvera.android.script.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.NonNull;

import com.pelvera.android.blelibrary.core.BleManager;
import com.pelvera.android.blelibrary.core.BleManagerCallbacks;
import com.pelvera.android.blelibrary.core.WriteRequest;
import com.pelvera.android.blelibrary.core.data.MutableData;
import com.pelvera.android.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BleTelitMinitsManager extends BleManager<BleManagerCallbacks> {
	private final BleManagerTelitGattCallback mGattCallback = new BleManagerTelitGattCallback();
	BluetoothGattCharacteristic charRx;
	BluetoothGattCharacteristic charTx;
	BluetoothGattCharacteristic charRxCredits;
	BluetoothGattCharacteristic charTxCredits;

	/** Construct a new Telit manager
	 *
	 * @param context
	 * 	the context
	 */
	public BleTelitMinitsManager(Context context)
	{
		super(context);
		setGattCallbacks(getGattCallback());
	}

	/**
	 * Priority is ignored, so every message is logged the same way.
	 */
	@Override
	public void log(int priority, @NonNull String message)
	{
		Utils.DebugLog("XOneAndroidFramework", message);
	}

	@NonNull
	@Override
	public BleManagerTelitGattCallback getGattCallback()
	{
		return mGattCallback;
	}

	/**
	 * BluetoothGatt callbacks object.
	 */
	public class BleManagerTelitGattCallback extends BleManagerGattCallback implements BleManagerCallbacks
	{
		@Override
		public void onDeviceConnecting(@NonNull BluetoothDevice device) {DebugLog("onDeviceConnecting");}

		@Override
		public void onDeviceConnected(@NonNull BluetoothDevice device) {DebugLog("onDeviceConnected");}

		@Override
		public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {DebugLog("onDeviceDisconnecting");}

		@Override
		public void onDeviceDisconnected(@NonNull BluetoothDevice device) {DebugLog("onDeviceDisconnected");}

		@Override
		public void onLinkLossOccurred(@NonNull BluetoothDevice device) {DebugLog("onLinkLossOccurred");}

		@Override
		public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {DebugLog("onServicesDiscovered");}

		@Override
		public void onDeviceReady(@NonNull BluetoothDevice device) {DebugLog("onDeviceReady");}

		@Override
		public void onBondingRequired(@NonNull BluetoothDevice device) {DebugLog("onBondingRequired");}

		@Override
		public void onBonded(@NonNull BluetoothDevice device) {DebugLog("onBonded");}

		@Override
		public void onBondingFailed(@NonNull BluetoothDevice device) {DebugLog("onBondingFailed");}

		@Override
		public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {DebugLog("onError");}

		@Override
		public void onDeviceNotSupported(@NonNull BluetoothDevice device) {DebugLog("onDeviceNotSupported");}

		/**
		 * Unlike the other Telit manager, no subscription or credit write happens here; the caller
		 * must send refreshCredits itself.
		 */
		@Override
		protected void initialize()
		{
			// Nothing to initialize
		}

		/**
		 * The device is accepted only if the service and all four characteristics exist.
		 */
		@Override
		protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt)
		{
			final BluetoothGattService service = gatt.getService(TelitUuid.Service.toUuid());

			if (service == null) return false;

			charRx = service.getCharacteristic(TelitUuid.Rx.toUuid());
			charTx = service.getCharacteristic(TelitUuid.Tx.toUuid());
			charRxCredits = service.getCharacteristic(TelitUuid.RxCredits.toUuid());
			charTxCredits = service.getCharacteristic(TelitUuid.TxCredits.toUuid());

			if (charRx == null) return false;
			if (charTx == null) return false;
			if (charRxCredits == null) return false;
			if (charTxCredits == null) return false;

			return true;
		}

		@Override
		protected void onDeviceDisconnected()
		{
			// The fields are cleared so that the getters return null between connections.
			DebugLog("onDeviceDisconnected");

			// Reset all values
			charRx = null;
			charTx = null;
			charRxCredits = null;
			charTxCredits = null;
		}

		@Override
		public void onBatteryValueReceived(@NonNull BluetoothDevice device, int value) { DebugLog("onBatteryValueReceived"); }

		@Override
		public boolean shouldEnableBatteryLevelNotifications(@NonNull BluetoothDevice device) { return false; }
	}

	/**
	 * Returns null before a successful service check or after a disconnect.
	 */
	public BluetoothGattCharacteristic getCharTxCredits(){
		return charTxCredits;
	}

	public BluetoothGattCharacteristic getCharTx(){
		return charTx;
	}

	/**
	 * Pads or truncates the text plus CRLF to 20 UTF-8 bytes: "OK" gives 4 bytes followed by 16
	 * zero bytes. The request is returned without being sent.
	 */
	public WriteRequest writeString(CharSequence text){
		byte[] data;

		text = text + "\r\n";

		data = text.toString().getBytes(StandardCharsets.UTF_8);
		data = Arrays.copyOf(data, 20);

		MutableData myData = new MutableData();
		myData.setValue(data);

		return writeCharacteristic(charRx, myData);
	}

	/**
	 * Builds a write of the single byte 250 to RxCredits; nothing is sent until the caller
	 * enqueues or awaits it.
	 */
	public WriteRequest refreshCredits(){
		MutableData myData = new MutableData();
		// 17: UINT8 format
		myData.setValue(250, 17, 0);

		return writeCharacteristic(charRxCredits, myData);
	}
}
