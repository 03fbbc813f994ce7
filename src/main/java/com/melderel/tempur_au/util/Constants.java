/*
 * Gathers the key strings, intent extras, result codes, layout names and Bluetooth characteristic
 * UUIDs that other classes share. It also holds two static helpers. One reports whether a named
 * activity class is on top of the most recent running task. The other unpacks a byte into eight
 * single-bit values.
 */
package com.melderel.tempur_au.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class Constants {
	
	public final static String CUR_CITY_ID = "cur_city_id";
	public final static String CUR_ALARM_ID = "cur_alarm_id";
	public final static String CUR_CITY_NAME = "cur_city_name";
	public final static String CUR_KEY = "cur_key";
	public final static String IS_BLE = "isBle";
	public final static String IS_AUTO_CONNECT = "isAutoConnect";
	public final static String IS_FEED_BACK = "isFeedBack";
	public final static String IS_FAHRENHEIT = "isFahrenheit";
	public final static String CUR_DURATION = "cur_duration";
	public final static String CUR_VOLUME = "cur_volume";
	public final static String IS_LOGIN = "isLogin";
	public final static String DESIGNATION = "designation";

	/**
	 * Fully qualified class names compared by exact string match in isTopActivity, so they must
	 * match the package and class precisely.
	 */
	public final static String SEARCH_ACTIVITY = "com.melderel.tempur_au.activity.BluetoothSearchActivity";
	public final static String MAIN_ACTIVITY = "com.melderel.tempur_au.activity.MainActivity";
	
	public  final static String LAST_CONNECTED_DEVICE = "last_connected_device";
	public  final static String LAST_CONNECTED_ADDRESS = "last_connected_address";
	public  final static String LAST_CONNECTED_MAC = "last_connected_mac";
	public  final static String LAST_CONNECTED_NAME = "last_connected_name";
	
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	
	public static final int RESULT_CONNECT_BLE = 11;
	public static final int RESULT_CONNECT_DEVICE = 12;
	
	public static final String PREFERENCES = "AlarmClock";
	public static final String CONFIG_FILE_NAME = "tempur_au_config";
	
	public static final String LAYOUT_SELECTION = "layoutSelection";
	public static final String LAYOUT_WEATHER = "weather";
	public static final String LAYOUT_WEATHER_SETTINGS = "weathersettings";
	public static final String LAYOUT_ALARM = "alarm";
	public static final String LAYOUT_ALARM_SETTINGS = "alarmsettings";
	public static final String LAYOUT_REMOTE = "remote";
	public static final String LAYOUT_SLEEP = "sleep";//Sleep Analysis功能
	public static final String LAYOUT_SETTINGS = "settings";
	public static final String LAYOUT_SUPPORT = "support";
	public static final String SELECT_BED = "select_bed";
	public static final String SELECTED_LOCATIONS = "selected_locations";

	public static final String WEATHER_URL = "http://api.openweathermap.org/data/2.5/";


	/**
	 * Full 128-bit UUID strings in the Bluetooth base-UUID form, one characteristic for sending
	 * and one for reading.
	 */
	public static final String UUID_SEND_CHARACTERISTIC = "0000ffe9-0000-1000-8000-00805f9b34fb";
	public static final String UUID_READ_CHARACTERISTIC = "0000ffe4-0000-1000-8000-00805f9b34fb";


	/**
	 * Returns true only if the top activity's class name in the most recent task equals className
	 * exactly. Since API 21, getRunningTasks returns only the caller's own tasks.
	 */
	public static boolean isTopActivity(Context context, String className) {

		boolean isTop = false;

		ActivityManager am = (ActivityManager)context.getSystemService (Context.ACTIVITY_SERVICE);
		// At most one task, the most recent, is requested, so the loop runs zero or one time. An
		// empty list leaves isTop false.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
		for (ActivityManager.RunningTaskInfo taskInfo : runningTaskInfos) {

			Log.d("Constants",taskInfo.topActivity.getClassName());
			if (taskInfo.topActivity.getClassName().equals(className)) {
				isTop = true;
				break;
			}else {
				isTop = false;
			}

		}
		return isTop;
	}

	/**
	 * @param b 需要转换的byte数值
	 * @return byte数组
	 */
	public static byte[] getBooleanArray(byte b) {
		// Bits are stored most significant first: index 0 holds bit 7 and index 7 holds bit 0.
		byte[] array = new byte[8];
		// Fills from the last slot, taking the low bit and then shifting right. For example, 0x05
		// gives {0,0,0,0,0,1,0,1}. The shift copies the sign bit on negative input, but only the
		// low bit is read each pass, so 0x80 still gives {1,0,0,0,0,0,0,0}.
		for (int i = 7; i >= 0; i--) {
			array[i] = (byte)(b & 1);
			b = (byte) (b >> 1);
		}
		return array;
	}

}
