package com.melderel.tempur_au.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reads and writes alarms through AlarmProvider. Every change schedules the next enabled alarm.
 */
public final class Alarms {

	public static final String TAG = Alarms.class.getSimpleName();
	public static final String ALARM_ID = "alarm_id";
	public static final String ALARM_SNOOZE = "alarm_snooze";

	private Alarms() {
	}

	/**
	 * The alarm with this id, or null if there is none.
	 */
	public static Alarm getAlarm(ContentResolver cr, int id) {
		Cursor cursor = cr.query(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, id),
				null, null, null, null);
		Alarm alarm = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				alarm = new Alarm(cursor);
			}
			cursor.close();
		}
		return alarm;
	}

	/**
	 * All alarms, ordered by hour, then minutes.
	 */
	public static List<Alarm> getAlarms(ContentResolver cr) {
		List<Alarm> alarms = new ArrayList<Alarm>();
		Cursor cursor = cr.query(AlarmProvider.CONTENT_URI, null, null, null,
				AlarmProvider.HOUR + ", " + AlarmProvider.MINUTES);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				alarms.add(new Alarm(cursor));
			}
			cursor.close();
		}
		return alarms;
	}

	/**
	 * Inserts a new row (a.id is -1 on entry), sets a.id and schedules the next alarm.
	 */
	public static int addAlarm(Context c, Alarm a) {
		Uri uri = c.getContentResolver().insert(AlarmProvider.CONTENT_URI, createContentValues(a));
		a.id = (int) ContentUris.parseId(uri);
		setNextAlert(c);
		return a.id;
	}

	/**
	 * Writes every column of row a.id and schedules the next alarm.
	 */
	public static void setAlarm(Context c, Alarm a) {
		c.getContentResolver().update(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, a.id),
				createContentValues(a), null, null);
		setNextAlert(c);
	}

	public static void enableAlarm(Context c, int id, boolean enabled) {
		ContentValues values = new ContentValues();
		values.put(AlarmProvider.ENABLED, enabled ? 1 : 0);
		c.getContentResolver().update(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, id),
				values, null, null);
		setNextAlert(c);
	}

	public static void deleteAlarm(Context c, int id) {
		c.getContentResolver().delete(ContentUris.withAppendedId(AlarmProvider.CONTENT_URI, id),
				null, null);
		setNextAlert(c);
	}

	private static ContentValues createContentValues(Alarm a) {
		ContentValues values = new ContentValues();
		values.put(AlarmProvider.ENABLED, a.enabled ? 1 : 0);
		values.put(AlarmProvider.HOUR, a.hour);
		values.put(AlarmProvider.MINUTES, a.minutes);
		values.put(AlarmProvider.DAYS_OF_WEEK, a.daysOfWeek.getCoded());
		values.put(AlarmProvider.VIBRATE, a.vibrate ? 1 : 0);
		values.put(AlarmProvider.MESSAGE, a.label);
		values.put(AlarmProvider.ALERT, a.alert == null ? null : a.alert.toString());
		values.put(AlarmProvider.WAKE_TO_VIBRATE, a.wakeToVibrate ? 1 : 0);
		return values;
	}

	public static Calendar calculateAlarm(int hour, int minute, Alarm.DaysOfWeek days) {
		return calculateAlarm(Calendar.getInstance(), hour, minute, days);
	}

	/**
	 * The first time after now at hour:minute on an allowed day (any day when none is set).
	 */
	public static Calendar calculateAlarm(Calendar now, int hour, int minute, Alarm.DaysOfWeek days) {
		Calendar c = (Calendar) now.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (!c.after(now)) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		int addDays = days.getNextAlarm(c);
		if (addDays > 0) {
			c.add(Calendar.DAY_OF_YEAR, addDays);
		}
		return c;
	}

	/**
	 * Schedules the earliest of all enabled alarms, or cancels the schedule when none is enabled.
	 */
	public static void setNextAlert(Context c) {
		Alarm next = null;
		long minTime = Long.MAX_VALUE;
		for (Alarm alarm : getAlarms(c.getContentResolver())) {
			if (!alarm.enabled) {
				continue;
			}
			long time = calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek).getTimeInMillis();
			if (time < minTime) {
				minTime = time;
				next = alarm;
			}
		}
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(c, AlarmReceiver.class);
		if (next == null) {
			Log.d(TAG, "no enabled alarm");
			am.cancel(PendingIntent.getBroadcast(c, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return;
		}
		Log.d(TAG, "next alarm " + next.id + " at " + minTime);
		intent.putExtra(ALARM_ID, next.id);
		am.set(AlarmManager.RTC_WAKEUP, minTime, PendingIntent.getBroadcast(c, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}

	/**
	 * Rings alarm id again in minutes minutes; kept apart from the regular schedule.
	 */
	public static void snooze(Context c, int id, int minutes) {
		Intent intent = new Intent(c, AlarmReceiver.class);
		intent.putExtra(ALARM_ID, id);
		intent.putExtra(ALARM_SNOOZE, true);
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minutes * 60000L,
				PendingIntent.getBroadcast(c, 1, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}
}
