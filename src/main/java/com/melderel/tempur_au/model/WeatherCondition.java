/*
 * Gson maps each entry's id and main onto renamed fields; icon keeps its JSON name.
 */
package com.melderel.tempur_au.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the weather service's "weather" array.
 */
public class WeatherCondition {

	@SerializedName("id")
	private int conditionId;
	@SerializedName("main")
	private String condition;
	private String icon;

	public int getConditionId() {
		return conditionId;
	}

	public String getCondition() {
		return condition;
	}

	public String getIcon() {
		return icon;
	}
}
