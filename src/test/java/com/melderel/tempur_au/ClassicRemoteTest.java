/*
 * Tests the classic Bluetooth link: beds picked in BluetoothSearchActivity, key presses written to
 * the RFCOMM socket, and the paths taken with no link. The bed side is the shadow socket for BED,
 * whose output sink holds the bytes the app wrote. received drains that sink into got and returns
 * everything so far as hex, and waitFor polls it while the app's write thread runs. The static
 * helpers hex, pause and assertToast are shared with BleRemoteTest.
 */
package com.melderel.tempur_au;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melderel.tempur_au.activity.BluetoothSearchActivity;
import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.util.App;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.HashSet;

public class ClassicRemoteTest extends AppTestBase {
	/**
	 * Hex of one held-key frame and of the frame sent on release; received output is matched
	 * against these.
	 */
	static final String BED = "00:11:22:33:44:55", HEAD_UP = "E50000000101", RELEASE = "E50000000000";
	BluetoothAdapter adapter;
	/**
	 * Bytes read from the sink so far. Reading consumes them, so they are kept here across calls.
	 */
	ByteArrayOutputStream got = new ByteArrayOutputStream();

	@Before
	public void bluetoothOn() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	BluetoothDevice device(String mac, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		return device;
	}

	void bond(BluetoothDevice... devices) {
		// Replaces the adapter's bonded set with exactly these devices.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(devices)));
	}

	MainActivity main(String screen) throws Exception {
		loggedIn("E1");
		prefs().edit().putString("layoutSelection", screen).commit();
		return launchMain();
	}

	BluetoothSocket socket() throws Exception {
		// The tests rely on this being the socket the app uses, until ShadowBluetoothDevice.reset
		// makes the next one a new socket.
		return adapter.getRemoteDevice(BED).createRfcommSocketToServiceRecord(null);
	}

	/** What the bed received over the socket so far, in hex. */
	String received() throws Exception {
		PipedInputStream in = shadowOf(socket()).getOutputStreamSink();
		while (in.available() > 0)
			got.write(in.read());
		return hex(got.toByteArray());
	}

