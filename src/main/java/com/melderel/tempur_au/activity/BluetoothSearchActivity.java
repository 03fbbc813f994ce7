package com.melderel.tempur_au.activity;

/**
 * The classic Bluetooth device search that Constants.SEARCH_ACTIVITY names; all of its work is in
 * the base class.
 */
public class BluetoothSearchActivity extends BluetoothSearchActivityBaseClass {
}
