// Stand-in for xUtils 2's ResponseInfo, which no registry serves: only the members this app calls.
package com.lidroid.xutils.http;

/**
 * The answer of a successful request.
 */
public class ResponseInfo<T> {

	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
