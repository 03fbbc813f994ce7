package com.melderel.tempur_au.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "main" object of the current weather.
 */
public class TempCondition {

	@SerializedName("temp")
	private double temperature;

	public double getTemperature() {
		return temperature;
	}
}
