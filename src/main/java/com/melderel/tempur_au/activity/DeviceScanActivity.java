/*
 * Runs a BLE scan while this screen is in the foreground and lists each found device whose name
 * passes isBedName, one row per device. mDevices and the adapter's rows grow together, so a row's
 * position is also the device's index in mDevices. A tap puts that device's name and address in
 * the result with code RESULT_CONNECT_BLE and closes the screen. The scan starts in onResume only
 * when an adapter exists and is enabled; otherwise a toast says why. onPause stops the scan.
 */
package com.melderel.tempur_au.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melderel.tempur_au.R;
import com.melderel.tempur_au.util.Constants;
import com.melderel.tempur_au.util.CustomToast;

import java.util.ArrayList;

/**
 * Lists the beds a BLE scan finds; picking one returns RESULT_CONNECT_BLE with its name and address.
 */
public class DeviceScanActivity extends Activity {
	private ArrayAdapter<String> btArrayAdapter;
	/**
	 * Kept in step with btArrayAdapter: same order and same count, so a list position indexes this
	 * list.
	 */
	private ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private BluetoothLeScanner mScanner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetoothsuche);
		btArrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1);
		ListView listdevicefound = (ListView) findViewById(R.id.devicefound);
		listdevicefound.setAdapter(btArrayAdapter);
		listdevicefound.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// The position maps straight to mDevices because both lists grow only together, in
				// onScanResult.
				BluetoothDevice device = mDevices.get(position);
				Intent intent = new Intent();
				intent.putExtra(Constants.EXTRAS_DEVICE_NAME, device.getName());
				intent.putExtra(Constants.EXTRAS_DEVICE_ADDRESS, device.getAddress());
				setResult(Constants.RESULT_CONNECT_BLE, intent);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			CustomToast.showToast(this, R.string.no_bt_found, 1000);
		} else if (!adapter.isEnabled()) {
			CustomToast.showToast(this, R.string.please_activate_bt, 1000);
		} else {
			mScanner = adapter.getBluetoothLeScanner();
			// Started on every resume; the matching stop in onPause keeps a single scan running
			// with this callback.
			mScanner.startScan(mScanCallback);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mScanner != null) {
			mScanner.stopScan(mScanCallback);
			// Cleared so that a later pause with no scan running skips stopScan.
			mScanner = null;
		}
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			String name = device.getName();
			// A scan reports the same device many times, and contains keeps it to one row. Devices
			// that report no name are left out.
			if (name != null && isBedName(name) && !mDevices.contains(device)) {
				mDevices.add(device);
				btArrayAdapter.add(name);
			}
		}
	};

	/**
	 * The classic list's rule: a name that starts with an entry of bt_names, i4 platforms excluded.
	 */
	private boolean isBedName(String name) {
		// The first prefix that matches decides: a matching name that contains "i4" is rejected
		// even if a later prefix would also match.
		for (String prefix : getResources().getStringArray(R.array.bt_names)) {
			if (name.startsWith(prefix))
				return !name.contains("i4");
		}
		return false;
	}
}
