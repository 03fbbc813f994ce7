/*
 * Lists every saved alarm, rebuilt from Alarms.getAlarms on each onResume and after a delete. The
 * views are found in onCreateView, while the adapter and listeners are wired in onActivityCreated,
 * where mainActivity is also set. A tap or Add stores an alarm id in App and switches fragments.
 * The row checkbox and the long press write through Alarms, which also reschedules the next alert.
 * Each reload recounts the two static counters.
 */
package com.melderel.tempur_au.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melderel.tempur_au.R;
import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.alarm.Alarm;
import com.melderel.tempur_au.alarm.Alarms;
import com.melderel.tempur_au.util.App;
import com.melderel.tempur_au.util.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * The saved alarms: time, repeat days and an on/off switch. Add and tap open AlarmSettingsFragment,
 * a long press deletes.
 */
public class AlarmFragment extends Fragment {

	public static final String TAG = AlarmFragment.class.getSimpleName();
	/**
	 * Saved repeating alarms (days set) and one-off alarms (no days), checked by
	 * AlarmSettingsFragment's Save.
	 */
	public static int normalAlarmQty;
	/**
	 * Both counters are static, so they hold the counts from the most recent loadAlarms of any
	 * instance and change only when a list is reloaded.
	 */
	public static int delayAlarmQty;
	private Button btnAddAlarm;
	private ListView alarmList;
	private AlarmAdapter adapter;
	private MainActivity mainActivity;
	App globalVariables;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alarm, container, false);
		btnAddAlarm = (Button) view.findViewById(R.id.btnAddAlarm);
		alarmList = (ListView) view.findViewById(R.id.alarmList);
		globalVariables = (App) getActivity().getApplication();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mainActivity = (MainActivity) getActivity();
		adapter = new AlarmAdapter();
		alarmList.setAdapter(adapter);

		btnAddAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 stands for no saved alarm, the same id addAlarm expects on a new Alarm before
				// it inserts the row; it is stored in App before the fragment switch.
				globalVariables.setCurAlarmId(-1);
				mainActivity.goToFragment(4);
				globalVariables.setViewSelection(Constants.LAYOUT_ALARM_SETTINGS);
			}
		});
		alarmList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				globalVariables.setCurAlarmId(adapter.getItem(position).id);
				mainActivity.goToFragment(4);
				globalVariables.setViewSelection(Constants.LAYOUT_ALARM_SETTINGS);
			}
		});
		alarmList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(TAG, "delete alarm " + adapter.getItem(position).id);
				// deleteAlarm removes the row and reschedules from the alarms left; the reload
				// then drops the row from the list and lowers the matching counter.
				Alarms.deleteAlarm(mainActivity, adapter.getItem(position).id);
				loadAlarms();
				// Returning true consumes the long press, so the same touch does not also fire
				// onItemClick and open the deleted alarm.
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading here picks up alarms added or edited on the settings screen once this fragment
		// is shown again.
		loadAlarms();
	}

	/**
	 * Rereads all alarms, counts both kinds and refills the list.
	 */
	private void loadAlarms() {
		List<Alarm> alarms = Alarms.getAlarms(getActivity().getContentResolver());
		normalAlarmQty = 0;
		delayAlarmQty = 0;
		for (Alarm alarm : alarms) {
			if (alarm.daysOfWeek.isRepeatSet()) {
				normalAlarmQty++;
			} else {
				delayAlarmQty++;
			}
		}
		// ArrayAdapter notifies the list after clear and after addAll by default, so no explicit
		// notifyDataSetChanged is needed.
		adapter.clear();
		adapter.addAll(alarms);
	}

	class AlarmAdapter extends ArrayAdapter<Alarm> {

		AlarmAdapter() {
			// The layout id given here goes unused for drawing, because getView inflates
			// alarm_item itself.
			super(getActivity(), R.layout.alarm_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// convertView is a scrolled-off row handed back for reuse, so only a fresh row is
			// inflated.
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.alarm_item, parent, false);
			}
			final Alarm alarm = getItem(position);
			TextView itemTime = (TextView) view.findViewById(R.id.itemTime);
			TextView itemDays = (TextView) view.findViewById(R.id.itemDays);
			CheckBox itemEnabled = (CheckBox) view.findViewById(R.id.itemEnabled);
			// Only the time part of the Calendar matters: with hour 14 and minutes 5 the pattern
			// yields 02:05 followed by the locale's PM marker.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, alarm.hour);
			c.set(Calendar.MINUTE, alarm.minutes);
			itemTime.setText(new SimpleDateFormat("hh:mma").format(c.getTime()));
			itemDays.setText(alarm.daysOfWeek.toString());
			// A recycled row still carries the listener of its previous alarm.
			itemEnabled.setOnCheckedChangeListener(null);
			itemEnabled.setChecked(alarm.enabled);
			itemEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The Alarm in the adapter is updated as well, so a recycled row later bound
					// to this object shows the new state without a reload; enableAlarm writes only
					// the enabled column and reschedules.
					alarm.enabled = isChecked;
					Alarms.enableAlarm(mainActivity, alarm.id, isChecked);
				}
			});
			return view;
		}
	}
}
