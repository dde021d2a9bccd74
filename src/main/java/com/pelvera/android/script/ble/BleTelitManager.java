/*
 * Drives a BLE peripheral that exposes the Telit service with four characteristics.
 * isRequiredServiceSupported fills the four characteristic fields, onDeviceDisconnected clears
 * them, and every read and write uses them, so I/O only works between a successful service check
 * and the next disconnect. After the check, initialize subscribes to the TxCredits characteristic
 * and writes a credit value to RxCredits. Text and byte values are written to Rx, and Tx is read
 * either by blocking or by handing the value to a JavaScript function. JavaScript callbacks run
 * one at a time on a single background thread, and their errors go to the app's last edit view, or
 * to the stack trace if there is none.
 */
package com.pelvera.android.script.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.blelibrary.core.BleManager;
import com.pelvera.android.blelibrary.core.BleManagerCallbacks;
import com.pelvera.android.blelibrary.core.ReadRequest;
import com.pelvera.android.blelibrary.core.data.MutableData;
import com.pelvera.android.blelibrary.core.exception.BluetoothDisabledException;
import com.pelvera.android.blelibrary.core.exception.DeviceDisconnectedException;
import com.pelvera.android.blelibrary.core.exception.InvalidRequestException;
import com.pelvera.android.blelibrary.core.exception.RequestFailedException;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.ble.callbacks.JavascriptReadCallback;
import com.pelvera.android.script.ble.callbacks.StringReceivedSyncCallback;
import com.pelvera.android.script.ble.callbacks.Uint8ReceivedSyncCallback;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.Function;

public class BleTelitManager extends BleManager<BleManagerCallbacks>
{
	/**
	 * One callback object serves both as the GATT callback and as the manager callbacks registered
	 * in the constructor.
	 */
	private final BleManagerTelitGattCallback mGattCallback = new BleManagerTelitGattCallback();
	BluetoothGattCharacteristic charRx;
	BluetoothGattCharacteristic charTx;
	BluetoothGattCharacteristic charRxCredits;
	BluetoothGattCharacteristic charTxCredits;
	/**
	 * Created on first use by getExecutor.
	 */
	private ExecutorService jsExecutorInstance;

	/** Construct a new Telit manager
	 *
	 * @param context
	 * 	the context
	 */
	public BleTelitManager(Context context)
	{
		super(context);
		setGattCallbacks(getGattCallback());
	}

	@NonNull
	@Override
	public BleManagerTelitGattCallback getGattCallback()
	{
		return mGattCallback;
	}

	private ExecutorService getExecutor()
	{
		if (jsExecutorInstance == null)
			jsExecutorInstance = Executors.newSingleThreadExecutor();

		return jsExecutorInstance;
	}

	/**
	 * The single-thread executor runs callbacks one after another in submission order, off the
	 * caller's thread. Exceptions are caught inside the task and passed to handleError, because an
	 * exception left inside the task would only be kept in the unused Future.
	 */
	public void invokeCallback(final Function jsCallback, final Object... params)
	{
		getExecutor().submit(new Callable<Object>() {
			@Override
			public Object call()
			{
				try
				{
					XOneJavascript.run(jsCallback, params);
				}
				catch (Exception e)
				{
					handleError(e);
				}

				return null;
			}
		});
	}

	/**
	 * BluetoothGatt callbacks object.
	 */
	public class BleManagerTelitGattCallback extends BleManagerGattCallback implements BleManagerCallbacks
	{
		/**
		 * Each of these connection-state callbacks only calls DebugLog with its own name.
		 */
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
		 * Enables notifications and then indications on TxCredits and then writes the credits, all
		 * enqueued in that order. The fields used here were set by isRequiredServiceSupported.
		 */
		@Override
		protected void initialize()
		{
			DebugLog("Enabling charTxCredits notifications and indications");

			enableNotifications(charTxCredits).enqueue();
			enableIndications(charTxCredits).enqueue();

			refreshCredits();
		}

