/*
 * Gson fills cod and list by their JSON names; there are no setters.
 */
package com.melderel.tempur_au.model;

import java.util.List;

/**
 * The daily forecast, today first.
 */
public class FiveDayCondition {

	private int cod;
	private List<ForecastDayCondition> list;

	public int getCod() {
		return cod;
	}

	public List<ForecastDayCondition> getList() {
		return list;
	}
}
