/*
 * A client binds, gets this instance through LocalBinder and calls connect. The GATT callbacks
 * then start discovery, record the send characteristic, turn on notifications and broadcast
 * readiness; from then on writeBytes sends, and each notification is rebroadcast with its bytes.
 * mConnected, isDiscovering and sendCharacteristic are shared between the callbacks and callers,
 * and close and a disconnect both reset them. Unbinding closes the link.
 */
package com.melderel.tempur_au.util;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * GATT link to the BLE bed: connects, discovers the services, enables the notification of
 * UUID_READ_CHARACTERISTIC and writes to UUID_SEND_CHARACTERISTIC. Readiness and the bed's data are
 * broadcast inside the app.
 */
public class BluetoothLeService extends Service {
	public static final String TAG = BluetoothLeService.class.getSimpleName();

	/**
	 * These actions go out through LocalBroadcastManager, so only receivers registered with it
	 * inside this process get them.
	 */
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.melderel.tempur_au.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.melderel.tempur_au.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.melderel.tempur_au.EXTRA_DATA";

	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * True from connect() until the services are discovered or the link drops.
	 */
	public boolean isDiscovering;

	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic sendCharacteristic;
	/**
	 * Set only from the connection callback and cleared by close, so it follows the link's last
	 * reported state.
	 */
	private boolean mConnected;

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Hands bound clients this same service object, which works only for clients in the same
	 * process.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Discovery starts only once the link is up; its result arrives in
				// onServicesDiscovered.
				mConnected = true;
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Clearing sendCharacteristic makes isInit false, so writeBytes returns false
				// until a new discovery finds it again.
				mConnected = false;
				isDiscovering = false;
				sendCharacteristic = null;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Cleared even when discovery fails; then no broadcast is sent and sendCharacteristic
			// stays null.
			isDiscovering = false;
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "onServicesDiscovered received: " + status);
				return;
			}
			// Every service is searched; if more than one holds the send UUID, the last one found
			// is kept.
			for (BluetoothGattService service : gatt.getServices()) {
				BluetoothGattCharacteristic send = service.getCharacteristic(UUID.fromString(Constants.UUID_SEND_CHARACTERISTIC));
				if (send != null)
					sendCharacteristic = send;
				BluetoothGattCharacteristic read = service.getCharacteristic(UUID.fromString(Constants.UUID_READ_CHARACTERISTIC));
				if (read != null) {
					gatt.setCharacteristicNotification(read, true);
					BluetoothGattDescriptor descriptor = read.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
					if (descriptor != null) {
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						// setCharacteristicNotification only enables local delivery; the device
						// sends notifications after ENABLE_NOTIFICATION_VALUE is written to this
						// descriptor.
						gatt.writeDescriptor(descriptor);
					}
				}
			}
			// Sent as soon as the descriptor write is queued, without waiting for the device to
			// confirm it.
			LocalBroadcastManager.getInstance(BluetoothLeService.this).sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
			// The extra carries the characteristic's value bytes as received, leaving decoding to
			// the receivers.
			intent.putExtra(EXTRA_DATA, characteristic.getValue());
			LocalBroadcastManager.getInstance(BluetoothLeService.this).sendBroadcast(intent);
		}
	};

	/**
	 * Connects to the device at address; the result arrives as a broadcast.
	 */
	public boolean connect(final String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || address == null) {
			return false;
		}
		// Closing first releases any earlier GATT object and resets the flags, so only one link
		// exists at a time.
		close();
		final BluetoothDevice device = adapter.getRemoteDevice(address);
		// Set after close, which clears it, and before connectGatt, whose callbacks may clear it
		// again.
		isDiscovering = true;
		// autoConnect is false, so this is a direct connection attempt rather than a wait for the
		// device to appear.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return true;
	}

	/**
	 * Only drops the link; the GATT object stays open until close, while the disconnect callback
	 * clears the flags.
	 */
	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mConnected = false;
		isDiscovering = false;
		sendCharacteristic = null;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * True once the send characteristic is known.
	 */
	public boolean isInit() {
		return mConnected && sendCharacteristic != null;
	}

	public boolean writeBytes(byte[] value) {
		if (!isInit()) {
			return false;
		}
		sendCharacteristic.setValue(value);
		// The result tells whether the write was started, not whether the device received it.
		return mBluetoothGatt.writeCharacteristic(sendCharacteristic);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding ends the link, so a client that rebinds must call connect again.
		close();
		return super.onUnbind(intent);
	}
}
