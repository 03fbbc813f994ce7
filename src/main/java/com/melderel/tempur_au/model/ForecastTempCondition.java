package com.melderel.tempur_au.model;

import com.google.gson.annotations.SerializedName;

/**
 * The "temp" object of a forecast day.
 */
public class ForecastTempCondition {

	@SerializedName("max")
	private double tempHigh;
	@SerializedName("min")
	private double tempLow;

	public double getTempHigh() {
		return tempHigh;
	}

	public double getTempLow() {
		return tempLow;
	}
}
