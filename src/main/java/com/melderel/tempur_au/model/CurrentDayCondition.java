/*
 * Gson fills these fields from the current-weather JSON: dt, name, weather and main map onto the
 * renamed fields, cod keeps its JSON name, and there are no setters.
 */
package com.melderel.tempur_au.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Current weather of one place, as the weather service sends it.
 */
public class CurrentDayCondition {

	private int cod;
	@SerializedName("dt")
	private String date; // 秒
	@SerializedName("name")
	private String locationName;
	@SerializedName("weather")
	private List<WeatherCondition> weatherConditions;
	@SerializedName("main")
	private TempCondition tempCondition;

	public int getCod() {
		return cod;
	}

	public String getDate() {
		return date;
	}

	public String getLocationName() {
		return locationName;
	}

	public List<WeatherCondition> getWeatherConditions() {
		return weatherConditions;
	}

	public TempCondition getTempCondition() {
		return tempCondition;
	}
}
