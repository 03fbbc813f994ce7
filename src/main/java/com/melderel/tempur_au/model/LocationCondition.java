package com.melderel.tempur_au.model;

import com.google.gson.annotations.SerializedName;

/**
 * A saved weather place, as the weather service's find list names it.
 */
public class LocationCondition {

	@SerializedName("id")
	private int locationId;
	@SerializedName("name")
	private String locationName;

	public int getLocationId() {
		return locationId;
	}

	public String getLocationName() {
		return locationName;
	}

	@Override
	public String toString() {
		return locationName;
	}
}