		/**
		 * The device is accepted only if the service and all four characteristics exist; any
		 * missing one makes it unsupported. The fields stay set even when a later characteristic
		 * is missing.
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
			// The fields are cleared so that a stale characteristic from the last connection is
			// never used against a new one.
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
	 * A null error is ignored.
	 */
	void handleError(Throwable err) {

		if (err == null) return;

		IXoneActivity lastEditView = getLastEditView();

		if (lastEditView != null)
			lastEditView.handleError(err);
		else
			err.printStackTrace();
	}

	/**
	 * Returns null when the last edit view is absent, is not an IXoneActivity, or is destroyed.
	 */
	private IXoneActivity getLastEditView()
	{
		FragmentActivity fragment = getApp().getLastEditView();

		if (!(fragment instanceof IXoneActivity)) return null;

		IXoneActivity activity = (IXoneActivity)fragment;

		if (activity.isDestroyedCompat()) return null;

		return activity;
	}

	private IXoneAndroidApp getApp()
	{
		// Requires the Application object to implement IXoneAndroidApp; otherwise the cast throws
		// ClassCastException.
		return (IXoneAndroidApp)getContext().getApplicationContext();
	}

	/**
	 * Appends CRLF, encodes the text as UTF-8 and fixes the result at 20 bytes. Example: "AT"
	 * becomes "AT\r\n", 4 bytes, followed by 16 zero bytes. A 25-byte text is cut to its first 20
	 * bytes, which drops the CRLF.
	 */
	public void writeString(CharSequence text){
		byte[] data;

		text = text + "\r\n";

		data = text.toString().getBytes(StandardCharsets.UTF_8);
		data = Arrays.copyOf(data, 20);

		MutableData myData = new MutableData();
		myData.setValue(data);

		writeCharacteristic(charRx, myData).enqueue();
	}

	/**
	 * Writes the value as a single byte at offset 0 of Rx.
	 */
	public void writeUint8(int credits){
		MutableData myData = new MutableData();
		// 17: UINT8 format
		myData.setValue(credits, 17, 0);

		writeCharacteristic(charRx, myData).enqueue();
	}

	/**
	 * With a callback, the read is queued, the value goes to the JavaScript function, and ""
	 * returns at once. Without one, await blocks the calling thread until the read finishes and
	 * throws the declared exceptions on failure.
	 */
	public String readString(Function callback)
			throws DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException
	{
		ReadRequest readRequest;
		StringReceivedSyncCallback cb = new StringReceivedSyncCallback();

		readRequest = readCharacteristic(charTx);

		if (callback != null) {
			readRequest.with(new JavascriptReadCallback(callback));
			readRequest.enqueue();
			return "";
		}

		readRequest.await(cb);
		return cb.getValue();
	}

	/**
	 * Works the same way as readString; 0 is returned at once when a callback is given.
	 */
	public int readUint8(Function callback)
			throws DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException
	{
		ReadRequest readRequest;
		Uint8ReceivedSyncCallback cb = new Uint8ReceivedSyncCallback();
		readRequest = readCharacteristic(charTx);

		if (callback != null) {
			readRequest.with(new JavascriptReadCallback(callback));
			readRequest.enqueue();
			return 0;
		}

		readRequest.await(cb);
		return cb.getValue();
	}

	/**
	 * Writes the fixed value 250 as one byte to RxCredits.
	 */
	void refreshCredits(){
		MutableData myData = new MutableData();
		// 17: UINT8 format
		myData.setValue(250, 17, 0);

		writeCharacteristic(charRxCredits, myData).enqueue();
	}

	/**
	 * Builds a new map keyed by UUID string on every call. It needs all four fields set; after a
	 * disconnect they are null and the first getUuid call throws.
	 */
	public ConcurrentHashMap<String, BluetoothGattCharacteristic> getCharacteristics(){
		ConcurrentHashMap<String, BluetoothGattCharacteristic> chars = new ConcurrentHashMap<>();

		chars.put(charRx.getUuid().toString(), charRx);
		chars.put(charTx.getUuid().toString(), charTx);
		chars.put(charRxCredits.getUuid().toString(), charRxCredits);
		chars.put(charTxCredits.getUuid().toString(), charTxCredits);

		return chars;
	}

}
