/*
 * Loads the saved settings into App and sends the user to LoginActivity when not logged in.
 * Otherwise it wires the tab bar to goToFragment, starts a "bt_write" HandlerThread and binds
 * BluetoothLeService. Key frames, classic connects and the key repeat are all posted to
 * keyHandler, so socket work runs one step at a time on that thread. write picks the BLE service
 * or the RFCOMM output stream by App.isBle. curFragment is the only target for results: GATT
 * broadcasts, connect success and weather replies reach it only when it has the right type and a
 * view.
 */
package com.melderel.tempur_au.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.melderel.tempur_au.R;
import com.melderel.tempur_au.alarm.Alarm;
import com.melderel.tempur_au.alarm.Alarms;
import com.melderel.tempur_au.fragment.AlarmFragment;
import com.melderel.tempur_au.fragment.AlarmSettingsFragment;
import com.melderel.tempur_au.fragment.E1RemoteFragment;
import com.melderel.tempur_au.fragment.SettingsFragment;
import com.melderel.tempur_au.fragment.SleepFragment;
import com.melderel.tempur_au.fragment.SupportFragment;
import com.melderel.tempur_au.fragment.WeatherFragment;
import com.melderel.tempur_au.fragment.WeatherSettingsFragment;
import com.melderel.tempur_au.model.CurrentDayCondition;
import com.melderel.tempur_au.model.FiveDayCondition;
import com.melderel.tempur_au.model.LocationCondition;
import com.melderel.tempur_au.util.AlertDialogUtils;
import com.melderel.tempur_au.util.App;
import com.melderel.tempur_au.util.BluetoothLeService;
import com.melderel.tempur_au.util.Constants;
import com.melderel.tempur_au.util.CustomToast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The app's one screen: shows one fragment at a time under a tab bar, holds the Bluetooth link to
 * the bed (classic RFCOMM or BLE through BluetoothLeService), loads the weather and rings alarms.
 */
public class MainActivity extends FragmentActivity {
	public static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * The standard Serial Port Profile UUID, used to open the RFCOMM socket.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	/**
	 * Shared by both search screens; onActivityResult tells them apart by result code, not by this
	 * value.
	 */
	private static final int REQUEST_SEARCH = 1;
	/**
	 * A held key's frame is written again at this pace until buttonUp.
	 */
	private static final long KEY_REPEAT_MS = 100;
	/**
	 * Screens by the number goToFragment takes; 3 (alarm list) and 6 (weather settings) are fixed by
	 * the fragments' own calls.
	 */
	private static final String[] LAYOUTS = { null, Constants.LAYOUT_WEATHER, Constants.LAYOUT_REMOTE,
			Constants.LAYOUT_ALARM, Constants.LAYOUT_ALARM_SETTINGS, Constants.LAYOUT_SLEEP,
			Constants.LAYOUT_WEATHER_SETTINGS, Constants.LAYOUT_SETTINGS, Constants.LAYOUT_SUPPORT };
	/**
	 * TABS[i] is the tab for screen i + 1. A 0 marks screens 4 and 6, which have no tab and are
	 * reached only by calls to goToFragment.
	 */
	private static final int[] TABS = { R.id.tabWeather, R.id.tabRemote, R.id.tabAlarm, 0, R.id.tabSleep, 0,
			R.id.tabSettings, R.id.tabSupport };

	private App globalVariables;
	private Fragment curFragment; // 当前显示的界面

	private Handler keyHandler; // 蓝牙写线程
	/**
	 * The code keyRepeater writes; it is set and read only on the write thread.
	 */
	private long continueKeyCode;

	private BluetoothSocket btSocket;
	private OutputStream btOut;
	/**
	 * True from a successful RFCOMM connect until disconnectClassicBt, and gates classic writes.
	 */
	private boolean btConnect;
	private String mBtName;

	private BluetoothLeService mBluetoothLeService;
	private String mDeviceName;

