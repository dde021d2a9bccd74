/*
 * Constants and static helpers for talking to Beacony Bluetooth LE devices: service and
 * characteristic UUIDs, GATT status values, and the byte payloads that get written to switch
 * sensors, the accelerometer and advertising modes. A scan is set up with getScanFilters, which
 * matches any of four service UUIDs. After connecting, findCharacteristicUuid and
 * findAllCharacteristicUuid find characteristics by a part of their UUID text. The get*Value
 * helpers then decode a characteristic's value and fall back to a caller-supplied default.
 * Advertising data is read through AdPayloadParser. The class holds no mutable state of its own
 * and is never instantiated.
 */
package com.pelvera.android.script.other;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.pelvera.android.script.ble.scanrecordparser.AdPayloadParser;
import com.pelvera.android.script.ble.scanrecordparser.AdStructure;
import com.pelvera.android.script.ble.scanrecordparser.EddystoneTLM;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Utilities class for Beacony Devices
 */

public class BeaconyTools 
{
	/**
	 * Private so the class stays a holder of static members and can't be instantiated.
	 */
	private BeaconyTools()
	{

	}
	
	/**
	 * These strings also feed the third and fourth scan filters and the UUID constants below, so
	 * editing one changes both scanning and GATT lookup.
	 */
	private static final String PRIMARY_SERVICE_STRING = "0000FF80-0000-1000-8000-00805F9B34FB";
	private static final String PRIMARY_SERVICE_ALTERNATIVE_STRING = "0000AABB-0000-1000-8000-00805F9B34FB";
	public static final String PAIR_CHARACTERISTIC_A_STRING = "0000FF8A-0000-1000-8000-00805F9B34FB";
	public static final String PAIR_CHARACTERISTIC_B_STRING = "0000FF8B-0000-1000-8000-00805F9B34FB";
	public static final String ADVERTISING_MODE_CHARACTERISTIC_STRING = "0000FFFF-0000-1000-8000-00805F9B34FB";
	public static final String SENSOR_SWITCH_CHARACTERISTIC_STRING = "0000FF91-0000-1000-8000-00805F9B34FB";
	public static final String SENSOR_CHARACTERISTIC_STRING = "0000FF92-0000-1000-8000-00805F9B34FB";
	public static final String ACCELEROMETER_SWITCH_CHARACTERISTIC_STRING = "0000FF93-0000-1000-8000-00805F9B34FB";
	public static final String ACCELEROMETER_CHARACTERISTIC_STRING = "0000FF94-0000-1000-8000-00805F9B34FB";
	public static final String DEVICE_NAME_CHARACTERISTIC_STRING = "0000FF88-0000-1000-8000-00805F9B34FB";
	public static final String TX_POWER_CHARACTERISTIC_STRING = "0000FF86-0000-1000-8000-00805F9B34FB";
	public static final String ENABLE_NOTIFICATIONS_STRING = "00002902-0000-1000-8000-00805F9B34FB";

	public static final int GATT_CONNECTION_CONGESTED = 143;	
	public static final int GATT_CONN_CANCEL = 256;
	public static final int GATT_CONN_FAIL_ESTABLISH = 62;
	public static final int GATT_CONN_L2C_FAILURE = 1;
	public static final int GATT_CONN_LMP_TIMEOUT = 34;
	public static final int GATT_CONN_TERMINATE_LOCAL_HOST = 22;
	public static final int GATT_CONN_TERMINATE_PEER_USER = 19;
	public static final int GATT_CONN_TIMEOUT = 8;
	public static final int GATT_ERROR = 133;
	public static final int GATT_FAILURE = 257;
	public static final int GATT_INSUFFICIENT_AUTHENTICATION = 5;
	public static final int GATT_INSUFFICIENT_ENCRYPTION = 15;
	public static final int GATT_INVALID_ATTRIBUTE_LENGTH = 13;
	public static final int GATT_INVALID_OFFSET = 7;
	public static final int GATT_READ_NOT_PERMITTED = 2;
	public static final int GATT_REQUEST_NOT_SUPPORTED = 6;
	public static final int GATT_SUCCESS = 0;
	public static final int GATT_WRITE_NOT_PERMITTED = 3;

	/**
	 * Payload arrays are public and mutable and every use shares the same instance, so callers
	 * must pass them along without writing into them.
	 */
	public static final byte[] SENSOR_ON = { (byte) 0xFF };
	public static final byte[] SENSOR_OFF = { (byte) 0x00 };

