/*
 * Gson fills each day from one element of the forecast's list array, renaming dt, temp and
 * weather.
 */
package com.melderel.tempur_au.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One day of the daily forecast.
 */
public class ForecastDayCondition {

	/**
	 * Gson accepts a JSON number for a String field and keeps its digits as text.
	 */
	@SerializedName("dt")
	private String date; // 秒
	@SerializedName("temp")
	private ForecastTempCondition forecastTempCondition;
	@SerializedName("weather")
	private List<WeatherCondition> weatherConditions;

	public String getDate() {
		return date;
	}

	public ForecastTempCondition getForecastTempCondition() {
		return forecastTempCondition;
	}

	public List<WeatherCondition> getWeatherConditions() {
		return weatherConditions;
	}
}
