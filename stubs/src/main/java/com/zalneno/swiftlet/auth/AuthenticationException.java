/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.swiftlet.auth;

public class AuthenticationException extends Exception {
	public AuthenticationException(String message) {
		super(message);
	}
}
