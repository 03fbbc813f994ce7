package com.melderel.tempur_au.model;

import java.util.List;

/**
 * Request of the serial-number API, written by Gson as {"method":...,"params":[...]}.
 */
public class SerialRequest {

	private String method;
	private List<Integer> params;

	public void setMethod(String method) {
		this.method = method;
	}

	public void setParams(List<Integer> params) {
		this.params = params;
	}
}
