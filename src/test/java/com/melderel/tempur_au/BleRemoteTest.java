/*
 * Drives the app's BLE link to a bed simulated with Robolectric's GATT shadows. The setup's
 * connection interceptor captures the BluetoothGatt the app opens and gives it one service with
 * the notify and write characteristics the app looks up by UUID. It also swaps the app's callback
 * for a wrapper that forwards connection and discovery events but records each characteristic
 * write as hex. Tests link by picking or auto-connecting, push notifications straight into the
 * app's saved callback, and check the writes, the timer icon and the toasts.
 */
package com.melderel.tempur_au;

import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.view.MotionEvent.ACTION_DOWN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.melderel.tempur_au.ClassicRemoteTest.assertToast;
import static com.melderel.tempur_au.ClassicRemoteTest.hex;
import static com.melderel.tempur_au.ClassicRemoteTest.pause;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.melderel.tempur_au.activity.DeviceScanActivity;
import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.util.App;
import com.melderel.tempur_au.util.Constants;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleRemoteTest extends AppTestBase {
	static final String BED = "00:11:22:33:44:66";
	BluetoothAdapter adapter;
	BluetoothDevice bed;
	BluetoothGatt gatt;
	BluetoothGattCallback service;
	BluetoothGattCharacteristic read;
	/**
	 * Filled from the write callback and polled by waitFor. A copy-on-write list lets the test
	 * read it while entries are added.
	 */
	final CopyOnWriteArrayList<String> writes = new CopyOnWriteArrayList<String>();

	/** The bed: GATT server with the read (notify) and send characteristics; records writes. */
	@Before
	public void bed() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		bed = adapter.getRemoteDevice(BED);
		shadowOf(bed).setName("BED 7");
		// Runs on each connectGatt for this bed, so a relink replaces gatt, read and service.
		shadowOf(bed).setGattConnectionInterceptor(g -> {
			gatt = g;
			BluetoothGattService s = new BluetoothGattService(UUID.randomUUID(), 0);
			read = new BluetoothGattCharacteristic(UUID.fromString(Constants.UUID_READ_CHARACTERISTIC), PROPERTY_NOTIFY,
					PERMISSION_READ);
			// 0x2902 is the standard Client Characteristic Configuration descriptor. The app
			// writes the enable-notification value to it once services are found.
			read.addDescriptor(
					new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), PERMISSION_WRITE));
			s.addCharacteristic(read);
			s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(Constants.UUID_SEND_CHARACTERISTIC),
					PROPERTY_WRITE, PERMISSION_WRITE));
			shadowOf(g).addDiscoverableService(s);
			// The app's own callback is kept so that notifyBed can call it directly.
			service = shadowOf(g).getGattCallback();
			shadowOf(g).setGattCallback(new BluetoothGattCallback() {
				public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
					service.onConnectionStateChange(g, status, state);
				}

				public void onServicesDiscovered(BluetoothGatt g, int status) {
					service.onServicesDiscovered(g, status);
				}

				// Writes are only recorded, never passed on, so the app's onCharacteristicWrite is
				// not called.
				public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
					writes.add(hex(c.getValue()));
				}
			});
		});
	}

	/**
	 * Logs in as E1 and saves BLE mode, the screen to open, and the bed's address and name for the
	 * auto-connect.
	 */
	MainActivity main(String screen) throws Exception {
		loggedIn("E1");
		prefs().edit().putBoolean("isBle", true).putString("layoutSelection", screen)
				.putString("last_connected_address", BED).putString("last_connected_device", "BED 7").commit();
		return launchMain();
	}

	/**
	 * Starts auto-connect, then has the shadow report the connection so that the app's callback
	 * runs discovery.
	 */
	void link(MainActivity main) {
		main.autoConnectedBluetooth();
		shadowOf(gatt).notifyConnection(BED);
		idle();
	}

	/** A notification from the bed, as the framework delivers it. */
	void notifyBed(int first, int second) {
		byte[] value = { (byte) first, (byte) second };
		read.setValue(value);
		// Goes straight to the app's callback, bypassing the wrapper set in the setup.
		service.onCharacteristicChanged(gatt, read, value);
		idle();
	}

	/**
	 * The resource id that the timer image's drawable was created from.
	 */
	static int timerIcon(MainActivity main) {
		return shadowOf(((ImageView) main.findViewById(R.id.ivTimerE)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void scannedBedLinksAndKeysNameAndTimerGoBothWays() throws Exception {
		// Makes the scanner report the bed at -50 dBm, so the scan screen lists it as its first
		// row.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(bed, null, -50, 0));
		MainActivity main = main("settings");
		pickFirstDevice(main, DeviceScanActivity.class);
		assertEquals(BED, prefs().getString("last_connected_address", null));
		// Picking starts the GATT link; discovery stays flagged until the shadow reports the
		// connection.
		assertTrue(main.getmBluetoothLeService().isDiscovering);
		shadowOf(gatt).notifyConnection(BED);
		idle();
		assertFalse(main.getmBluetoothLeService().isDiscovering);
		assertTrue(main.ismConnected() && main.isInit());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
		EditText name = (EditText) main.findViewById(R.id.ConnectedDevice);
		assertEquals("BED 7", name.getText().toString());

		name.setText("Bed2");
		// 6 is EditorInfo.IME_ACTION_DONE, as the keyboard's done key sends.
		name.onEditorAction(6);
		waitFor(() -> writes.size() == 1);
		// One write carries the new name, and the name is saved for the next start.
		assertEquals("E60442656432", writes.get(0));
		assertEquals("Bed2", prefs().getString("last_connected_device", null));

		main.goToFragment(2);
		idle();
		press(main.findViewById(R.id.btnTimerE));
		// A press adds two writes, key then release, after the rename's one.
		waitFor(() -> writes.size() == 3);
		assertEquals(Arrays.asList("E50000020002", "E50000000000"), writes.subList(1, 3));

		// A timer notification from the bed updates the icon, here to 20 minutes.
		notifyBed(0xE5, 2);
		assertEquals(R.drawable.ic_timer_20min, timerIcon(main));
	}

	@Test
	public void timerStateMapsToIconsOtherBytesIgnored() throws Exception {
		MainActivity main = main("remote");
		link(main);
		// Rows run in order on one link, so the 0xE6 row checks that a different first byte leaves
		// the previous icon. -1 is sent as byte 0xFF.
		int[][] cases = { { 0xE5, 1, R.drawable.ic_timer_10min }, { 0xE5, 0, R.drawable.ic_timer_10min },
				{ 0xE6, 3, R.drawable.ic_timer_10min }, { 0xE5, 3, R.drawable.ic_timer_30min },
				{ 0xE5, -1, R.drawable.ic_timer_off } };
		for (int[] c : cases) {
			notifyBed(c[0], c[1]);
			assertEquals(c[2], timerIcon(main));
		}
	}

	@Test
	public void noLinkRejectsRenameAndKeysBlankNameIsNotSentAutoConnectRelinks() throws Exception {
		MainActivity main = main("settings");
		EditText name = (EditText) main.findViewById(R.id.ConnectedDevice);
		name.setText("Bed2");
		name.onEditorAction(6);
		assertToast(R.string.noDevice);
		// The refused name is cleared from the field; after linking, the field shows the bed's
		// name.
		assertEquals("", name.getText().toString());
		link(main);
		assertEquals("BED 7", name.getText().toString());
		// A blank name is refused and the linked name is restored.
		name.setText("  ");
		name.onEditorAction(6);
		assertToast(R.string.less_input);
		assertEquals("BED 7", name.getText().toString());

		// Disconnecting closes the GATT. A timer press then only toasts, and after 100 ms nothing
		// has been written.
		main.disconnectBleBox();
		assertTrue(shadowOf(gatt).isClosed());
		main.goToFragment(2);
		idle();
		View timer = main.findViewById(R.id.btnTimerE);
		press(timer);
		assertToast(R.string.noDevice);
		pause(100);
		assertTrue(writes.isEmpty());

		App app = (App) app();
		// With auto-connect on, a touch with no link still toasts. autoConnectBT reports false
		// until the shadow confirms the connection, and a second GATT is opened along the way.
		app.setAutoConnect(true);
		touch(timer, ACTION_DOWN);
		assertToast(R.string.noDevice);
		assertFalse(MainActivity.autoConnectBT(main, app));
		shadowOf(gatt).notifyConnection(BED);
		assertTrue(MainActivity.autoConnectBT(main, app));
		assertEquals(2, shadowOf(bed).getBluetoothGatts().size());
	}
}
