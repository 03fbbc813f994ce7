/*
 * Lists nearby and paired Bluetooth devices whose names pass a resource-based filter and lets the
 * user pick one, saving its address and name to shared preferences before finishing with a connect
 * result. Three parallel collections (the adapter behind the ListView, the name list and the MAC
 * list) are filled together, so a tapped row position indexes all three alike. onResume and
 * handleBtRefresh seed the list from bonded devices and start discovery, and a broadcast receiver
 * registered in onCreate and removed in onDestroy adds devices found during discovery and switches
 * the progress display. Below Honeycomb, inline buttons and a progress bar drive the screen; from
 * Honeycomb on, the action bar menu and the window progress indicator do.
 */
package com.melderel.tempur_au.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melderel.tempur_au.R;
import com.melderel.tempur_au.util.Constants;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothSearchActivityBaseClass extends SherlockActivity
		implements View.OnClickListener {
	private BluetoothAdapter mBA;
	private ArrayAdapter<String> btArrayAdapter;
	private ListView listdevicefound;

	/**
	 * Non-null only below Honeycomb; the receiver tests it to choose between this inline progress
	 * bar and the window progress indicator.
	 */
	private ProgressBar discover;
	private Button BtConnect;
	private Button BtReload;
	/**
	 * MAC addresses in the same order as the adapter rows and DeviceNameList; an empty string
	 * marks the demo entry, which has no address.
	 */
	private ArrayList<String> MacList = new ArrayList<String>();
	private ArrayList<String> DeviceNameList = new ArrayList<String>();

	/**
	 * Set only on Honeycomb and later while discovery runs; both menu callbacks read it to hide
	 * the refresh item.
	 */
	protected boolean btSearching = false;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to be requested before setContentView, or the window rejects it; it enables the
		// indeterminate progress shown during discovery.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.bluetoothsuche);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.color.black));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setIcon(R.drawable.btn_return);

		// Below Honeycomb the layout's own buttons stand in for the action bar menu; otherwise
		// these fields stay null, which onClick and the receiver depend on.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			discover = (ProgressBar) findViewById(R.id.progressBar1);
			BtConnect = (Button) findViewById(R.id.bt_connect);
			BtConnect.setOnClickListener(this);
			BtReload = (Button) findViewById(R.id.bt_reload);
			BtReload.setOnClickListener(this);
		} else {
			discover = null;
			BtConnect = null;
			BtReload = null;
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getActionBar().setHomeButtonEnabled(true);
		}

		setProgressBarIndeterminateVisibility(false);
		this.mBA = BluetoothAdapter.getDefaultAdapter();
		this.listdevicefound = (ListView) findViewById(R.id.devicefound);

		this.btArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item_1);

		this.listdevicefound.setAdapter(this.btArrayAdapter);
		this.listdevicefound.setClickable(true);
		this.listdevicefound
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> av, View v,
							int position, long id) {

						// The demo entry has an empty MAC, so tapping it skips the save and leaves
						// the previously stored device in preferences, yet the connect result is
						// still returned.
						if (MacList.get(position).length() != 0) {
							// Save all data to Pref
							SharedPreferences settings = getSharedPreferences(
									Constants.CONFIG_FILE_NAME, MODE_PRIVATE);
							SharedPreferences.Editor setEdit = settings.edit();
							setEdit.putString(Constants.LAST_CONNECTED_MAC,
									MacList.get(position));
							setEdit.putString(Constants.LAST_CONNECTED_NAME,
									DeviceNameList.get(position));
							setEdit.commit();
						}
						setResult(Constants.RESULT_CONNECT_DEVICE);
						finish();
					}
				});

		// Each filter adds one more action to the same receiver, which dispatches on the action
		// string.
		registerReceiver(ActionFoundReceiver, new IntentFilter(
				BluetoothDevice.ACTION_FOUND));

		registerReceiver(ActionFoundReceiver, new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED));

		registerReceiver(ActionFoundReceiver, new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		registerReceiver(ActionFoundReceiver, new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_STARTED));

		registerReceiver(ActionFoundReceiver, new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED));

		registerReceiver(ActionFoundReceiver, new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED));

		this.btArrayAdapter.clear();
		this.MacList.clear();
		this.btArrayAdapter.notifyDataSetChanged();

		// orientation mode is read from resources
		int orientation = getResources().getInteger(R.integer.orientation);
		// 0 picks by screen shape through isTablet, 1 forces portrait, 2 forces landscape; any
		// other value leaves the orientation unrequested.
		if (orientation == 0) {
			// auto
			if (isTablet(getWindowManager().getDefaultDisplay())) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else if (orientation == 1) {
			// portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation == 2) {
			// Landscape
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean retValue = super.onCreateOptionsMenu(menu);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportMenuInflater().inflate(R.menu.menu_search, menu);

			// if bt. is searching we disable the Refresh-Button
			menu.findItem(R.id.menu_bt_refresh).setVisible(!btSearching);

			retValue = true;
		}
		return retValue;
	}

	@SuppressWarnings("deprecation")
	private static boolean isTablet(Display display) {
		int w = display.getWidth();
		int h = display.getHeight();

		// a device whose natural orientation is landscape counts as tablet
		switch (display.getOrientation()) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			if (w > h) {
				return true;
			}
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			if (w < h) {
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver() {
		// Reacts to discovery and adapter state changes
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device;
			String action;
			String tmpDeviceName;

			// Without an action there is nothing to dispatch on, so the broadcast is dropped after
			// logging.
			try {
				action = intent.getAction();
			} catch (Exception e) {
				Log.e("BluetoothSearchActivity", "onReceive failed");
				return;
			}
			try {
				// When another device is connected.
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				}

				// When another device has been disconnected.
				if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				}

				// When start searching for a external device.
				if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
					// Below Honeycomb the inline bar replaces the reload button while searching;
					// otherwise the window indicator and the hidden refresh item show it.
					if (BluetoothSearchActivityBaseClass.this.discover != null) {
						BluetoothSearchActivityBaseClass.this.BtReload
								.setVisibility(View.GONE);
						BluetoothSearchActivityBaseClass.this.discover
								.setVisibility(View.VISIBLE);
					} else {
						setProgressBarIndeterminateVisibility(true);
						BluetoothSearchActivityBaseClass.this.btSearching = true;
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							invalidateOptionsMenu();
						}
					}
				}

				// When had ended the search to an oustide device
				if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					if (BluetoothSearchActivityBaseClass.this.discover != null) {
						BluetoothSearchActivityBaseClass.this.discover
								.setVisibility(View.GONE);
						BluetoothSearchActivityBaseClass.this.BtReload
								.setVisibility(View.VISIBLE);
					} else {
						setProgressBarIndeterminateVisibility(false);
						BluetoothSearchActivityBaseClass.this.btSearching = false;
						if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							invalidateOptionsMenu();
						}
					}
				}

				// If the device is activate we start with searching.
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					// Turning Bluetooth on starts discovery right away, so the list refills
					// without a refresh.
					if (BluetoothSearchActivityBaseClass.this.mBA != null) {
						if (BluetoothSearchActivityBaseClass.this.mBA
								.isEnabled()) {
							BluetoothSearchActivityBaseClass.this.mBA
									.startDiscovery();
						}
					}

				}

				// If the device is deaktivate we delete all devices on the list.
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					if (BluetoothSearchActivityBaseClass.this.mBA != null) {
						if (!BluetoothSearchActivityBaseClass.this.mBA
								.isEnabled()) {
							BluetoothSearchActivityBaseClass.this.btArrayAdapter
									.clear();
							BluetoothSearchActivityBaseClass.this.MacList.clear();
							BluetoothSearchActivityBaseClass.this.DeviceNameList.clear();
						}
					}
				}

				// When discovery found a device
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Get the BluetoothDevice object from the Intent
					device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Devices whose names fail isBTUBB are ignored; any exception in this block is
					// caught below and logged with the action.
					tmpDeviceName = device.getName();
					if (BluetoothSearchActivityBaseClass.this.isBTUBB(tmpDeviceName)) {
						// check if key exist
						if (!BluetoothSearchActivityBaseClass.this.MacList
								.contains(device.getAddress())) {
							// create a new device-entry
							BluetoothSearchActivityBaseClass.this.DeviceNameList
									.add(device.getName());
							BluetoothSearchActivityBaseClass.this.btArrayAdapter
									.add(device.getName());

							BluetoothSearchActivityBaseClass.this.btArrayAdapter
									.notifyDataSetChanged();

							// Mac address as ID
							BluetoothSearchActivityBaseClass.this.MacList
									.add(device.getAddress());
						}
					}
				}
			} catch (Exception e) {
				Log.e("BluetoothSearchActivity", "onReceive failed - " + action);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registrations in onCreate.
		this.unregisterReceiver(this.ActionFoundReceiver);
	}

	@Override
	protected void onPause() {
		// Discovery is stopped whenever the activity leaves the foreground; onResume rebuilds the
		// list and starts it again.
		if (BluetoothSearchActivityBaseClass.this.mBA != null) {
			BluetoothSearchActivityBaseClass.this.mBA.cancelDiscovery();
		}
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		Set<BluetoothDevice> pairedDevices;
		super.onResume();

		if (BluetoothSearchActivityBaseClass.this.mBA == null) {
			// Bluetooth not found
			new AlertDialog.Builder(this)
					.setMessage(this.getString(R.string.no_bt_found))
					.setNeutralButton(android.R.string.ok, null).show();
		} else {
			// Bluetooth is  found
			if (!BluetoothSearchActivityBaseClass.this.mBA.isEnabled()) {
				// but not enabled
				new AlertDialog.Builder(this)
						.setMessage(
								this.getString(R.string.please_activate_bt))
						.setNeutralButton(android.R.string.ok, null).show();
			} else {
				// Bluetooth is found and enabled
				this.btArrayAdapter.clear();
				this.MacList.clear();
				this.DeviceNameList.clear();

				// The demo entry is added first, so it always sits at row 0 with an empty MAC.
				if (getResources().getBoolean(R.bool.demo_mode)) {
					// add Dummy Devices
					this.DeviceNameList.add("demo-mode");
					this.btArrayAdapter.add("demo-mode");
					this.btArrayAdapter.notifyDataSetChanged();
					// Mac address as ID
					this.MacList.add("");
				}

				// add Paired devices if available
				pairedDevices = this.mBA.getBondedDevices();
				if (pairedDevices.size() > 0) {
					for (BluetoothDevice device : pairedDevices) {
						if (this.isBTUBB(device.getName())) {
							// check if key exists
							if (!this.MacList.contains(device.getAddress())) {
								// create a column (device)
								this.DeviceNameList.add(device.getName());
								this.btArrayAdapter.add(device.getName());
								this.btArrayAdapter.notifyDataSetChanged();
								// MacAddress as ID
								this.MacList.add(device.getAddress());
							}
						}
					}
				}

				// we start the discovery
				try {
					// A failure here is logged and shown as a toast; the list of bonded devices
					// stays usable.
					BluetoothSearchActivityBaseClass.this.mBA.startDiscovery();
				} catch (Exception e) {
					Log.e("BluetoothSearchActivity", "startDiscovery failed");
					Toast.makeText(
							getBaseContext(),
							"internal error: startDiscovery failed",
							Toast.LENGTH_LONG).show();
				}

			}
		}
	}

	/**
	 * Returns true when the name starts with any prefix from the bt_names array and does not
	 * contain "i4"; the first matching prefix decides. Example with a prefix P: "P-12" gives true,
	 * "P-i4" gives false, a name starting with no prefix gives false. The array is read again on
	 * every call.
	 */
	public boolean isBTUBB(String devicename) {
		String[] names;

		// read valid names from xml
		names = getResources().getStringArray(R.array.bt_names);

		for (String name : names) {
			if (devicename.startsWith(name)) {
				// name matches; i4-Platforms are not supported
				if (!devicename.contains("i4")) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Discovery is cancelled before leaving so it does not keep running after the activity
		// finishes.
		if (BluetoothSearchActivityBaseClass.this.mBA != null) {
			BluetoothSearchActivityBaseClass.this.mBA.cancelDiscovery();
		}
		finish();
	}

	/**
	 * When off, opens the system enable request; when on, shows a notice and disables the adapter.
	 * The STATE_CHANGED broadcast that follows either refills or clears the list.
	 */
	protected void handleBtOnOff() {
		if (BluetoothSearchActivityBaseClass.this.mBA != null) {
			if (!BluetoothSearchActivityBaseClass.this.mBA.isEnabled()) {
				// if the Bluetooth device is deactivated ask user for activation
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivity(enableBtIntent);
			} else {
				// if the Bluetooth device is activated disable the device
				new AlertDialog.Builder(BluetoothSearchActivityBaseClass.this)
						.setMessage(R.string.bt_going_off)
						.setNeutralButton(android.R.string.ok, null).show();
				BluetoothSearchActivityBaseClass.this.mBA.disable();
			}
		}
	}

	/**
	 * Rebuilds the list like onResume, but adds no demo entry, so a refresh in demo mode drops
	 * that row.
	 */
	protected void handleBtRefresh() {
		Set<BluetoothDevice> pairedDevices;

		if (BluetoothSearchActivityBaseClass.this.mBA != null) {
			if (BluetoothSearchActivityBaseClass.this.mBA.isEnabled()) {
				// Bluetooth is enabled, so search for new devices.
				this.btArrayAdapter.clear();
				this.MacList.clear();
				this.DeviceNameList.clear();

				// add already paired devices
				pairedDevices = BluetoothSearchActivityBaseClass.this.mBA
						.getBondedDevices();
				if (pairedDevices.size() > 0) {
					for (BluetoothDevice device : pairedDevices) {
						if (isBTUBB(device.getName())) {
							// check if key exists
							if (!MacList.contains(device.getAddress())) {
								// this key is not included
								// create a new device-list
								DeviceNameList.add(device.getName());
								btArrayAdapter.add(device.getName());
								btArrayAdapter.notifyDataSetChanged();
								// Mac Address as ID
								MacList.add(device.getAddress());
							}
						}
					}
				}

				// we start new the search for bluetooth devices
				BluetoothSearchActivityBaseClass.this.mBA.startDiscovery();
			} else {
				// Bluetooth is deactivated, so ask the user to activate it
				new AlertDialog.Builder(BluetoothSearchActivityBaseClass.this)
						.setMessage(
								getString(R.string.please_activate_bt))
						.setNeutralButton(android.R.string.ok, null).show();
			}
		}
	}


	@Override
	public void onClick(View v) {
		// Both fields are null from Honeycomb on, so only the pre-Honeycomb buttons reach these
		// branches.
		if (v == BtConnect) {
			handleBtOnOff();
		}
		if (v == BtReload) {
			handleBtRefresh();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// Below Honeycomb no menu was inflated, so every item goes to the superclass.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		   // activate or deactivate bluetooth
			if (item.getItemId() == R.id.menu_bt_on_off) {
				handleBtOnOff();
			} else if (item.getItemId() == R.id.menu_bt_refresh) {
				handleBtRefresh();
			} else if (item.getItemId() == android.R.id.home) {
				if (BluetoothSearchActivityBaseClass.this.mBA != null) {
					BluetoothSearchActivityBaseClass.this.mBA.cancelDiscovery();
				}
				finish();
			} else {
				handled = super.onOptionsItemSelected(item);
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean retValue = super.onPrepareOptionsMenu(menu);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// if bt. is searching we disable Button for new search
			menu.findItem(R.id.menu_bt_refresh).setVisible(!btSearching);
		}
		return retValue;
	}
}
