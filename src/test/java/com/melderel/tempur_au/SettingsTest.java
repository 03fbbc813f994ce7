/*
 * Robolectric tests for the settings tab of MainActivity, the dialogs built by AlertDialogUtils
 * and two Constants helpers. Each UI test starts from loggedIn, launches MainActivity and drives
 * views by id. The static helpers read text from a dialog or an activity, read a switch, click a
 * button in the newest dialog and name the drawable behind a dialog's remote picture. Settings
 * live both in the App object and in shared preferences. Several tests change only the App values
 * and launch MainActivity again, to show that the stored preferences decide what a new screen
 * shows.
 */
package com.melderel.tempur_au;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.util.AlertDialogUtils;
import com.melderel.tempur_au.util.App;
import com.melderel.tempur_au.util.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsTest extends AppTestBase {

	/**
	 * Dialog and Activity share no findViewById type, so the object's class is tested first; any
	 * other object throws ClassCastException, and an id with no view gives a NullPointerException.
	 */
	static String text(Object o, int id) {
		TextView v = o instanceof Dialog ? ((Dialog) o).findViewById(id) : ((Activity) o).findViewById(id);
		return v.getText().toString();
	}

	static boolean checked(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	/**
	 * Acts on the dialog Robolectric recorded last, so it must follow the call that opened that
	 * dialog; idle runs the work the click posts, and the dialog is returned so the caller can
	 * check whether the click closed it.
	 */
	static Dialog tap(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(id).performClick();
		idle();
		return d;
	}

	/**
	 * The drawable resource id behind img_remote, which tells which remote picture a bed-type
	 * dialog shows.
	 */
	static int picture(Dialog d) {
		return shadowOf(((ImageView) d.findViewById(R.id.img_remote)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void settingsSavedReadBackOnRestartAndHelp() throws Exception {
		// Declares Bluetooth LE support before launch, so a check for that feature finds it.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// A saved last device, so autoConnectedBluetooth below has one to reconnect to and the
		// screen can show its name.
		prefs().edit().putString("last_connected_mac", "00:11:22:33:44:55").putString("last_connected_name", "Bed").commit();
		loggedIn("B1");
		final MainActivity main = launchMain();
		click(main, R.id.tabSettings);
		assertEquals("V1.0", text(main, R.id.versionInfo));
		main.autoConnectedBluetooth();
		waitFor(() -> main.getBtConnect() && text(main, R.id.ConnectedDevice).equals("Bed"));
		// While connected the device field is disabled; once the BLE version switch drops the
		// connection, the field is empty and enabled again.
		assertFalse(main.findViewById(R.id.ConnectedDevice).isEnabled());

		click(main, R.id.checkFeedBackOn);
		click(main, R.id.checkAutoConnectOn);
		click(main, R.id.toggleBluetoothVersionOn);
		assertFalse(main.getBtConnect());
		assertEquals("", text(main, R.id.ConnectedDevice));
		assertTrue(main.findViewById(R.id.ConnectedDevice).isEnabled());
		App a = (App) app();
		// The getBoolean defaults are the opposite of the expected values, so a key that was never
		// written fails the check.
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(a.isFeedBack(), a.isAutoConnect(), a.isBle()));
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(prefs().getBoolean("isFeedBack", true),
				prefs().getBoolean("isAutoConnect", false), prefs().getBoolean("isBle", false)));

		// The question-mark row opens the help dialog on the Bluetooth version, and its OK button
		// closes it.
		click(main, R.id.wenhao_linear);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.tv_dialog_content).contains("Bluetooth version"));
		assertFalse(tap(R.id.tv_dialog_ok).isShowing());

		// Opposite values are put into App only; the second launch must bring the stored false,
		// true, true back into both App and the switches.
		a.setFeedBack(true);
		a.setAutoConnect(false);
		a.setBle(false);
		MainActivity again = launchMain();
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(a.isFeedBack(), a.isAutoConnect(), a.isBle()));
		assertEquals(Arrays.asList(false, true, true), Arrays.asList(checked(again, R.id.checkFeedBackOn),
				checked(again, R.id.checkAutoConnectOn), checked(again, R.id.toggleBluetoothVersionOn)));
	}

	@Test
	public void bedTypeDialogOkStoresCancelRestores() throws Exception {
		loggedIn("B1");
		MainActivity main = launchMain();
		click(main, R.id.tabSettings);
		RadioGroup group = main.findViewById(R.id.selectBed);
		// With the B1 login the B button starts checked, and no confirm dialog opens.
		assertEquals(R.id.B, group.getCheckedRadioButtonId());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(main.findViewById(R.id.toggleBluetoothVersionOn).isEnabled());

		// Choosing A shows the remotb picture and, on OK, stores the designation B2 in both
		// preferences and App.
		click(main, R.id.A);
		assertEquals(R.drawable.remotb, picture(ShadowDialog.getLatestDialog()));
		assertFalse(tap(R.id.remote_dialog_ok).isShowing());
		assertEquals("B2", prefs().getString("select_bed", null));
		assertEquals("B2", ((App) app()).getDesignation());

		click(main, R.id.C);
		assertEquals(R.drawable.remotc, picture(ShadowDialog.getLatestDialog()));
		// Cancel closes the dialog and puts the group back on A; assertSame shows that re-checking
		// A opened no new dialog, and B2 stays stored.
		Dialog cancelled = tap(R.id.remote_dialog_cancel);
		assertFalse(cancelled.isShowing());
		assertSame(cancelled, ShadowDialog.getLatestDialog());
		assertEquals(R.id.A, group.getCheckedRadioButtonId());
		assertEquals("B2", prefs().getString("select_bed", null));
		assertEquals("B2", ((App) app()).getDesignation());

		((App) app()).setDesignation("");
		// With the in-memory designation cleared, the new launch takes B2 from preferences and
		// checks A.
		MainActivity again = launchMain();
		assertEquals("B2", ((App) app()).getDesignation());
		assertEquals(R.id.A, ((RadioGroup) again.findViewById(R.id.selectBed)).getCheckedRadioButtonId());
	}

	@Test
	public void alertDialogUtilsOpenAndButtonsAct() throws Exception {
		loggedIn("B1");
		Activity a = launchMain();
		final List<Object> hits = new ArrayList<Object>();
		// SuccessDialog hides the cancel button; its listener dismisses the dialog itself.
		AlertDialogUtils.SuccessDialog(a, "done", d -> { hits.add("success"); d.dismiss(); });
		assertEquals("done", text(ShadowDialog.getLatestDialog(), R.id.tv_dialog_content));
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_cancel).isShown());
		assertFalse(tap(R.id.tv_dialog_ok).isShowing());

		// ErrorDialog takes no listener, yet its OK button still closes it.
		AlertDialogUtils.ErrorDialog(a, "failed");
		assertEquals("failed", text(ShadowDialog.getLatestDialog(), R.id.tv_dialog_content));
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_cancel).isShown());
		assertFalse(tap(R.id.tv_dialog_ok).isShowing());

		AlertDialogUtils.InfoDialog(a, "info", d -> hits.add("info"));
		assertEquals("info", text(ShadowDialog.getLatestDialog(), R.id.tv_dialog_content));
		// This listener does not dismiss, so the dialog stays open after OK, and
		// AlertDialogUtils.dismiss() also leaves it showing; only the cancel button closes it.
		assertTrue(tap(R.id.tv_dialog_ok).isShowing());
		AlertDialogUtils.dismiss();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(tap(R.id.tv_dialog_cancel).isShowing());

		// With two listeners each button runs its own: the OK listener does not dismiss, the
		// cancel listener does.
		AlertDialogUtils.InfoDialog(a, "two", d -> hits.add("ok"), d -> { hits.add("cancel"); d.dismiss(); });
		assertTrue(tap(R.id.tv_dialog_ok).isShowing());
		assertFalse(tap(R.id.tv_dialog_cancel).isShowing());

		AlertDialogUtils.InfoDialogWithOneButton(a, "one", d -> { hits.add("one"); d.dismiss(); });
		assertEquals("one", text(ShadowDialog.getLatestDialog(), R.id.tv_dialog_content));
		assertFalse(tap(R.id.tv_dialog_ok).isShowing());

		// The number picks the picture: 5 gives remote and 4 gives remotd; a null cancel listener
		// is accepted when only OK is tapped.
		AlertDialogUtils.RemoteDialogWithOneButton(a, 5, d -> { hits.add("rok"); d.dismiss(); },
				d -> { hits.add("rcancel"); d.dismiss(); });
		assertEquals(R.drawable.remote, picture(ShadowDialog.getLatestDialog()));
		assertFalse(tap(R.id.remote_dialog_cancel).isShowing());
		AlertDialogUtils.RemoteDialogWithOneButton(a, 4, d -> { hits.add("rok"); d.dismiss(); }, null);
		assertEquals(R.drawable.remotd, picture(ShadowDialog.getLatestDialog()));
		assertFalse(tap(R.id.remote_dialog_ok).isShowing());
		// Seven entries in click order; ErrorDialog and the cancel tap on the one-listener
		// InfoDialog add none.
		assertEquals(Arrays.asList("success", "info", "ok", "cancel", "one", "rcancel", "rok"), hits);
	}

	@Test
	public void constantsHelpers() {
		// Bits come most significant first: 0x05 is 00000101, giving 1 at positions 5 and 7, and
		// 0x80 sets only position 0.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 1, 0, 1 }, Constants.getBooleanArray((byte) 0x05));
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0 }, Constants.getBooleanArray((byte) 0x80));

		// With no running tasks set, nothing is on top; once a task whose top is SEARCH_ACTIVITY
		// is set, only that name matches.
		assertFalse(Constants.isTopActivity(app(), Constants.MAIN_ACTIVITY));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app(), Constants.SEARCH_ACTIVITY);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		assertTrue(Constants.isTopActivity(app(), Constants.SEARCH_ACTIVITY));
		assertFalse(Constants.isTopActivity(app(), Constants.MAIN_ACTIVITY));
	}
}
