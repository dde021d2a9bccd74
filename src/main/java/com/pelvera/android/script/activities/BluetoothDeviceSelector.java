/*
 * Lets the user pick a Bluetooth device from a list filled by discovery. onCreate first checks
 * runtime permissions: if all are granted it runs doOnCreate at once, otherwise
 * requestNeededPermissions asks for them and doOnCreate runs only from the granted callback.
 * doOnCreate turns the adapter on if needed, starts discovery, builds the list adapter and
 * registers the discovery receiver. Two registration flags record which receivers are active, so
 * doOnCreate registers each receiver once and onDestroy unregisters only those.
 */
package com.pelvera.android.script.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.script.adapters.BluetoothListViewAdapter;
import com.pelvera.android.script.receivers.BluetoothDiscovery;
import com.pelvera.android.script.runtimeobjects.R;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.PermissionsRequestTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothDeviceSelector extends DeviceSelectorBaseActivity implements View.OnClickListener
{
	/**
	 * Ties the permission request to onRequestPermissionsResult; results with any other code are
	 * ignored.
	 */
	private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 1000;
	
	/**
	 * Null when the device has no Bluetooth; doOnCreate checks this before any other use.
	 */
	private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	
	/**
	 * Receives found-device and discovery-finished broadcasts once doOnCreate registers it.
	 */
	private final BluetoothDiscovery bluetoothDiscovery = new BluetoothDiscovery(this);
	private BluetoothListViewAdapter deviceListViewAdapter;
	
	private PermissionsRequestTask permissionsTask;
	
	/**
	 * Read from the intent extra "forceauthentication" in doOnCreate; false when the extra is
	 * absent.
	 */
	private boolean bForceAuthentication;
	/**
	 * These flags exist because unregistering a receiver that was never registered throws.
	 */
	private boolean bIsReceiverRegistered;
	private boolean bIsStateReceiverRegistered;

	/**
	 * Starts discovery once Bluetooth reports it is on, after doOnCreate asked the adapter to
	 * enable. Other states, including ERROR when the extra is missing, are ignored.
	 */
	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON)
			{
				bluetoothAdapter.startDiscovery();
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bluetooth_layout_framework);
		
		try
		{
			// All permissions granted, or no runtime check needed, means setup can run now.
			// Otherwise setup waits for the permission result.
			if (DeviceSelectorBaseActivity.arePermissionsGrantedFullCheck(getApplicationContext(), getNeededPermissions()))
			{
				doOnCreate();
			}
			else
			{
				requestNeededPermissions();
			}
		}
		catch (Exception ex)
		{
			handleError(ex);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int nRequestCode, String[] permissions, int[] grantResults)
	{		
		switch (nRequestCode)
		{
			case REQUEST_CODE_REQUEST_PERMISSIONS:
		
				// Collects the names whose result is not granted. A null grantResults leaves the
				// list empty, so the request counts as fully granted.
				final ArrayList<String> denied = new ArrayList<String>();
				
				if (grantResults != null)
				{
					for (int i = 0; i < grantResults.length; i++)
					{
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
						{
							denied.add(permissions[i]);
						}
					}
				}
				
				try
				{
					// On any denial with a mandatory task, an error dialog is shown whose OK
					// button asks again, so each OK press repeats the request. onPermissionsDenied
					// is still called afterwards.
					if (denied.size() > 0)
					{
						final StringBuilder message = new StringBuilder(permissionsTask.getRequestMessage());
						if (permissionsTask.isMandatory())
						{
							handleError(new PermissionsException(message), new DialogInterface.OnClickListener()
							{				
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										requestNeededPermissions();								
									}
									catch (Exception ex)
									{
										handleError(ex);
									}
								}
							});
						}
						
						permissionsTask.onPermissionsDenied(denied);
					}
					else
					{
						// With none denied, the whole requested list is passed on, and the task
						// built in requestNeededPermissions then runs doOnCreate.
						permissionsTask.onPermissionsGranted(Arrays.asList(permissions));
					}
				}
				catch (Exception ex)
				{
					handleError(ex);
				}
			
				break;
				
			default:
				break;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		try
		{
			// Both receivers were registered on the application context, so they are unregistered
			// there. Each flag is reset after its receiver is removed.
			if (bIsReceiverRegistered)
			{
				getApplicationContext().unregisterReceiver(bluetoothDiscovery);
				bIsReceiverRegistered = false;
			}
			if (bIsStateReceiverRegistered)
			{
				getApplicationContext().unregisterReceiver(bluetoothStateReceiver);
				bIsStateReceiverRegistered = false;
			}
		}
		catch (Exception ex)
		{
			handleError(ex);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(final View view)
	{
		try
		{
			// Only the clear button is handled: it empties the device list and redraws it.
			if (view.getId() == R.id.delete_list_button)
			{
				deviceListViewAdapter.clear();
				deviceListViewAdapter.notifyDataSetChanged(); 
			}
		}
		catch (Exception ex)
		{
			handleError(ex);
		}
	}

	void doOnCreate()
	{
		// No adapter means no Bluetooth, so the user is told and the screen closes without further
		// setup.
		if (bluetoothAdapter == null)
		{
			showToast(R.string.bluetooth_not_supported);
			finish();
			return;
		}

		// While Bluetooth is off, discovery cannot start yet. The state receiver is registered
		// before enable is called so the turn-on broadcast is not missed, and that receiver then
		// starts discovery.
		if (!bluetoothAdapter.isEnabled())
		{
			showToast(R.string.enablingbt);
			if (!bIsStateReceiverRegistered)
			{
				getApplicationContext().registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
				bIsStateReceiverRegistered = true;
			}
			bluetoothAdapter.enable();
		}
		else
		{
			bluetoothAdapter.startDiscovery();
		}
		// This toast shows in both branches; when Bluetooth was off it follows the enabling toast.
		showToast(R.string.scan_text);
		
		bForceAuthentication = getIntent().getBooleanExtra("forceauthentication", false);
		
		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.printer_selector_devices_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		deviceListViewAdapter = new BluetoothListViewAdapter(this);
		recyclerView.setAdapter(deviceListViewAdapter);

		// The flag prevents a second registration if doOnCreate runs again, for example after a
		// later permission grant.
		if (!bIsReceiverRegistered)
		{
			final IntentFilter intentFilter = new IntentFilter();
			
			intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
			intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			
			getApplicationContext().registerReceiver(bluetoothDiscovery, intentFilter);
			
			bIsReceiverRegistered = true;
		}

		((Button) findViewById(R.id.delete_list_button)).setOnClickListener(this);
	}
	
	void requestNeededPermissions()
	{
		// Granting runs doOnCreate. A denial does nothing here, because the retry dialog is
		// handled in onRequestPermissionsResult.
		permissionsTask = new PermissionsRequestTask(true,
				REQUEST_CODE_REQUEST_PERMISSIONS,
				getString(R.string.you_must_enable_permissions_to_use_this_app),
				getNeededPermissions())
		{	
			@Override
			public void onPermissionsGranted(List<String> permissionsGranted) {
				
				doOnCreate();
			}
			
			@Override
			public void onPermissionsDenied(List<String> permissionsDenied) {

				// Nothing
			}
		};
			
		askPermissions(this, permissionsTask);
	}
	
	public BluetoothListViewAdapter getAdapter()
	{
		return deviceListViewAdapter;
	}
	
	public boolean isForceAuthentication()
	{
		return bForceAuthentication;
	}

	/**
	 * These are checked in onCreate and requested as one batch. A permission the device does not
	 * define counts as granted in isPermissionGranted.
	 */
	private String[] getNeededPermissions()
	{
		return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE};
	}
}