	private MediaPlayer alarmPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalVariables = (App) getApplication();
		globalVariables.setMainActivity(this);
		loadConfig();
		// loadConfig must run first because isLogin comes from it. Returning here skips all setup,
		// so keyHandler stays null and onDestroy skips teardown.
		if (!globalVariables.isLogin()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		for (int i = 0; i < TABS.length; i++) {
			if (TABS[i] != 0) {
				// Screen numbers start at 1, and LAYOUTS[0] is null, so tab i opens screen i + 1.
				final int index = i + 1;
				findViewById(TABS[i]).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goToFragment(index);
					}
				});
			}
		}
		// Connects and writes block this thread instead of the UI thread.
		HandlerThread keyThread = new HandlerThread("bt_write");
		keyThread.start();
		keyHandler = new Handler(keyThread.getLooper());

		IntentFilter filter = new IntentFilter(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		// Delivers service discovery, which shows the name in Settings, and bed data, which
		// updates the timer status. It is unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mGattUpdateReceiver, filter);
		bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> missing = new ArrayList<String>();
			for (String permission : new String[] { Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION }) {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
					missing.add(permission);
			}
			// Asks only for the permissions not yet granted, all in one request.
			if (!missing.isEmpty())
				requestPermissions(missing.toArray(new String[0]), 0);
		}

		// indexOf gives -1 for a saved value not in LAYOUTS and 0 for null; goToFragment's default
		// turns both into the weather screen.
		goToFragment(Arrays.asList(LAYOUTS).indexOf(globalVariables.getViewSelection()));
		handleAlarm(getIntent());
	}

	/**
	 * Loads tempur_au_config into App. The bed chosen in Settings (select_bed) wins over the one the
	 * login gave (designation).
	 */
	private void loadConfig() {
		SharedPreferences pres = getSharedPreferences(Constants.CONFIG_FILE_NAME, MODE_PRIVATE);
		globalVariables.setLogin(pres.getBoolean(Constants.IS_LOGIN, false));
		// Nested defaults: select_bed if saved, else designation, else "".
		globalVariables.setDesignation(pres.getString(Constants.SELECT_BED,
				pres.getString(Constants.DESIGNATION, "")));
		globalVariables.setBle(pres.getBoolean(Constants.IS_BLE, false));
		globalVariables.setAutoConnect(pres.getBoolean(Constants.IS_AUTO_CONNECT, false));
		globalVariables.setFeedBack(pres.getBoolean(Constants.IS_FEED_BACK, true));
		globalVariables.setFahrenheit(pres.getBoolean(Constants.IS_FAHRENHEIT, false));
		globalVariables.setDuration(pres.getInt(Constants.CUR_DURATION, 30));
		globalVariables.setVolume(pres.getFloat(Constants.CUR_VOLUME, 0.5f));
		globalVariables.setCurCityId(pres.getInt(Constants.CUR_CITY_ID, 0));
		globalVariables.setCurCityName(pres.getString(Constants.CUR_CITY_NAME, ""));
		globalVariables.setCurKey(pres.getInt(Constants.CUR_KEY, 0));
		globalVariables.setCurAlarmId(pres.getInt(Constants.CUR_ALARM_ID, -1));
		globalVariables.setViewSelection(pres.getString(Constants.LAYOUT_SELECTION, Constants.LAYOUT_WEATHER));
		// The "[]" default yields an empty list when no locations were saved.
		ArrayList<LocationCondition> locs = new Gson().fromJson(pres.getString(Constants.SELECTED_LOCATIONS, "[]"),
				new TypeToken<ArrayList<LocationCondition>>() {
				}.getType());
		globalVariables.setSelectedLocation(locs);
	}

	/**
	 * Shows screen index (1 weather, 2 remote, 3 alarm list, 4 alarm settings, 5 sleep, 6 weather
	 * settings, 7 settings, 8 support; anything else the weather) and keeps it for the next start.
	 */
	public void goToFragment(int index) {
		switch (index) {
		case 2:
			curFragment = new E1RemoteFragment();
			break;
		case 3:
			curFragment = new AlarmFragment();
			break;
		case 4:
			curFragment = new AlarmSettingsFragment();
			break;
		case 5:
			curFragment = new SleepFragment();
			break;
		case 6:
			curFragment = new WeatherSettingsFragment();
			break;
		case 7:
			curFragment = new SettingsFragment();
			break;
		case 8:
			curFragment = new SupportFragment();
			break;
		default:
			// Resetting to 1 keeps LAYOUTS[index] below from being null or out of range for inputs
			// such as -1 or 9.
			index = 1;
			curFragment = new WeatherFragment();
			break;
		}
		// replace drops the previous fragment, so curFragment is the only one on screen.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, curFragment).commit();
		globalVariables.setViewSelection(LAYOUTS[index]);
		SharedPreferences.Editor editor = getSharedPreferences(Constants.CONFIG_FILE_NAME, MODE_PRIVATE).edit();
		editor.putString(Constants.LAYOUT_SELECTION, LAYOUTS[index]);
		// App's current alarm id is saved together with the screen.
		editor.putInt(Constants.CUR_ALARM_ID, globalVariables.getCurAlarmId());
		editor.commit();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps the newest intent as the activity's intent.
		setIntent(intent);
		handleAlarm(intent);
	}

	/**
	 * An alarm that went off (AlarmReceiver's intent): plays its melody, wakes the bed with the
	 * massage keys if asked, and offers Stop and Snooze.
	 */
	private void handleAlarm(Intent intent) {
		final int id = intent.getIntExtra(Alarms.ALARM_ID, -1);
		if (id == -1)
			return;
		// With the id removed, handling this same intent again stops at the id == -1 check.
		intent.removeExtra(Alarms.ALARM_ID);
		final Alarm alarm = Alarms.getAlarm(getContentResolver(), id);
		if (alarm == null)
			return;
		// Releases a player left from an earlier alarm, so only one melody plays.
		stopAlarm();
		alarmPlayer = MediaPlayer.create(this, alarm.alert);
		// MediaPlayer.create returns null when the sound cannot be opened; the bed keys and the
		// dialog still follow.
		if (alarmPlayer != null) {
			alarmPlayer.setLooping(true);
			alarmPlayer.start();
		}
		if (alarm.wakeToVibrate) {
			// Each key is followed by the release frame 0. For example, 0x800 gives the frame E5
			// 00 00 08 00 08.
			sendSingleMessage(Long.parseLong("00000800", 16));
			sendSingleMessage(0L);
			sendSingleMessage(Long.parseLong("00000400", 16));
			sendSingleMessage(0L);
		}
		new AlertDialogUtils.CustomizeDialog(this)
				.setContent(getString(R.string.alarm_ringing, String.format("%02d:%02d", alarm.hour, alarm.minutes)))
				.setConfirmText(getString(R.string.alarm_stop))
				.setCancelText(getString(R.string.alarm_snooze))
				.setCancelable(false) // Back must not leave it ringing with nothing to stop it
				.setOnConfirmClickListener(new AlertDialogUtils.OnCustomizeDialogClickListener() {
					@Override
					public void onClick(AlertDialogUtils.CustomizeDialog dialog) {
						stopAlarm();
						dialog.dismiss();
					}
				}).setOnCancelClickListener(new AlertDialogUtils.OnCustomizeDialogClickListener() {
					@Override
					public void onClick(AlertDialogUtils.CustomizeDialog dialog) {
						stopAlarm();
						// The snooze length is the static value held by AlarmSettingsFragment.
						Alarms.snooze(MainActivity.this, id, AlarmSettingsFragment.snoozeDuration);
						dialog.dismiss();
					}
				}).show();
	}

	private void stopAlarm() {
		if (alarmPlayer != null) {
			alarmPlayer.stop();
			alarmPlayer.release();
			alarmPlayer = null;
		}
	}

	public void showMessage(final int resId) {
		// Posted to the UI thread so that callers on the write thread or in HTTP callbacks can use
		// it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CustomToast.showToast(MainActivity.this, resId, 1000);
			}
		});
	}

	public void showRemoteMessage(int resId) {
		showMessage(resId);
	}

	public void vibrate() {
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);
	}

	/**
	 * The frame both links write for a key code: 0xE5, the code's four bytes (most significant
	 * first), then the low byte of their sum. Code 0 is the release.
	 */
	public static byte[] getKeyFrame(long code) {
		// Example: code 0x12345678 gives E5 12 34 56 78 14, because 0x12+0x34+0x56+0x78 = 0x114
		// and the low byte is 0x14. Code 0 gives E5 00 00 00 00 00.
		byte[] frame = new byte[6];
		frame[0] = (byte) 0xE5;
		int sum = 0;
		for (int i = 0; i < 4; i++) {
			// Shifts of 24, 16, 8 and 0 take the bytes of the low 32 bits; any higher bits of the
			// long are not sent.
			frame[i + 1] = (byte) (code >> (24 - 8 * i));
			sum += frame[i + 1] & 0xFF;
		}
		frame[5] = (byte) sum;
		return frame;
	}

	/**
	 * Writes on the write thread, over the link of the current mode; nothing without a link.
	 */
	private void write(final byte[] data) {
		// Posting keeps writes in order with key repeats and connects on the single write thread.
		keyHandler.post(new Runnable() {
			@Override
			public void run() {
				if (globalVariables.isBle()) {
					// BLE frames sent before the service reports isInit are dropped.
					if (isInit())
						mBluetoothLeService.writeBytes(data);
				} else if (btConnect) {
					try {
						btOut.write(data);
						btOut.flush();
					} catch (IOException e) {
						Log.e(TAG, "write failed", e);
						// A failed write drops the link and sets btConnect to false, so
						// autoConnectedBluetooth will try again.
						disconnectClassicBt();
					}
				}
			}
		});
	}

	private final Runnable keyRepeater = new Runnable() {
		@Override
		public void run() {
			write(getKeyFrame(continueKeyCode));
			// Reschedules itself every KEY_REPEAT_MS until removeCallbacks drops it.
			keyHandler.postDelayed(this, KEY_REPEAT_MS);
		}
	};

	public void sendSingleMessage(long code) {
		write(getKeyFrame(code));
	}

	/**
	 * Writes the key's frame again and again until buttonUp.
	 */
	public void setContinueKeyCode(final long code) {
		keyHandler.post(new Runnable() {
			@Override
			public void run() {
				// Removing first means a new key replaces a repeat already running instead of
				// adding a second repeater.
				keyHandler.removeCallbacks(keyRepeater);
				continueKeyCode = code;
				// The first frame goes out at once; repeats follow every KEY_REPEAT_MS.
				keyRepeater.run();
			}
		});
	}

	/**
	 * Stops the repeat on the write thread, where it runs, then writes the release.
	 */
	public void buttonUp() {
		keyHandler.post(new Runnable() {
			@Override
			public void run() {
				// This runs on the write thread, so no repeat can slip in between. The release is
				// queued after any writes already posted.
				keyHandler.removeCallbacks(keyRepeater);
				sendSingleMessage(0L);
			}
		});
	}

	/**
	 * Renames the BLE bed: 0xE6, the name's length, then its UTF-8 bytes.
	 */
	public void sendDeviceName(String name) {
		// The length byte counts UTF-8 bytes, not characters. Example: "Bed" gives E6 03 42 65 64.
		byte[] bytes = name.getBytes(java.nio.charset.Charset.forName("UTF-8"));
		byte[] frame = new byte[bytes.length + 2];
		frame[0] = (byte) 0xE6;
		frame[1] = (byte) bytes.length;
		System.arraycopy(bytes, 0, frame, 2, bytes.length);
		write(frame);
		mDeviceName = name;
		getSharedPreferences(Constants.CONFIG_FILE_NAME, MODE_PRIVATE).edit()
				.putString(Constants.LAST_CONNECTED_DEVICE, name).commit();
	}

	public boolean getBtConnect() {
		return btConnect;
	}

	public String getmBtName() {
		return mBtName;
	}

	public boolean ismConnected() {
		// False until the service is bound.
		return mBluetoothLeService != null && mBluetoothLeService.isConnected();
	}

	public boolean isInit() {
		return mBluetoothLeService != null && mBluetoothLeService.isInit();
	}

	public BluetoothLeService getmBluetoothLeService() {
		return mBluetoothLeService;
	}

	public String getmDeviceName() {
		return mDeviceName;
	}

	public void goClassicSearchActivity() {
		// The target class is given by name in Constants.SEARCH_ACTIVITY.
		startActivityForResult(new Intent().setClassName(this, Constants.SEARCH_ACTIVITY), REQUEST_SEARCH);
	}

	public void goBleSearchActivity() {
		startActivityForResult(new Intent(this, DeviceScanActivity.class), REQUEST_SEARCH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SharedPreferences pres = getSharedPreferences(Constants.CONFIG_FILE_NAME, MODE_PRIVATE);
		// The classic result carries no extras used here; the device comes from LAST_CONNECTED_MAC
		// and LAST_CONNECTED_NAME in the prefs.
		if (resultCode == Constants.RESULT_CONNECT_DEVICE) {
			connectClassicBt(pres.getString(Constants.LAST_CONNECTED_MAC, null),
					pres.getString(Constants.LAST_CONNECTED_NAME, null));
		} else if (resultCode == Constants.RESULT_CONNECT_BLE) {
			// data is the intent DeviceScanActivity returns with its result.
			String name = data.getStringExtra(Constants.EXTRAS_DEVICE_NAME);
			String address = data.getStringExtra(Constants.EXTRAS_DEVICE_ADDRESS);
			SharedPreferences.Editor editor = pres.edit();
			// Saved before connecting so autoConnectedBluetooth can retry the same device later.
			editor.putString(Constants.LAST_CONNECTED_DEVICE, name);
			editor.putString(Constants.LAST_CONNECTED_ADDRESS, address);
			editor.commit();
			connectBleBox(address, name);
		}
	}

	/**
	 * Opens an RFCOMM socket to mac on the write thread, dropping a link to another device first;
	 * Settings shows the name once linked.
	 */
	private void connectClassicBt(final String mac, final String name) {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter or no saved mac, nothing happens.
		if (adapter == null || mac == null)
			return;
		keyHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the write thread, so the link state changes in order with queued writes.
				if (btConnect) {
					// Already linked to this mac: nothing to do. A link to another mac is closed
					// first.
					if (mac.equals(globalVariables.getConnectedAddress()))
						return;
					disconnectClassicBt();
				}
				try {
					BluetoothSocket socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
					// connect blocks until the link is up or throws; it blocks the write thread,
					// not the UI.
					socket.connect();
					// Fields are set only after success. After a failed connect btConnect stays
					// false, and any earlier link is already closed.
					btSocket = socket;
					btOut = socket.getOutputStream();
					mBtName = name;
					btConnect = true;
					globalVariables.setConnectedAddress(mac);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// getView is null when the fragment has no view yet or any more; then
							// the name is shown later.
							if (curFragment instanceof SettingsFragment && curFragment.getView() != null)
								((SettingsFragment) curFragment).setDeviceName(mBtName);
						}
					});
				} catch (IOException e) {
					Log.e(TAG, "connect failed", e);
				}
			}
		});
	}

	private void connectBleBox(String address, String name) {
		if (mBluetoothLeService != null && address != null) {
			// mDeviceName is shown in Settings when the service-discovered broadcast arrives.
			mDeviceName = name;
			mBluetoothLeService.connect(address);
			// The address is recorded as soon as the connect is requested, before the link is up.
			globalVariables.setConnectedAddress(address);
		}
	}

	public void disconnectClassicBt() {
		// Stops any key repeat before the socket goes away. It is called from the write thread and
		// from onDestroy.
		keyHandler.removeCallbacks(keyRepeater);
		btConnect = false;
		if (btSocket != null) {
			try {
				btSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
			btSocket = null;
		}
	}

	public void disconnectBleBox() {
		keyHandler.removeCallbacks(keyRepeater);
		if (mBluetoothLeService != null) {
			// disconnect and then close, in that order.
			mBluetoothLeService.disconnect();
			mBluetoothLeService.close();
		}
	}

	/**
	 * Reconnects to the last device of the current mode when not linked.
	 */
	public void autoConnectedBluetooth() {
		SharedPreferences pres = getSharedPreferences(Constants.CONFIG_FILE_NAME, MODE_PRIVATE);
		if (globalVariables.isBle()) {
			// Skipped while the service reports isDiscovering, so a connect already under way is
			// not started again.
			if (!ismConnected() && mBluetoothLeService != null && !mBluetoothLeService.isDiscovering)
				connectBleBox(pres.getString(Constants.LAST_CONNECTED_ADDRESS, null),
						pres.getString(Constants.LAST_CONNECTED_DEVICE, null));
		} else if (!btConnect) {
			connectClassicBt(pres.getString(Constants.LAST_CONNECTED_MAC, null),
					pres.getString(Constants.LAST_CONNECTED_NAME, null));
		}
	}

	/**
	 * Asks for a reconnect in the current mode; true when a link is up.
	 */
	public static boolean autoConnectBT(MainActivity mainActivity, App globalVariables) {
		mainActivity.autoConnectedBluetooth();
		// The state at the moment of the call: a classic connect is only posted to the write
		// thread, so right after starting one this returns false.
		return globalVariables.isBle() ? mainActivity.ismConnected() : mainActivity.getBtConnect();
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The cast works because the service is bound in this process and hands back its
			// LocalBinder.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
				if (curFragment instanceof SettingsFragment && curFragment.getView() != null)
					((SettingsFragment) curFragment).setDeviceName(mDeviceName);
			} else {
				// the bed's status: 0xE5, then the timer state (-1 off, 1/2/3 for 10/20/30 min)
				byte[] data = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				// Example: data {E5, 02} calls updateTimerStatus(2), the 20-minute state. Shorter
				// arrays and other first bytes are ignored.
				if (data != null && data.length > 1 && data[0] == (byte) 0xE5
						&& curFragment instanceof E1RemoteFragment && curFragment.getView() != null)
					((E1RemoteFragment) curFragment).updateTimerStatus(data[1]);
			}
		}
	};

	private WeatherFragment getWeatherFragment() {
		// Null when another screen is shown or the view is gone, so late weather replies are
		// dropped.
		return curFragment instanceof WeatherFragment && curFragment.getView() != null ? (WeatherFragment) curFragment
				: null;
	}

	/**
	 * The weather at the device's last known location; may be called off the main thread.
	 */
	public void startLocation() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location location = null;
		// Keeps the newest fix across the enabled providers, judged by getTime.
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (location == null || l.getTime() > location.getTime()))
				location = l;
		}
		// With no fix, both requests are marked answered so the weather screen stops waiting.
		if (location == null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WeatherFragment weatherFragment = getWeatherFragment();
					if (weatherFragment != null) {
						weatherFragment.setTodayResponse(true);
						weatherFragment.setForecastResponse(true);
					}
				}
			});
			return;
		}
		// The same two requests as for a city, keyed by coordinates instead of a city id.
		loadWeather("lat=" + location.getLatitude() + "&lon=" + location.getLongitude());
	}

	/**
	 * The weather of App's current city.
	 */
	public void getCurCityWeather() {
		loadWeather("id=" + globalVariables.getCurCityId());
	}

	private void loadWeather(String query) {
		// Fahrenheit asks for imperial units and Celsius for metric.
		String units = "&units=" + (globalVariables.isFahrenheit() ? "imperial" : "metric");
		HttpUtils http = new HttpUtils();
		// Two independent requests; each success or failure updates only its own half of the
		// weather screen.
		http.send(HttpRequest.HttpMethod.GET, Constants.WEATHER_URL + "weather?" + query + units,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						WeatherFragment weatherFragment = getWeatherFragment();
						if (weatherFragment != null)
							weatherFragment.updateTodayWeather(new Gson().fromJson(responseInfo.result,
									CurrentDayCondition.class));
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						WeatherFragment weatherFragment = getWeatherFragment();
						if (weatherFragment != null)
							weatherFragment.setTodayResponse(true);
					}
				});
		// cnt=5 limits the daily forecast to five days.
		http.send(HttpRequest.HttpMethod.GET, Constants.WEATHER_URL + "forecast/daily?" + query + "&cnt=5" + units,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						WeatherFragment weatherFragment = getWeatherFragment();
						if (weatherFragment != null)
							weatherFragment.updateForecastWeather(new Gson().fromJson(responseInfo.result,
									FiveDayCondition.class));
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						WeatherFragment weatherFragment = getWeatherFragment();
						if (weatherFragment != null)
							weatherFragment.setForecastResponse(true);
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// keyHandler is null when onCreate left for login; then none of this was set up.
		if (keyHandler != null) {
			disconnectClassicBt();
			// quitSafely lets messages already due run; delayed ones such as a pending key repeat
			// are dropped.
			keyHandler.getLooper().quitSafely();
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);
			unbindService(mServiceConnection);
			stopAlarm();
		}
	}
}
