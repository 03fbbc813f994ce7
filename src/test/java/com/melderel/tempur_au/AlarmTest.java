/*
 * Exercises the alarm feature end to end. Alarms are stored through Alarms, edited from the alarm
 * tab of MainActivity, scheduled on the shadowed AlarmManager, and fired by handing each saved
 * PendingIntent intent to AlarmReceiver. Every created media player is captured, so the tests can
 * check which sound plays and when it is released. Scheduled trigger times are compared with
 * Alarms.calculateAlarm for the same hour, minute and day bits. Day bits follow DaysOfWeek, as the
 * asserts show: bit 0 is Monday through bit 6 for Sunday, so 1 | 4 | 64 means Mon Wed Sun.
 */
package com.melderel.tempur_au;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.alarm.Alarm;
import com.melderel.tempur_au.alarm.AlarmReceiver;
import com.melderel.tempur_au.alarm.Alarms;
import com.melderel.tempur_au.fragment.AlarmFragment;
import com.melderel.tempur_au.util.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class AlarmTest extends AppTestBase {
	static final String RES = "android.resource://com.melderel.tempur_au/";
	final List<ShadowMediaPlayer> players = new ArrayList<>();
	MainActivity m;

	@Before
	public void setUp() {
		// Registers each of the four raw sounds with the shadow player, 100 ms long with no
		// preparation delay, so the app can load them as data sources.
		for (int raw : new int[] { R.raw.digital_clock, R.raw.vinrage_clock, R.raw.jamaican_sun, R.raw.bright_morning })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RES + raw), new ShadowMediaPlayer.MediaInfo(100, 0));
		// Keeps every player's shadow in creation order. The tests find the preview and the ring
		// by index, so an extra player created by the app would shift them.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		// Every test here starts logged in with bed B1, since the main screen needs a saved login.
		loggedIn("B1");
	}

	static ShadowAlarmManager am() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Expected trigger time for an alarm set now, taken from the app's own calculation, so the
	 * asserts hold whatever the clock reads.
	 */
	static long at(int h, int min, int days) {
		return Alarms.calculateAlarm(h, min, new Alarm.DaysOfWeek(days)).getTimeInMillis();
	}

	/**
	 * Stores an enabled alarm directly, without the screen, with the Jamaican Sun sound. The tests
	 * later read the id from the returned object.
	 */
	static Alarm add(int h, int min, int days) {
		Alarm a = new Alarm();
		a.enabled = true;
		a.hour = h;
		a.minutes = min;
		a.daysOfWeek = new Alarm.DaysOfWeek(days);
		a.alert = Uri.parse(RES + R.raw.jamaican_sun);
		Alarms.addAlarm(app(), a);
		return a;
	}

	static int count() {
		return Alarms.getAlarms(app().getContentResolver()).size();
	}

	/**
	 * Has the shadow build the list's rows so getChildAt and texts see them without a layout pass.
	 * Call it again after each change.
	 */
	ListView list() {
		ListView l = m.findViewById(R.id.alarmList);
		shadowOf(l).populateItems();
		return l;
	}

	boolean checked(int id) {
		return ((Checkable) m.findViewById(id)).isChecked();
	}

	String text(int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the time picker from the time label, sets the time and confirms. The latest dialog is
	 * taken to be that picker, so no other dialog may open in between.
	 */
	void pickTime(int h, int min) {
		click(m, R.id.labelTime);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(h, min);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void addAlarmThroughTheScreen() throws Exception {
		m = launchMain();
		click(m, R.id.tabAlarm);
		click(m, R.id.btnAddAlarm);
		pickTime(12, 20);
		click(m, R.id.btnMon);
		click(m, R.id.btnWed);
		// Two Next taps reach the page whose play button names the chosen sound.
		click(m, R.id.btnNext);
		click(m, R.id.btnNext);
		assertEquals("Jamaican Sun", text(R.id.btnPlay));
		// Index 1 is the second player created since setUp; the preview started on that page is
		// expected to be it.
		ShadowMediaPlayer preview = players.get(1);
		assertEquals(DataSource.toDataSource(RES + R.raw.jamaican_sun), preview.getDataSource());
		assertTrue(preview.isReallyPlaying());
		// the app left and resumed: the edits stay
		Instrumentation instrumentation = new Instrumentation();
		instrumentation.callActivityOnPause(m);
		instrumentation.callActivityOnResume(m);
		idle();
		click(m, R.id.btnSave);
		// Saving releases the preview player, which puts its shadow in END.
		assertEquals(ShadowMediaPlayer.State.END, preview.getState());
		assertEquals(Arrays.asList("12:20PM", "Mon Wed"), texts(list()));
		assertTrue(((Checkable) list().getChildAt(0).findViewById(R.id.itemEnabled)).isChecked());
		assertEquals(Uri.parse(RES + R.raw.jamaican_sun), Alarms.getAlarms(app().getContentResolver()).get(0).alert);
		// Mon (1) plus Wed (4) gives day bits 5, matching the two days tapped.
		assertEquals(at(12, 20, 5), am().peekNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void listEditsSwitchesAndDeletes() throws Exception {
		// One one-off alarm (days 0, listed as Once) and one repeating alarm on Mon Wed Sun.
		Alarm once = add(6, 0, 0);
		add(12, 30, 1 | 4 | 64);
		m = launchMain();
		click(m, R.id.tabAlarm);
		assertEquals(Arrays.asList("06:00AM", "Once", "12:30PM", "Mon Wed Sun"), texts(list()));
		// The fragment's static counters split the two kinds: normalAlarmQty drops to 0 below when
		// the repeating row is deleted.
		assertEquals(1, AlarmFragment.normalAlarmQty);
		assertEquals(1, AlarmFragment.delayAlarmQty);
		shadowOf(list()).performItemClick(1);
		idle();
		assertEquals("12:30PM", text(R.id.labelTime));
		assertTrue(checked(R.id.btnMon) && checked(R.id.btnWed) && checked(R.id.btnSun) && !checked(R.id.btnTue));
		pickTime(8, 0);
		click(m, R.id.btnSave);
		assertEquals(Arrays.asList("06:00AM", "Once", "08:00AM", "Mon Wed Sun"), texts(list()));
		// The earliest enabled alarm is the one scheduled. 69 is 1 | 4 | 64, the unchanged Mon Wed
		// Sun bits with the new 08:00 time.
		assertEquals(Math.min(at(6, 0, 0), at(8, 0, 69)), am().peekNextScheduledAlarm().triggerAtTime);
		// Toggling the first row's switch disables the one-off in storage and reschedules for the
		// repeating alarm alone.
		list().getChildAt(0).findViewById(R.id.itemEnabled).performClick();
		assertFalse(Alarms.getAlarm(app().getContentResolver(), once.id).enabled);
		assertEquals(at(8, 0, 69), am().peekNextScheduledAlarm().triggerAtTime);
		ListView l = list();
		// A long click on row 1 deletes the repeating alarm with no confirmation. With the one-off
		// disabled, nothing is left to schedule.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(1), 1, 1);
		idle();
		assertEquals(Arrays.asList("06:00AM", "Once"), texts(list()));
		assertEquals(0, AlarmFragment.normalAlarmQty);
		assertTrue(am().getScheduledAlarms().isEmpty());
	}

	@Test
	public void alarmGoesOffRingsWakesTheBedAndSnoozes() throws Exception {
		// The MAC saved as last_connected_mac is the device auto-connect links to. Its RFCOMM
		// socket's output sink later shows what the app sent when the alarm rang.
		String mac = "00:11:22:33:44:55";
		prefs().edit().putString("last_connected_mac", mac).commit();
		// Binding to BluetoothLeService yields a real binder from a service built by Robolectric.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		m = c.get();
		m.goToFragment(4);
		idle();
		// Picks the 10 minute snooze that the dialog's cancel uses below.
		click(m, R.id.txt_snooze10min);
		m.autoConnectedBluetooth();
		waitFor(m::getBtConnect);
		InputStream bed = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
				.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
		Alarm a = new Alarm();
		a.enabled = a.wakeToVibrate = true;
		a.hour = 6;
		a.minutes = 5;
		a.alert = Uri.parse(RES + R.raw.jamaican_sun);
		Alarms.addAlarm(app(), a);
		// getNextScheduledAlarm removes the entry from the shadow, whereas peekNextScheduledAlarm
		// leaves it.
		am().getNextScheduledAlarm(); // a restart forgets it; the boot broadcast schedules it again
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		fire(c);
		// A one-off alarm disables itself when it fires, and nothing stays scheduled until a
		// snooze.
		assertFalse(Alarms.getAlarm(app().getContentResolver(), a.id).enabled);
		assertTrue(am().getScheduledAlarms().isEmpty());
		ShadowMediaPlayer ring = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(RES + R.raw.jamaican_sun), ring.getDataSource());
		assertTrue(ring.isReallyPlaying());
		// Once the alarm rings with wakeToVibrate set, the bed side gets bytes. The test reads
		// exactly the first 24 and compares them with a fixed sequence.
		waitFor(() -> bed.available() >= 24);
		byte[] keys = new byte[24];
		bed.read(keys);
		assertArrayEquals(new byte[] { -27, 0, 0, 8, 0, 8, -27, 0, 0, 0, 0, 0, -27, 0, 0, 4, 0, 4, -27, 0, 0, 0, 0, 0 },
				keys);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Alarm 06:05", ((TextView) d.findViewById(R.id.tv_dialog_content)).getText().toString());
		// Back does not close the alarm dialog; only its buttons do.
		d.onBackPressed();
		assertTrue(d.isShowing());
		long now = System.currentTimeMillis();
		// Cancel snoozes. 10 minutes is 600000 ms after now, checked within 2000 ms to allow for
		// the click.
		d.findViewById(R.id.tv_dialog_cancel).performClick();
		assertFalse(d.isShowing());
		assertEquals(ShadowMediaPlayer.State.END, ring.getState());
		assertEquals(now + 600000, am().peekNextScheduledAlarm().triggerAtTime, 2000);
		// The snoozed alarm fires like the first one and starts a new ring player.
		fire(c);
		ring = players.get(players.size() - 1);
		assertTrue(ring.isReallyPlaying());
		d = ShadowDialog.getLatestDialog();
		// OK stops the ring and, since the alarm is one-off and disabled, schedules nothing.
		d.findViewById(R.id.tv_dialog_ok).performClick();
		assertFalse(d.isShowing());
		assertEquals(ShadowMediaPlayer.State.END, ring.getState());
		assertTrue(am().getScheduledAlarms().isEmpty());
	}

	/**
	 * Fires the next alarm as the system would. It removes the alarm from the shadow and delivers
	 * its saved intent straight to AlarmReceiver. It then passes the intent of the activity the
	 * receiver started to MainActivity as a new intent.
	 */
	void fire(ActivityController<MainActivity> c) {
		ShadowAlarmManager.ScheduledAlarm s = am().getNextScheduledAlarm();
		new AlarmReceiver().onReceive(app(), shadowOf(s.operation).getSavedIntent());
		c.newIntent(shadowOf(app()).getNextStartedActivity());
		idle();
	}

	@Test
	public void atMostThreeRepeatingAndTwoOneOffAlarmsAreAdded() throws Exception {
		// Three repeating alarms (Mon, Tue, Wed) and one one-off already exist.
		add(5, 0, 1);
		add(6, 0, 2);
		add(7, 0, 4);
		add(8, 0, 0);
		m = launchMain();
		click(m, R.id.tabAlarm);
		click(m, R.id.btnAddAlarm);
		// A fourth repeating alarm (Fri) is refused without a toast, and the editor stays open, so
		// the count stays at 4.
		click(m, R.id.btnFri);
		click(m, R.id.btnSave);
		assertNull(ShadowToast.getLatestToast());
		assertEquals(4, count());
		// Untapping Fri turns the same draft into a one-off, which is accepted as the second
		// one-off.
		click(m, R.id.btnFri);
		click(m, R.id.btnSave);
		assertEquals(5, count());
		// A third one-off is refused with a toast, leaving 5 alarms.
		click(m, R.id.btnAddAlarm);
		click(m, R.id.btnSave);
		assertEquals("you can set at most 2 nonrepeat vibrate alarms!", ShadowToast.getTextOfLatestToast());
		assertEquals(5, count());
		click(m, R.id.btnCancel);
		// Editing an existing alarm at the cap still saves; the first row becomes 04:00.
		shadowOf(list()).performItemClick(0);
		idle();
		pickTime(4, 0);
		click(m, R.id.btnSave);
		assertEquals("04:00AM", texts(list()).get(0));
	}

	@Test
	public void daysOfWeekBitsAndNextAlarmTime() {
		Alarm.DaysOfWeek d = new Alarm.DaysOfWeek(1 | 4 | 64);
		// getBooleanArray runs from Monday to Sunday.
		assertArrayEquals(new boolean[] { true, false, true, false, false, false, true }, d.getBooleanArray());
		assertEquals("Mon Wed Sun", d.toString());
		assertFalse(new Alarm.DaysOfWeek(0).isRepeatSet());
		// GregorianCalendar months count from 0, so 4 is May. 15 May 2024 at 10:00 is a Wednesday.
		Calendar wed = new GregorianCalendar(2024, 4, 15, 10, 0);
		// One-off alarms land today if later than now, else tomorrow. 11:00 is today, while 10:00
		// equals now and so moves to the next day, as 9:00 does.
		next(wed, 11, 0, 0, "2024-05-15 11:00");
		next(wed, 10, 0, 0, "2024-05-16 10:00");
		next(wed, 9, 0, 0, "2024-05-16 09:00");
		// Mon|Wed (5) at 07:30 has passed today, giving the next Monday, the 20th; at 10:30 it is
		// still today. Sun (64) gives the 19th, Sat (32) the 18th.
		next(wed, 7, 30, 5, "2024-05-20 07:30");
		next(wed, 10, 30, 5, "2024-05-15 10:30");
		next(wed, 10, 30, 64, "2024-05-19 10:30");
		next(wed, 9, 0, 32, "2024-05-18 09:00");
		// Month 11 is December. 31 Dec 2024 at 23:50 is a Tuesday, so the results roll into the
		// next year.
		Calendar tue = new GregorianCalendar(2024, 11, 31, 23, 50);
		// A one-off at 00:10 falls on 1 Jan. Tue (2) at 23:40 has passed, so it moves a week on to
		// the 7th. Tue|Thu (10) at 00:10 skips Wednesday the 1st and lands on Thursday the 2nd.
		next(tue, 0, 10, 0, "2025-01-01 00:10");
		next(tue, 23, 40, 2, "2025-01-07 23:40");
		next(tue, 0, 10, 2 | 8, "2025-01-02 00:10");
	}

	/**
	 * Formats the result in the default time zone so it compares with the expected text.
	 */
	static void next(Calendar now, int h, int min, int days, String expected) {
		assertEquals(expected, new SimpleDateFormat("yyyy-MM-dd HH:mm")
				.format(Alarms.calculateAlarm(now, h, min, new Alarm.DaysOfWeek(days)).getTime()));
	}
}
