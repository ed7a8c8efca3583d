/*
 * Checked exception thrown by HttpsAdapter methods, with the usual constructors for a message, a
 * cause or both.
 */
package com.zalneno.adapter.httpsadapter;

public class HttpsAdapterException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpsAdapterException() {
		super();
	}

	public HttpsAdapterException(String error) {
		super(error);
	}

	public HttpsAdapterException(Throwable cause) {
		super(cause);
	}

	public HttpsAdapterException(String error, Throwable cause) {
		super(error, cause);
	}

}
