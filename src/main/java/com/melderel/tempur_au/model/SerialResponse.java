package com.melderel.tempur_au.model;

import java.util.List;

/**
 * Answer of the serial-number API: {"response":[{"designation":"B1"}]}, empty for an unknown serial.
 */
public class SerialResponse {

	private List<Serial> response;

	public List<Serial> getResponse() {
		return response;
	}

	public static class Serial {
		private String designation; // 床面类型

		public String getDesignation() {
			return designation;
		}
	}
}
