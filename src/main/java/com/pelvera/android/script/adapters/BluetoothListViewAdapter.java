/*
 * Shows Bluetooth devices in a RecyclerView list and, when one is tapped, saves its name and
 * address to the Bluetooth preferences and closes the selector activity. Devices come in through
 * addDevice, which replaces an entry that has the same address and appends any other, and clear
 * empties the list. Every UI or activity step first goes through getBaseActivity, so nothing runs
 * once the activity is destroyed. When the selector forces authentication, tapping a device that
 * is not bonded starts pairing and shows a toast instead of saving it.
 */
package com.pelvera.android.script.adapters;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.script.activities.DeviceSelectorBaseActivity;
import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;
import com.pelvera.android.script.runtimeobjects.R;
import com.pelvera.android.script.viewholders.DeviceListItemHolder;
import com.pelvera.android.script.views.DeviceListItem;
import com.pelvera.android.utils.WrapReflection;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothListViewAdapter extends RecyclerView.Adapter<DeviceListItemHolder>
		implements View.OnClickListener {

	/**
	 * Copy-on-write list, so onBindViewHolder and the address search can read it while addDevice
	 * or clear change it; the adapter position is the list index.
	 */
	private final CopyOnWriteArrayList<BluetoothDevice> lstDevices;
	private final BluetoothAdapter btAdapter;
	private final BluetoothDeviceSelector baseActivity;

	/**
	 * btAdapter is null on hardware without Bluetooth, and the bonded-device check in onClick
	 * allows for that.
	 */
	public BluetoothListViewAdapter(BluetoothDeviceSelector baseActivity) {
		this.baseActivity = baseActivity;
		this.lstDevices = new CopyOnWriteArrayList<BluetoothDevice>();
		this.btAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public int getItemCount() {
		return lstDevices.size();
	}

	/**
	 * The id is just the position, so an id does not follow its device when the list is cleared or
	 * refilled.
	 */
	@Override
	public long getItemId(int pos) {
		return pos;
	}

	public BluetoothDevice getItem(int pos) {
		return lstDevices.get(pos);
	}

	@Override
	public DeviceListItemHolder onCreateViewHolder(ViewGroup parent, int type) {
		DeviceListItem view = new DeviceListItem(getBaseActivity());
		view.setOnClickListener(this);
		return new DeviceListItemHolder(view);
	}

	@Override
	public void onBindViewHolder(DeviceListItemHolder holder, int position) {
		DeviceListItem view = (DeviceListItem)holder.itemView;

		BluetoothDevice bt = lstDevices.get(position);
		String name = bt.getName();
		String address = bt.getAddress();

		// A null or empty name is shown as "Unknown"; the saved preference still gets the raw
		// name.
		if (TextUtils.isEmpty(name)) name = "Unknown";

		view.getName().setText(name);
		view.getAddress().setText(address);
		view.setPosition(bt);
	}

	/**
	 * One listener serves every row, created in onCreateViewHolder, and the device is read back
	 * from the clicked view. Any exception, for example from the Bluetooth calls, goes to
	 * handleError instead of crashing the click.
	 */
	@Override
	public void onClick(View v) {

		if (!(v instanceof DeviceListItem)) return;

		DeviceSelectorBaseActivity baseActivity = getBaseActivity();
		if (baseActivity == null) return;

		try {
			BluetoothDevice bt = ((DeviceListItem)v).getBluetoothDevice();

			if (isForceAuthentication()) {
				String address = bt.getAddress();
				boolean isPaired = false;

				// Bonded addresses are compared case-insensitively, so "aa:bb:…" matches
				// "AA:BB:…".
				if (btAdapter != null)
					for (BluetoothDevice current : btAdapter.getBondedDevices()) {
						if (current.getAddress().compareToIgnoreCase(address) == 0) {
							isPaired = true;
							break;
						}
					}

				// When the device is not bonded, a bond request is started and the method returns
				// early without saving, so the user must tap again once pairing is done.
				if (!isPaired) {

					// createBond is public from KitKat (API 19) on; older releases reach it by
					// reflection, and nothing is invoked if that lookup returns null.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						bt.createBond();
					}
					else
					{
						Method m;
						m = WrapReflection.SafeGetMethod(BluetoothDevice.class, "createBond");

						if (m != null)
							WrapReflection.UnsafeInvoke(bt, m);
					}

					baseActivity.showToast(R.string.pleasepairdevice);
					return;
				}
			}

			// commit writes synchronously, so the name and address are stored before
			// finishBaseActivity closes the selector.
			SharedPreferences.Editor e = BluetoothSerialPort.getBluetoothPreferences(getBaseActivity()).edit();
			e.putString("name", bt.getName());
			e.putString("address", bt.getAddress());
			e.commit();
			finishBaseActivity();
		} catch (Exception err) {
			handleError(err);
		}
	}

	private boolean isForceAuthentication() {
		DeviceSelectorBaseActivity baseActivity = getBaseActivity();
		if (baseActivity == null) return false;
		if (!(baseActivity instanceof BluetoothDeviceSelector)) return false;
		return ((BluetoothDeviceSelector)baseActivity).isForceAuthentication();
	}

	private void finishBaseActivity() {
		DeviceSelectorBaseActivity baseActivity = getBaseActivity();
		if (baseActivity == null) return;
		baseActivity.finish();
	}

	/**
	 * Returns null when the activity is destroyed, so callers skip toasts, finish and error
	 * reporting on a dead activity.
	 */
	public DeviceSelectorBaseActivity getBaseActivity() {
		if (baseActivity == null) return null;
		if (baseActivity.isDestroyedCompat()) return null;
		return baseActivity;
	}

	/**
	 * Synchronized so that two calls cannot both miss the same address and both append it.
	 * Example: adding a device whose address is at index 2 replaces index 2 and refreshes only
	 * that row.
	 */
	public synchronized void addDevice(BluetoothDevice bt) {
		int position = findDevicePositionByAddress(bt.getAddress());

		if (position == -1) {

			lstDevices.add(bt);
			notifyItemInserted(lstDevices.size() - 1);
		} else {
			lstDevices.set(position, bt);
			notifyItemChanged(position);
		}
	}

	/**
	 * Returns early on an empty list so no empty range-removal is sent to the RecyclerView.
	 */
	public synchronized void clear() {
		int itemCount = lstDevices.size();
		if (itemCount <= 0) return;
		lstDevices.clear();
		notifyItemRangeRemoved(0, itemCount);
	}

	/**
	 * Unlike onClick, this comparison is case-sensitive; -1 means not found.
	 */
	private int findDevicePositionByAddress(String address) {
		for (BluetoothDevice dev : lstDevices) {
			if (dev.getAddress().compareTo(address) == 0) {
				return lstDevices.indexOf(dev);
			}
		}
		return -1;
	}

	/**
	 * Falls back to printing the stack trace once the activity is gone.
	 */
	private void handleError(Throwable err) {
		DeviceSelectorBaseActivity baseActivity = getBaseActivity();
		if (baseActivity != null)
			baseActivity.handleError(err);
		else
			err.printStackTrace();
	}
}
