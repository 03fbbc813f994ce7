package com.melderel.tempur_au.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melderel.tempur_au.activity.MainActivity;

/**
 * Gets AlarmManager's intent when an alarm is due and brings up MainActivity, which rings it;
 * after the phone starts, schedules the next alarm again.
 */
public class AlarmReceiver extends BroadcastReceiver {

	public static final String TAG = AlarmReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// The system forgets AlarmManager's alarms at a restart: schedule the next one again.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Alarms.setNextAlert(context);
			return;
		}
		int id = intent.getIntExtra(Alarms.ALARM_ID, -1);
		Alarm alarm = Alarms.getAlarm(context.getContentResolver(), id);
		if (alarm == null) {
			Log.d(TAG, "no alarm " + id);
			return;
		}
		// A one-off alarm rings once: disabling it also schedules the next one.
		if (!intent.getBooleanExtra(Alarms.ALARM_SNOOZE, false) && !alarm.daysOfWeek.isRepeatSet()) {
			Alarms.enableAlarm(context, id, false);
		} else {
			Alarms.setNextAlert(context);
		}
		Intent alarmIntent = new Intent(context, MainActivity.class);
		alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		alarmIntent.putExtra(Alarms.ALARM_ID, id);
		context.startActivity(alarmIntent);
	}
}