	public static final byte[] ACCELEROMETER_ON = { (byte) 0xFF, (byte) 0x00,(byte)  0x05 };

	public static final byte[] IBEACON_MODE = { (byte) 0x00 };
	public static final byte[] EDDYSTONE_UID_MODE = { (byte) 0x02 };
	public static final byte[] EDDYSTONE_URL_MODE = { (byte) 0x03 };
	public static final byte[] EDDYSTONE_TLM_MODE = { (byte) 0x04 };

	public static final byte[] ACCELEROMETER_OFF = { (byte) 0x00 };


	//	PAIR_CHARACTERISTIC_A needs six bytes of "8" (0x38)
	public static final byte[] PAIR_CHARACTERISTIC_A_NEEDED_VALUE = {
		(byte)0x38,(byte)0x38,(byte)0x38,(byte)0x38, (byte)0x38, (byte)0x38
	};
	public static final byte[] PAIR_CHARACTERISTIC_B_NEEDED_VALUE = {(byte)0xFF};


	/**
	 * ParcelUuid forms exist because ScanFilter.Builder.setServiceUuid takes ParcelUuid rather
	 * than UUID.
	 */
	private static final ParcelUuid BEACONY_SERVICE_FIRST = ParcelUuid
			.fromString("00001800-0000-1000-8000-00805F9B34FB");
	private static final ParcelUuid BEACONY_SERVICE_SECOND = ParcelUuid
			.fromString("00001801-0000-1000-8000-00805F9B34FB");
	private static final ParcelUuid BEACONY_SERVICE_THIRD = ParcelUuid
			.fromString(PRIMARY_SERVICE_STRING);	
	private static final ParcelUuid BEACONY_SERVICE_FOURTH = ParcelUuid
			.fromString(PRIMARY_SERVICE_ALTERNATIVE_STRING);	
	
	/**
	 * Parsed once when the class loads; a malformed string here would make class initialization
	 * fail on first use of BeaconyTools.
	 */
	public static final UUID PRIMARY_SERVICE = UUID.fromString(PRIMARY_SERVICE_STRING);
	public static final UUID PRIMARY_SERVICE_ALTERNATIVE = UUID.fromString(PRIMARY_SERVICE_ALTERNATIVE_STRING);
	public static final UUID PAIR_CHARACTERISTIC_A = UUID.fromString(PAIR_CHARACTERISTIC_A_STRING);
	public static final UUID PAIR_CHARACTERISTIC_B = UUID.fromString(PAIR_CHARACTERISTIC_B_STRING);
	public static final UUID ADVERTISING_MODE_CHARACTERISTIC = UUID.fromString(ADVERTISING_MODE_CHARACTERISTIC_STRING); 
	public static final UUID SENSOR_SWITCH_CHARACTERISTIC = UUID.fromString(SENSOR_SWITCH_CHARACTERISTIC_STRING);
	public static final UUID SENSOR_CHARACTERISTIC = UUID.fromString(SENSOR_CHARACTERISTIC_STRING);
	public static final UUID ACCELEROMETER_SWITCH_CHARACTERISTIC = UUID.fromString(ACCELEROMETER_SWITCH_CHARACTERISTIC_STRING);
	public static final UUID ACCELEROMETER_CHARACTERISTIC = UUID.fromString(ACCELEROMETER_CHARACTERISTIC_STRING);
	public static final UUID DEVICE_NAME_CHARACTERISTIC = UUID.fromString(DEVICE_NAME_CHARACTERISTIC_STRING);
	public static final UUID TX_POWER_CHARACTERISTIC = UUID.fromString(TX_POWER_CHARACTERISTIC_STRING);
	public static final UUID ENABLE_NOTIFICATIONS = UUID.fromString(ENABLE_NOTIFICATIONS_STRING);

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static ArrayList<ScanFilter> getScanFilters() {
		// No filters on API levels lower than 21
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
			throw new UnsupportedOperationException(
					"Not available on API levels lower than 21");

		ArrayList<ScanFilter> scanFilters = new ArrayList<>();
		
		addServiceFilter(scanFilters, BEACONY_SERVICE_FIRST);
		addServiceFilter(scanFilters, BEACONY_SERVICE_SECOND);
		addServiceFilter(scanFilters, BEACONY_SERVICE_THIRD);
		addServiceFilter(scanFilters, BEACONY_SERVICE_FOURTH); 
		
		return scanFilters;
	}

