package com.melderel.tempur_au.alarm;

import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;

/**
 * One row of the alarms table.
 */
public class Alarm {

	public int id;
	public boolean enabled;
	public int hour;
	public int minutes;
	public DaysOfWeek daysOfWeek;
	public boolean vibrate;
	public String label;
	public Uri alert;
	public boolean wakeToVibrate;

	public Alarm() {
		id = -1;
		daysOfWeek = new DaysOfWeek(0);
		label = "";
	}

	/**
	 * Reads the current row of a cursor over all columns of AlarmProvider.
	 */
	public Alarm(Cursor c) {
		id = c.getInt(c.getColumnIndexOrThrow(AlarmProvider._ID));
		enabled = c.getInt(c.getColumnIndexOrThrow(AlarmProvider.ENABLED)) == 1;
		hour = c.getInt(c.getColumnIndexOrThrow(AlarmProvider.HOUR));
		minutes = c.getInt(c.getColumnIndexOrThrow(AlarmProvider.MINUTES));
		daysOfWeek = new DaysOfWeek(c.getInt(c.getColumnIndexOrThrow(AlarmProvider.DAYS_OF_WEEK)));
		vibrate = c.getInt(c.getColumnIndexOrThrow(AlarmProvider.VIBRATE)) == 1;
		label = c.getString(c.getColumnIndexOrThrow(AlarmProvider.MESSAGE));
		String alertStr = c.getString(c.getColumnIndexOrThrow(AlarmProvider.ALERT));
		alert = alertStr == null ? null : Uri.parse(alertStr);
		wakeToVibrate = c.getInt(c.getColumnIndexOrThrow(AlarmProvider.WAKE_TO_VIBRATE)) == 1;
	}

	/**
	 * Repeat days as a bit mask: Monday is bit 0 ... Sunday is bit 6. Zero means no repeat.
	 */
	public static class DaysOfWeek {

		private static final String[] DAY_NAMES = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };

		private int mDays;

		public DaysOfWeek(int days) {
			mDays = days;
		}

		public int getCoded() {
			return mDays;
		}

		public boolean[] getBooleanArray() {
			boolean[] ret = new boolean[7];
			for (int i = 0; i < 7; i++) {
				ret[i] = (mDays & (1 << i)) != 0;
			}
			return ret;
		}

		public boolean isRepeatSet() {
			return mDays != 0;
		}

		/**
		 * Days from c's day to the next set day: 0 if c's day is set, -1 if no day is set.
		 */
		public int getNextAlarm(Calendar c) {
			if (mDays == 0) {
				return -1;
			}
			// Calendar counts Sunday=1 ... Saturday=7; this mask counts Monday=0 ... Sunday=6.
			int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			int dayCount = 0;
			for (; dayCount < 7; dayCount++) {
				if ((mDays & (1 << ((today + dayCount) % 7))) != 0) {
					break;
				}
			}
			return dayCount;
		}

		@Override
		public String toString() {
			if (mDays == 0) {
				return "Once";
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 7; i++) {
				if ((mDays & (1 << i)) != 0) {
					if (sb.length() > 0) {
						sb.append(' ');
					}
					sb.append(DAY_NAMES[i]);
				}
			}
			return sb.toString();
		}
	}
}
