package com.melderel.tempur_au.model;

import android.net.Uri;

import com.melderel.tempur_au.R;

/**
 * A sound in res/raw with the name shown for it.
 */
public class Melody {

	private int id; // raw资源ID
	private String name;

	public Melody(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * android.resource Uri of the raw id, the form alarms store as their alert.
	 */
	public Uri getUri() {
		return Uri.parse("android.resource://" + R.class.getPackage().getName() + "/" + id);
	}
}