	/**
	 * Repeats the version check so this helper is guarded on its own. Each call appends exactly
	 * one filter that matches on the service UUID alone.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void addServiceFilter(ArrayList<ScanFilter> scanFilters, ParcelUuid uuid) {
		// No filters on API levels lower than 21
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
			throw new UnsupportedOperationException(
					"Not available on API levels lower than 21");

		ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(
				uuid).build();
		scanFilters.add(scanFilter);
	}

	/**
	 * Returns every matching characteristic UUID as an uppercase string, in the order the service
	 * lists them. A match means the UUID text contains the filter, ignoring case. For example,
	 * "ff8" becomes "FF8" and matches 0000FF8A…, 0000FF8B…, 0000FF88… and 0000FF86…. A null
	 * service, an empty filter or a service without characteristics gives a new empty list.
	 */
	public static ArrayList<String> findAllCharacteristicUuid(
			BluetoothGattService service, String uuidFilter) {
		if (service == null)
			return new ArrayList<>();

		if (TextUtils.isEmpty(uuidFilter))
			return new ArrayList<>();

		// Both sides are uppercased with Locale.US, so the comparison ignores case the same way
		// whatever the device locale is.
		String uuidFilterInner = uuidFilter.toUpperCase(Locale.US);
		List<BluetoothGattCharacteristic> characteristics = service
				.getCharacteristics();

		if ((characteristics == null) || (characteristics.size() <= 0))
			return new ArrayList<>();

		ArrayList<String> retList = new ArrayList<>();

		// Null characteristics and null UUIDs are skipped instead of ending the search.
		for (BluetoothGattCharacteristic characteristic : characteristics) {
			if (characteristic == null)
				continue;

			UUID uuidTmp = characteristic.getUuid();

			if (uuidTmp == null)
				continue;

			String uuidStr = uuidTmp.toString().toUpperCase(Locale.US);

			if (uuidStr.contains(uuidFilterInner)) {
				retList.add(uuidStr);
			}
		}

		return retList;
	}


	/**
	 * Uses the same matching as findAllCharacteristicUuid but returns the first hit, or "" when
	 * nothing matches or the input is null or empty, so callers test isEmpty rather than null. A
	 * short filter such as "0000" matches every UUID of the form 0000xxxx-…, so the first
	 * characteristic would win; use a distinct part such as "FF92".
	 */
	public static String findCharacteristicUuid(BluetoothGattService service,
			String uuidFilter) {
		if (service == null)
			return ""; //$NON-NLS-1$

		if (TextUtils.isEmpty(uuidFilter))
			return ""; //$NON-NLS-1$

		String uuidFilterInner = uuidFilter.toUpperCase(Locale.US);
		List<BluetoothGattCharacteristic> characteristics = service
				.getCharacteristics();

		if ((characteristics == null) || (characteristics.size() <= 0))
			return ""; //$NON-NLS-1$

		for (BluetoothGattCharacteristic characteristic : characteristics) {
			if (characteristic == null)
				continue;

			UUID uuidTmp = characteristic.getUuid();

			if (uuidTmp == null)
				continue;

			String uuidStr = uuidTmp.toString().toUpperCase(Locale.US);

			if (uuidStr.contains(uuidFilterInner))
				return uuidStr;
		}

		return ""; //$NON-NLS-1$
	}

	// Always little endian
	public static int getUnsignedIntValue(BluetoothGattCharacteristic characteristic,
			int offset, int defaultValue) 
	{
		// Reads one byte at offset as unsigned, range 0 to 255, so 0xFF gives 255. getIntValue
		// yields null when the offset leaves too few bytes, and then defaultValue is returned, as
		// it is for a null characteristic.
		if (characteristic == null)
			return defaultValue;

		Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,
				offset);

		if (value == null)
			return defaultValue;