	static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02X", b));
		return s.toString();
	}

	/** The write thread's pace follows Robolectric's clock: advance it, then let the thread run. */
	static void pause(long ms) throws InterruptedException {
		idleFor(ms);
		// The real sleep gives the write thread time to act on the advanced clock.
		Thread.sleep(100);
	}

	static void assertToast(int resId) {
		assertEquals(app().getString(resId), ShadowToast.getTextOfLatestToast());
		// Clears the toast so that a later assert cannot match this one.
		ShadowToast.reset();
	}

	@Test
	public void pickedBedLinksAndHeldKeyIsWrittenUntilRelease() throws Exception {
		// A single bonded bed, so the search list's first row is this bed.
		bond(device("00:11:22:33:44:50", "BED 0"));
		MainActivity main = main("settings");
		Intent search = pickFirstDevice(main, BluetoothSearchActivity.class);
		EditText name = (EditText) main.findViewById(R.id.ConnectedDevice);
		waitFor(() -> "BED 0".equals(name.getText().toString()));

		// another bed picked: the first link is dropped and the new one linked (a new socket, as a new bed gives)
		BluetoothSocket first = socket();
		ShadowBluetoothDevice.reset();
		device(BED, "BED 1");
		prefs().edit().putString("last_connected_mac", BED).putString("last_connected_name", "BED 1").commit();
		// 12 is the result code the search screen returns on a pick, as the search test asserts.
		shadowOf(main).receiveResult(search, 12, null);
		waitFor(() -> "BED 1".equals(name.getText().toString()));
		assertFalse(first.isConnected());
		// the linked bed picked again: the link stays
		shadowOf(main).receiveResult(search, 12, null);
		// Picking the linked bed again keeps the same socket connected.
		pause(300);
		assertTrue(main.getBtConnect() && socket().isConnected());

		main.goToFragment(2);
		idle();
		View headUp = main.findViewById(R.id.btnHeadUpE);
		// While the key is held, its frame is written again and again; three in a row show that it
		// repeats.
		touch(headUp, ACTION_DOWN);
		waitFor(() -> received().startsWith(HEAD_UP + HEAD_UP + HEAD_UP));
		touch(headUp, ACTION_UP);
		waitFor(() -> received().endsWith(RELEASE));
		pause(300);
		// Only frames of the held key, then exactly one release frame at the end.
		assertTrue(received().matches("(" + HEAD_UP + ")+" + RELEASE));
	}

	@Test
	public void searchListsBondedAndFoundBedsButNoI4() throws Exception {
		// Of the bonded devices, only RMT 2 is listed; the other two names are left out.
		bond(device(BED, "BED i4 1"), device("00:11:22:33:44:56", "RMT 2"), device("00:11:22:33:44:57", "Phone BED"));
		Activity search = Robolectric.buildActivity(BluetoothSearchActivity.class).setup().get();
		// Of the found devices, BED 3 is added, RMT i4 is left out, and the already listed RMT 2
		// is not added twice.
		for (BluetoothDevice found : new BluetoothDevice[] { device("00:11:22:33:44:58", "BED 3"),
				device("00:11:22:33:44:59", "RMT i4"), adapter.getRemoteDevice("00:11:22:33:44:56") }) {
			app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
			idle();
		}
		ListView list = (ListView) search.findViewById(R.id.devicefound);
		assertEquals(Arrays.asList("RMT 2", "BED 3"), texts(list));
		shadowOf(list).performItemClick(1);
		assertEquals("00:11:22:33:44:58", prefs().getString("last_connected_mac", null));
		assertEquals("BED 3", prefs().getString("last_connected_name", null));
		// The pick saves the bed's address and name and returns result code 12.
		assertEquals(12, shadowOf(search).getResultCode());

		// The menu turns Bluetooth off. The state broadcast then shows the going-off dialog, and
		// refresh asks for Bluetooth to be turned on.
		shadowOf(search).clickMenuItem(R.id.menu_bt_on_off);
		assertFalse(adapter.isEnabled());
		app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		idle();
		assertEquals(app().getString(R.string.bt_going_off), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(search).clickMenuItem(R.id.menu_bt_refresh);
		assertEquals(app().getString(R.string.please_activate_bt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// on again: a bed found anew is listed and picked as itself
		shadowOf(adapter).setEnabled(true);
		app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
				adapter.getRemoteDevice("00:11:22:33:44:58")));
		idle();
		// Only the newly found bed is listed, so the earlier rows were cleared.
		assertEquals(Arrays.asList("BED 3"), texts(list));
		shadowOf(list).performItemClick(0);
		assertEquals("00:11:22:33:44:58", prefs().getString("last_connected_mac", null));
	}

	@Test
	public void noLinkShowsNoDeviceAutoConnectRelinksAndFailedWriteUnlinks() throws Exception {
		device(BED, "BED 1");
		prefs().edit().putString("last_connected_mac", BED).putString("last_connected_name", "BED 1").commit();
		MainActivity main = main("remote");
		App app = (App) app();
		View headUp = main.findViewById(R.id.btnHeadUpE);
		// With no link and auto-connect off, a tap only toasts.
		press(headUp);
		assertToast(R.string.noDevice);

		// A blocked connect keeps auto-connect from finishing, so autoConnectBT stays false.
		// Unblocking lets the link complete.
		shadowOf(socket()).blockConnect();
		app.setAutoConnect(true);
		press(headUp);
		assertToast(R.string.noDevice);
		assertFalse(MainActivity.autoConnectBT(main, app));
		shadowOf(socket()).unblockConnect();
		waitFor(main::getBtConnect);
		assertTrue(MainActivity.autoConnectBT(main, app));
		pause(300);
		// Linking writes nothing to the bed.
		assertEquals("", received());

		// Closing the sink makes the next write fail, which drops the link; the release then finds
		// no device.
		shadowOf(socket()).getOutputStreamSink().close();
		touch(headUp, ACTION_DOWN);
		waitFor(() -> !main.getBtConnect());
		touch(headUp, ACTION_UP);
		assertToast(R.string.noDevice);
	}
}
