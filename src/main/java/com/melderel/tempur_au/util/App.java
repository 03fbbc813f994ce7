/*
 * Keeps the app's shared session state in the Application object, which any component can reach
 * through its context. The fields cover location, alarm, Bluetooth connection, unit and display
 * choices, login and broadcast status, plus a handle to the main activity. Each field is a plain
 * value read and written through a getter and setter pair, with no persistence or locking here.
 * Values therefore live only as long as the process, and start at Java defaults until something
 * sets them.
 */
package com.melderel.tempur_au.util;

import android.app.Application;

import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.model.LocationCondition;

import java.util.ArrayList;

/**
 * Android creates one instance per process. Every field starts at 0, 0f, false or null until a
 * setter runs.
 */
public class App extends Application{

    private int curCityId;  //当前城市ID
    private int curAlarmId; //当前闹钟ID
    
    private int curKey; //当前按键码
    private String connectedAddress; //连接的蓝牙mac地址
    private int duration; //阅读灯，自动关闭时长
    private float volume; //当前音量
    private boolean isFahrenheit; //温度设定，是否时华氏温度
    private String curCityName;
    
    //Preferences存储设置
    private ArrayList<LocationCondition> selectedLocation;
    private boolean isAutoConnect; //是否自动连接蓝牙
	private boolean isBle; //是否BLE设备
	private boolean isLogin; //是否已登录
	
	private String viewSelection; //上次所选的界面
	
	private boolean isFeedBack; //是否反馈
	private String designation; //床面类型
	private boolean isBroadcast; //是否蓝牙广播中
	
	/**
	 * Set from outside so other code can reach the main activity. It stays until set again.
	 */
	private MainActivity mainActivity; //主Activity
	
	/**
	 * Android instantiates Application subclasses through a public no-argument constructor.
	 */
	public App() {
		
	}
	
	public int getCurCityId() {
		return curCityId;
	}
	public void setCurCityId(int curCityId) {
		this.curCityId = curCityId;
	}
	public String getCurCityName() {
		return curCityName;
	}
	public void setCurCityName(String curCityName) {
		this.curCityName = curCityName;
	}
	public int getCurKey() {
		return curKey;
	}
	public void setCurKey(int curKey) {
		this.curKey = curKey;
	}
	public boolean isFeedBack() {
		return isFeedBack;
	}
	public void setFeedBack(boolean isFeedBack) {
		this.isFeedBack = isFeedBack;
	}
	public String getConnectedAddress() {
		return connectedAddress;
	}
	public void setConnectedAddress(String connectedAddress) {
		this.connectedAddress = connectedAddress;
	}
	public boolean isBroadcast() {
		return isBroadcast;
	}
	public void setBroadcast(boolean isBroadcast) {
		this.isBroadcast = isBroadcast;
	}
	public String getViewSelection() {
		return viewSelection;
	}
	public void setViewSelection(String viewSelection) {
		this.viewSelection = viewSelection;
	}

	@Override
	public void onCreate() {
		// Only calls the superclass. State is filled in later through the setters.
		super.onCreate();	
		
	}
	public boolean isAutoConnect() {
		return isAutoConnect;
	}
	public void setAutoConnect(boolean isAutoConnect) {
		this.isAutoConnect = isAutoConnect;
	}
	public boolean isBle() {
		return isBle;
	}
	public void setBle(boolean isBle) {
		this.isBle = isBle;
	}

	public boolean isFahrenheit() {
		return isFahrenheit;
	}

	public void setFahrenheit(boolean isFahrenheit) {
		this.isFahrenheit = isFahrenheit;
	}

	/**
	 * Returns the stored list itself, so callers that change it change the shared state.
	 */
	public ArrayList<LocationCondition> getSelectedLocation() {
		return selectedLocation;
	}
	/**
	 * Keeps the caller's list rather than a copy. Null is accepted.
	 */
	public void setSelectedLocation(ArrayList<LocationCondition> selectedLocation) {
		this.selectedLocation = selectedLocation;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	public int getCurAlarmId() {
		return curAlarmId;
	}

	public void setCurAlarmId(int curAlarmId) {
		this.curAlarmId = curAlarmId;
	}
	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}

	public String getDesignation() {
		return designation;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}




	
	
}
