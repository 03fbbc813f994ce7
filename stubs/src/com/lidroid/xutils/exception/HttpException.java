// Stand-in for xUtils 2's HttpException, which no registry serves: only the members this app calls.
package com.lidroid.xutils.exception;

/**
 * A failed request: a status other than 2xx, or an I/O error (then the cause).
 */
public class HttpException extends Exception {

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