		return value;
	}

	/**
	 * Reads two bytes low byte first, so {0x34, 0x12} at offset 0 gives 0x1234 = 4660. With a
	 * 2-byte value, offset 1 leaves only one byte and gives defaultValue.
	 */
	public static int getUnsignedInt16Value(
			BluetoothGattCharacteristic characteristic, int offset,
			int defaultValue) {
		if (characteristic == null)
			return defaultValue;

		Integer value = characteristic.getIntValue(
				BluetoothGattCharacteristic.FORMAT_UINT16, offset);

		if (value == null)
			return defaultValue;

		return value;
	}

	/**
	 * Reads one byte as two's complement, so 0xFF gives -1 and 0x80 gives -128.
	 */
	public static int getSignedIntValue(BluetoothGattCharacteristic characteristic,
			int offset, int defaultValue) 
	{
		if (characteristic == null)
			return defaultValue;

		Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8,
				offset);

		if (value == null)
			return defaultValue;

		return value;
	}

	/**
	 * Reads two bytes low byte first as two's complement, so {0xFE, 0xFF} gives 0xFFFE = -2.
	 */
	public static int getSignedInt16Value(BluetoothGattCharacteristic characteristic,
			int offset, int defaultValue) 
	{
		if (characteristic == null)
			return defaultValue;

		Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16,
				offset);

		if (value == null)
			return defaultValue;

		return value;
	}

	/**
	 * Decodes the 2-byte IEEE 11073 short float at offset. Fewer than two remaining bytes yields
	 * null and so defaultValue.
	 */
	public static float getSignedFloatValue(BluetoothGattCharacteristic characteristic,
			int offset, float defaultValue)
	{
		if (characteristic == null)
			return defaultValue;

		Float value = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT,
				offset);

		if (value == null)
			return defaultValue;

		return value;
	}

	/**
	 * Decodes the 4-byte IEEE 11073 float at offset, with the same null-to-default fallback.
	 */
	public static float getFloatValue(BluetoothGattCharacteristic characteristic, int offset,
			float defaultValue)
	{
		if (characteristic == null)
			return defaultValue;

		Float value = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, offset);

		if (value == null)
			return defaultValue;

		return value;
	}

	
	/**
	 * Returns the raw signed byte at index i of the whole value, with no format applied. It falls
	 * back to defaultValue when the value is missing or empty, or when i is at or past its end;
	 * for example, i = 3 on a 3-byte value.
	 */
	public static byte getByteValue(BluetoothGattCharacteristic characteristic, int i,
			byte defaultValue)
	{
		byte[] data = getBufferValue(characteristic, null);

		if ((data == null) || (data.length <= 0) || (i >= data.length) )
			return defaultValue;

		return data[i];
	}


	/**
	 * A null characteristic or a null value gives defaultValue, which may itself be null, as
	 * getByteValue passes it.
	 */
	public static byte[] getBufferValue(BluetoothGattCharacteristic characteristic,
			byte[] defaultValue)
	{
		if (characteristic == null)
			return defaultValue;

		byte[] value = characteristic.getValue();

		if (value == null)
			return defaultValue;

		return value;
	}
	
	
	// How to get battery level using Eddystone frame ?
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static int getBatteryLevelFromScanRecordData(ScanResult result) 
	{
		// Returns 0 for a missing result, a missing scan record or no TLM structure, so 0 also
		// means no TLM frame was found.
		if (result == null)
			return 0;
		
		ScanRecord scanRecord = result.getScanRecord();
		
		if (scanRecord == null)
			return 0;
		
		byte[] data = scanRecord.getBytes();

		AdPayloadParser parser = AdPayloadParser.getInstance();
		// The raw advertising bytes are split into structures, and the first EddystoneTLM among
		// them supplies the returned value.
		List<AdStructure> structures = parser.parse(data);
		
		for (AdStructure structure : structures) 	
		{
			if (structure instanceof com.pelvera.android.script.ble.scanrecordparser.EddystoneTLM) 
			{
				return ((EddystoneTLM) structure).getBatteryVoltage();
			}
		}
		
		return 0;
	}

	
	/**
	 * A null gatt does nothing, and any exception from disconnect is discarded, so the caller gets
	 * no sign of failure.
	 */
	public static void disconnectGatt(BluetoothGatt gattToDisconnect)
	{
		if (gattToDisconnect == null)
			return;

		try 
		{
			gattToDisconnect.disconnect();
		} catch (Exception ignored) 
		{ }

	}
	
	/**
	 * Same pattern as disconnectGatt: a null gatt does nothing, and exceptions from close are
	 * discarded.
	 */
	public static void closeGatt(BluetoothGatt gattToClose)
	{
		if (gattToClose == null)
			return;

		try 
		{
			gattToClose.close();
		} catch (Exception ignored) 
		{ }

	}

}
